/*
 * Small byte helpers for the TLV printing.
 */
package de.zaltevik.customers.mne.mw.activation.util.tlv;

import java.util.Arrays;

public class MBTools {

    public static boolean IsEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Upper-case hex without spaces: {0x0D, (byte) 0xAF} gives "0DAF". */
    public static String BytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
