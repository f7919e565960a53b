package de.zaltevik.customers.mne.mw.activation.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.zaltevik.customers.mne.mw.activation.egov.ifc.DataGroup;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;
import de.zaltevik.customers.mne.mw.activation.util.securechannel.SecureChannelProtocol;
import de.zaltevik.sscd.TestCards;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.util.SystemAccess;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The eGov service through MBMiddleware, as the README's example calls it. */
class MBMiddlewareTest {

    @TempDir
    static Path dir;

    @Test
    void runsPaceReadsWritesAndVerifiesOnAnEgovCard() throws Exception {
        Path card = dir.resolve("card.properties");
        System.setProperty("cardsim.file", card.toString());
        TestCards.write(card, "type=egov\npin=123456\npuk=12345678\ncan=123456\nfile.011D=3003020101\n");
        SystemAccess.setSystemAccess(new MBSystemAccess());
        SmartCard.start();
        CompletableFuture<CardTerminalEvent> inserted = new CompletableFuture<>();
        EventGenerator.getGenerator().createEventsForPresentCards(new CTListener() {
            public void cardInserted(CardTerminalEvent event) {
                inserted.complete(event);
            }

            public void cardRemoved(CardTerminalEvent event) {
            }
        });
        MBMiddleware middleware = new MBMiddleware(SmartCard.getSmartCard(inserted.get(), new CardRequest(1, null, null)));
        assertArrayEquals(new String[] { "eGov" }, middleware.getPresentApps());

        assertThrows(EgovException.class, () -> middleware.authenticateSAC("654321", "can"));
        middleware.authenticateSAC("123456", "can");
        assertEquals(SecureChannelProtocol.PACE_CAN, middleware.getActiveProtocol());

        byte[] fid = { 0x01, 0x1D };
        assertArrayEquals(Hex.decode("3003020101"), middleware.getEgovInterface().readDataGroup(fid));
        middleware.updateBinary(DataGroup.CardSecurity, Hex.decode("3003020102"));
        assertArrayEquals(Hex.decode("3003020102"), middleware.getEgovInterface().readDataGroup(fid));
        assertEquals("3003020102", TestCards.read(card).getProperty("file.011D"));

        middleware.verify("123456", 3);
        assertThrows(EgovException.class, () -> middleware.verify("123450", 3));
        assertEquals("2", TestCards.read(card).getProperty("tries.pin"));

        middleware.disconnect();
        assertNull(middleware.getActiveProtocol());
    }
}
