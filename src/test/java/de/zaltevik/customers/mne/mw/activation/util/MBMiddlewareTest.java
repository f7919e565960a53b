/*
 * Drives an eGov card through MBMiddleware end to end on the simulated reader. The steps are
 * application discovery, a failed and then a good PACE with the CAN, reading and updating
 * EF.CardSecurity over the resulting channel, PIN verification with its retry counter, and finally
 * disconnect.
 */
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
        MBMiddleware middleware = new MBMiddleware(TestCards.startWithCard(card,
                "type=egov\npin=123456\npuk=12345678\ncan=123456\nfile.011D=3003020101\n"));
        assertArrayEquals(new String[] { "eGov" }, middleware.getPresentApps());
        assertEquals(middleware.getAID("EGOV"), middleware.getAID(middleware.getPresentApps()[0]));

        // 654321 is not the card's CAN, so the two sides derive different keys and the card
        // rejects the terminal's token with 6300. The middleware is expected to throw here.
        assertThrows(EgovException.class, () -> middleware.authenticateSAC("654321", "can"));
        middleware.authenticateSAC("123456", "can");
        // After the failed attempt, the second PACE must still succeed and report the CAN
        // protocol.
        assertEquals(SecureChannelProtocol.PACE_CAN, middleware.getActiveProtocol());

        byte[] fid = { 0x01, 0x1D };
        // The simulated card returns 6982 for data group reads without secure messaging, so this
        // read also shows that PACE left a working channel.
        assertArrayEquals(Hex.decode("3003020101"), middleware.getEgovInterface().readDataGroup(fid));
        // DataGroup.CardSecurity is expected to address FID 011D, the file read before and after
        // the update.
        middleware.updateBinary(DataGroup.CardSecurity, Hex.decode("3003020102"));
        assertArrayEquals(Hex.decode("3003020102"), middleware.getEgovInterface().readDataGroup(fid));
        // The update is written back to the card file as upper-case hex.
        assertEquals("3003020102", TestCards.read(card).getProperty("file.011D"));

        // For the egov type, reference 3 is the pin. The wrong try that follows lowers tries.pin
        // from the default 3 to 2.
        middleware.verify("123456", 3);
        assertThrows(EgovException.class, () -> middleware.verify("123450", 3));
        assertEquals("2", TestCards.read(card).getProperty("tries.pin"));

        middleware.disconnect();
        // After disconnect, no protocol is active any more.
        assertNull(middleware.getActiveProtocol());
    }
}
