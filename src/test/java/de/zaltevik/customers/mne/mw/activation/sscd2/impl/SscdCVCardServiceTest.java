/*
 * Checks that the v2 SSCD-CV service turns a reader failure into SscdCVException. A CAN
 * authentication first succeeds on the simulated v2 card. The card file is then deleted, and
 * activation on the same service object must throw.
 */
package de.zaltevik.customers.mne.mw.activation.sscd2.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVCardServiceFactory;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVCardServiceInterface;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVException;
import de.zaltevik.sscd.TestCards;

import java.nio.file.Files;
import java.nio.file.Path;

import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SSCD-CV service on a v2 card. */
class SscdCVCardServiceTest {

    @TempDir
    static Path dir;

    @Test
    void activationFailsWhenTheReaderFails() throws Exception {
        Path card = dir.resolve("card.properties");
        SmartCard smartCard = TestCards.startWithCard(card, TestCards.V2);
        CardServiceRegistry.getRegistry().add(new SscdCVCardServiceFactory());
        SscdCVCardServiceInterface service = (SscdCVCardServiceInterface) smartCard
                .getCardService(SscdCVCardServiceInterface.class, true);
        // 123456 is the can of TestCards.V2, so this authentication passes. The exception expected
        // below therefore comes after the file is gone, not from a wrong CAN.
        service.authenticate("123456", "can");

        // Deleting the card file takes the card out of the simulated reader. TestCards.reinsert
        // relies on the same effect to see a removal.
        Files.delete(card);
        assertThrows(SscdCVException.class, () -> service.activateUserPinSigPinSigKey("123456".getBytes(), false));
    }
}
