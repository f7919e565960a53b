/*
 * Checks MBSecureChannel and PaceUtil.KDF against fixed known-answer values. The channel is
 * opened, and reached afterwards, through static calls, so each secure messaging test reopens it
 * to start from the example's send sequence counter. One BAC session wraps a SELECT and unwraps
 * its reply, a reply with one changed MAC byte must be refused and close the channel, and three
 * KDF calls must reproduce the example keys.
 */
package de.zaltevik.customers.mne.mw.activation.util.securechannel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.zaltevik.customers.mne.mw.activation.protocol.util.PaceUtil;

import javax.crypto.spec.SecretKeySpec;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/** Secure messaging and the PACE key derivation against the worked examples of ICAO 9303 part 11. */
class MBSecureChannelTest {

    /**
     * Opens the channel with the example's KSenc, KSmac and starting SSC 887022120C06C226. Every
     * wrap and unwrap advances that counter.
     */
    private static void openIcaoExampleChannel() {
        MBSecureChannel.openSecureChannel(new SecretKeySpec(Hex.decode("97FDCD81C29911BC91AEA6F8698A93C8"), "DESede"),
                new SecretKeySpec(Hex.decode("F1F1D247CB33A94922159FDAD5E25626"), "DESede"), SecureChannelProtocol.BAC,
                Hex.decode("887022120C06C226"));
    }

    @Test
    void wrapsAndUnwrapsTheIcaoSelectExample() throws Exception {
        openIcaoExampleChannel();
        // Sized for the 7-byte SELECT of file 011E, with P2 0C asking for no response data.
        CommandAPDU select = new CommandAPDU(7);
        select.append(Hex.decode("00A4020C02011E"));

        CommandAPDU wrapped = MBSecureChannel.getInstance().wrap(select, 0xFFFF);
        // The expected protected APDU has CLA 0C, then DO87 with padding indicator 01 and the
        // encrypted 011E, then DO8E with the 8-byte MAC, then Le 00.
        assertArrayEquals(Hex.decode("0CA4020C158709016375432908C044F68E08BF8B92D635FF24F800"), wrapped.getBytes());

        ResponseAPDU plain = MBSecureChannel.getInstance()
                .unwrap(new ResponseAPDU(Hex.decode("990290008E08FA855A5D4C50A8ED9000")), 0xFFFF);
        assertArrayEquals(Hex.decode("9000"), plain.getBytes());
    }

    @Test
    void refusesAResponseWithABadMac() throws Exception {
        openIcaoExampleChannel();
        CommandAPDU select = new CommandAPDU(7);
        select.append(Hex.decode("00A4020C02011E"));
        // This wrap moves the counter to the same value as in the first test, so the reply below
        // fails on its altered MAC byte alone.
        MBSecureChannel.getInstance().wrap(select, 0xFFFF);

        assertThrows(CardTerminalException.class, () -> MBSecureChannel.getInstance()
                .unwrap(new ResponseAPDU(Hex.decode("990290008E08FA855A5D4C50A8EE9000")), 0xFFFF));
        // A refused reply also leaves the channel closed.
        assertFalse(MBSecureChannel.getInstance().isOpened());
    }

    @Test
    void derivesThePaceKeysOfTheIcaoExample() throws Exception {
        byte[] mrzKey = Hex.decode("7E2D2A41C74EA0B38CD36F863939BFA8E9032AAD");
        byte[] shared = Hex.decode("28768D20701247DAE81804C9E780EDE582A9996DB4A315020B2733197DB84925");
        // Counter 3 derives the PACE password key from the MRZ key, and counters 1 and 2 derive
        // the encryption and MAC keys from the shared x-coordinate. With last argument 2 these
        // keys are 16 bytes.
        assertEquals("89DED1B26624EC1E634C1989302849DD", Hex.toHexString(PaceUtil.KDF(mrzKey, (byte) 3, (byte) 2)).toUpperCase());
        assertEquals("F5F0E35C0D7161EE6724EE513A0D9A7F", Hex.toHexString(PaceUtil.KDF(shared, (byte) 1, (byte) 2)).toUpperCase());
        assertEquals("FE251C7858B356B24514B3BD5F4297D1", Hex.toHexString(PaceUtil.KDF(shared, (byte) 2, (byte) 2)).toUpperCase());
        // With last argument 4, the same derivation must give 32 bytes.
        assertEquals(32, PaceUtil.KDF(shared, (byte) 1, (byte) 4).length);
    }
}
