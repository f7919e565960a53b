/*
 * Checks that PACE with Chip Authentication Mapping succeeds on a card whose EF.CardSecurity
 * matches its own chip key and fails on a card carrying another card's EF.CardSecurity. The check
 * runs first through MBMiddleware's eGov path and then through the SSCD-CV card service. One card
 * properties file in a shared temporary directory is rewritten and reinserted for each card.
 */
package de.zaltevik.customers.mne.mw.activation.protocol.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVCardServiceFactory;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVCardServiceInterface;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVException;
import de.zaltevik.customers.mne.mw.activation.util.MBMiddleware;
import de.zaltevik.sscd.TestCards;

import java.nio.file.Path;

import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PACE with Chip Authentication Mapping in the eGov and the SSCD-CV service. */
class ChipAuthenticationMappingTest {

    private static final String EGOV = "type=egov\npin=123456\npuk=12345678\ncan=123456\nchipkey=";
    private static final String V2 = TestCards.V2 + "chipkey=";

    @TempDir
    static Path dir;

    @Test
    void acceptsTheChipOfItsCardSecurityAndRefusesAnother() throws Exception {
        Path card = dir.resolve("card.properties");
        MBMiddleware genuine = new MBMiddleware(TestCards.startWithCard(card, EGOV + "0102030405060708\n"));
        assertTrue(genuine.authenticateSAC("123456", "can").isPaceCAMAuthenticated());
        // Reads EF.CardSecurity by the file id 011D, the same id that DataGroup.CardSecurity
        // holds.
        String cardSecurity = Hex.toHexString(genuine.getEgovInterface().readDataGroup(new byte[] { 0x01, 0x1D }));
        genuine.disconnect();

        // This chip key differs from the genuine one only in its last byte, while file 011D holds
        // the genuine card's EF.CardSecurity. The static key named there should then no longer fit
        // the mapping key that the chip proves.
        String clonedChip = "0102030405060709\nfile.011D=" + cardSecurity + "\n";
        MBMiddleware clone = new MBMiddleware(TestCards.reinsert(card, EGOV + clonedChip));
        assertThrows(EgovException.class, () -> clone.authenticateSAC("123456", "can"));

        // The SSCD-CV service is looked up through the registry, so its factory must be added
        // before cvService asks for it.
        CardServiceRegistry.getRegistry().add(new SscdCVCardServiceFactory());
        assertThrows(SscdCVException.class, () -> cvService(TestCards.reinsert(card, V2 + clonedChip))
                .authenticate("123456", "can"));
        assertTrue(cvService(TestCards.reinsert(card, V2 + "0102030405060708\n")).authenticate("123456", "can")
                .isPaceCAMAuthenticated());
    }

    private static SscdCVCardServiceInterface cvService(SmartCard smartCard) throws Exception {
        return (SscdCVCardServiceInterface) smartCard.getCardService(SscdCVCardServiceInterface.class, true);
    }
}
