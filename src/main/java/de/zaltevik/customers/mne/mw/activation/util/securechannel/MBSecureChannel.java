/*
 * The process-wide secure channel that MWUtil.sendCommandAPDU wraps commands and unwraps responses
 * with, once PACE or the IAS-ECC authentication has opened it: ICAO 9303 secure messaging for the
 * four command cases in short and extended form. The keys' algorithm picks AES (IV = E(kEnc, SSC),
 * CMAC) or 3DES (zero IV, retail MAC); the send sequence counter goes up once per command and once
 * per response, and a response whose MAC does not match ends the channel with an error.
 */
package de.zaltevik.customers.mne.mw.activation.util.securechannel;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MBSecureChannel {

    private static final MBSecureChannel INSTANCE = new MBSecureChannel();
    private static final Provider BC = new BouncyCastleProvider();

    private SecretKey kEnc;
    private SecretKey kMac;
    private SecureChannelProtocol protocol;
    private byte[] ssc;

    public static MBSecureChannel getInstance() {
        return INSTANCE;
    }

    /** Opens the channel; a null send sequence counter starts at zero, as after PACE. */
    public static void openSecureChannel(SecretKey kEnc, SecretKey kMac, SecureChannelProtocol protocol, byte[] ssc) {
        synchronized (INSTANCE) {
            INSTANCE.kEnc = kEnc;
            INSTANCE.kMac = kMac;
            INSTANCE.protocol = protocol;
            INSTANCE.ssc = ssc == null ? new byte[INSTANCE.blockSize()] : ssc.clone();
        }
    }

    public synchronized boolean isOpened() {
        return kEnc != null;
    }

    public synchronized void reset() {
        kEnc = null;
        kMac = null;
        protocol = null;
        ssc = null;
    }

    /** False: the reader runs no PACE of its own here, so this channel wraps every command. */
    public boolean isCardReaderPace() {
        return false;
    }

    public synchronized SecureChannelProtocol getProtocol() {
        return protocol;
    }

    /**
     * Wraps a command: CLA gets 0C (a chaining bit stays), the data goes encrypted into DO87 (DO85
     * for an odd INS), Le into DO97, the MAC into DO8E, and Le 00 follows.
     *
     * @param maxLength the longest APDU the reader takes; a longer wrapped command is refused
     */
    public synchronized CommandAPDU wrap(CommandAPDU command, int maxLength) throws CardTerminalException {
        byte[] apdu = command.getBytes();
        int n = apdu.length;
        boolean extended = n >= 7 && apdu[4] == 0;
        int lc = 0;
        int dataOffset = 5;
        byte[] le = null;
        if (n == 5) {
            le = new byte[] { apdu[4] };
        } else if (n == 7 && extended) {
            le = new byte[] { apdu[5], apdu[6] };
        } else if (n > 5 && !extended) {
            lc = apdu[4] & 0xFF;
            le = n == 6 + lc ? new byte[] { apdu[n - 1] } : null;
        } else if (n > 7) {
            lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            dataOffset = 7;
            le = n == 9 + lc ? new byte[] { apdu[n - 2], apdu[n - 1] } : null;
        }
        increment();
        byte[] header = { (byte) (apdu[0] | 0x0C), apdu[1], apdu[2], apdu[3] };
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        if (lc > 0) {
            byte[] cryptogram = crypt(Cipher.ENCRYPT_MODE, pad(Arrays.copyOfRange(apdu, dataOffset, dataOffset + lc)));
            boolean oddIns = (apdu[1] & 1) == 1;
            writeObject(objects, oddIns ? 0x85 : 0x87, oddIns ? cryptogram : concat(new byte[] { 1 }, cryptogram));
        }
        if (le != null) {
            writeObject(objects, 0x97, le);
        }
        byte[] checksum = mac(concat(pad(header), objects.toByteArray()));
        writeObject(objects, 0x8E, checksum);
        byte[] body = objects.toByteArray();
        extended |= body.length > 255;
        CommandAPDU wrapped = new CommandAPDU(header.length + body.length + 9);
        wrapped.append(header);
        wrapped.append(extended ? new byte[] { 0, (byte) (body.length >> 8), (byte) body.length }
                : new byte[] { (byte) body.length });
        wrapped.append(body);
        wrapped.append(extended ? new byte[2] : new byte[1]);
        if (wrapped.getLength() > maxLength) {
            throw new CardTerminalException("Wrapped command longer than " + maxLength + " bytes");
        }
        return wrapped;
    }

    /**
     * Checks the MAC of a response over DO87 and DO99, then gives the decrypted data and the status
     * word of DO99.
     *
     * @param maxLength the longest response the reader takes; a longer one is refused
     */
    public synchronized ResponseAPDU unwrap(ResponseAPDU response, int maxLength) throws CardTerminalException {
        byte[] r = response.getBytes();
        if (r.length > maxLength) {
            throw new CardTerminalException("Response longer than " + maxLength + " bytes");
        }
        increment();
        byte[] cryptogram = null;
        byte[] sw = Arrays.copyOfRange(r, r.length - 2, r.length);
        byte[] checksum = null;
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        int i = 0;
        while (i + 1 < r.length - 2) {
            int tag = r[i] & 0xFF;
            int length = r[i + 1] & 0xFF;
            int headerLength = 2;
            if (length > 0x80) {
                headerLength += length & 0x7F;
                length = 0;
                for (int k = i + 2; k < i + headerLength; k++) {
                    length = (length << 8) | (r[k] & 0xFF);
                }
            }
            int end = i + headerLength + length;
            if (end > r.length - 2) {
                break;
            }
            byte[] value = Arrays.copyOfRange(r, i + headerLength, end);
            if (tag == 0x8E) {
                checksum = value;
            } else {
                macInput.write(r, i, end - i);
                if (tag == 0x87) {
                    cryptogram = Arrays.copyOfRange(value, 1, value.length);
                } else if (tag == 0x99) {
                    sw = value;
                }
            }
            i = end;
        }
        if (checksum == null || !Arrays.equals(checksum, mac(macInput.toByteArray()))) {
            reset();
            throw new CardTerminalException("Secure messaging: the MAC of the response does not match");
        }
        byte[] data = cryptogram == null ? new byte[0] : unpad(crypt(Cipher.DECRYPT_MODE, cryptogram));
        return new ResponseAPDU(concat(data, sw));
    }

    private boolean isAes() {
        return "AES".equalsIgnoreCase(kEnc.getAlgorithm());
    }

    private int blockSize() {
        return isAes() ? 16 : 8;
    }

    private void increment() throws CardTerminalException {
        if (!isOpened()) {
            throw new CardTerminalException("Secure channel is not open");
        }
        for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--) {
        }
    }

    private byte[] crypt(int mode, byte[] data) throws CardTerminalException {
        try {
            byte[] iv = new byte[blockSize()];
            if (isAes()) {
                Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", BC);
                ecb.init(Cipher.ENCRYPT_MODE, kEnc);
                iv = ecb.doFinal(ssc);
            }
            Cipher cipher = Cipher.getInstance(isAes() ? "AES/CBC/NoPadding" : "DESede/CBC/NoPadding", BC);
            cipher.init(mode, kEnc, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CardTerminalException("Secure messaging: " + e.getMessage());
        }
    }

    /** MAC over the padded SSC || data, 8 bytes. */
    private byte[] mac(byte[] data) throws CardTerminalException {
        try {
            Mac mac = Mac.getInstance(isAes() ? "AESCMAC" : "ISO9797ALG3MAC", BC);
            mac.init(kMac);
            return Arrays.copyOf(mac.doFinal(pad(concat(ssc, data))), 8);
        } catch (GeneralSecurityException e) {
            throw new CardTerminalException("Secure messaging: " + e.getMessage());
        }
    }

    /** ISO/IEC 9797-1 padding method 2. */
    private byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / blockSize() + 1) * blockSize());
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) throws CardTerminalException {
        int end = data.length - 1;
        while (end >= 0 && data[end] == 0) {
            end--;
        }
        if (end < 0 || data[end] != (byte) 0x80) {
            throw new CardTerminalException("Secure messaging: bad padding");
        }
        return Arrays.copyOf(data, end);
    }

    private static void writeObject(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
