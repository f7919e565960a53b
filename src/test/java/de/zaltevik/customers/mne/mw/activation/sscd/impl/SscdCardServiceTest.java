/*
 * Checks VERIFY through the v1 SSCD card service against the simulated card. The test starts
 * OpenCard on a v1 card file, registers the service factory with the global registry, and asks the
 * card for the service. It then expects the right secret to pass, a wrong one to fail, and the
 * card file to record the failed try.
 */
package de.zaltevik.customers.mne.mw.activation.sscd.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.customers.mne.mw.activation.sscd.ifc.SscdCardServiceFactory;
import de.zaltevik.customers.mne.mw.activation.sscd.ifc.SscdCardServiceInterface;
import de.zaltevik.sscd.TestCards;

import java.nio.file.Path;

import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SSCD service's own VERIFY call on a v1 card. */
class SscdCardServiceTest {

    @TempDir
    static Path dir;

    @Test
    void verifiesAPinAgainstAReference() throws Exception {
        Path card = dir.resolve("card.properties");
        SmartCard smartCard = TestCards.startWithCard(card, TestCards.V1);
        CardServiceRegistry.getRegistry().add(new SscdCardServiceFactory());
        SscdCardServiceInterface service = (SscdCardServiceInterface) smartCard
                .getCardService(SscdCardServiceInterface.class, true);

        // On a v1 card with the SSCD application selected, the simulated card maps reference 0x83
        // to the admin secret. Its value is the puk, which is 654321 in TestCards.V1.
        assertTrue(service.verify("654321".getBytes(), (byte) 0x83));
        assertFalse(service.verify("654320".getBytes(), (byte) 0x83));
        // The correct try leaves the counter at its default of 3, so nothing is written for it.
        // The single wrong try then writes 2.
        assertEquals("2", TestCards.read(card).getProperty("tries.admin"));
    }
}
