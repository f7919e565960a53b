/*
 * Command APDUs of ISO 7816-4 cases 2, 3 and 4 built from their parts. Lc and Le take the
 * extended form when the data is longer than 255 bytes or more than 256 bytes are expected; an Le
 * of 0 asks for up to 256 bytes.
 */
package de.zaltevik.customers.mne.mw.activation.util;

import opencard.core.terminal.CommandAPDU;

public class ISOCommandAPDU extends CommandAPDU {

    /** Case 3: header, Lc and data. */
    public ISOCommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        this(cla, ins, p1, p2, data, -1);
    }

    /** Case 2: header and Le. */
    public ISOCommandAPDU(byte cla, byte ins, byte p1, byte p2, int le) {
        this(cla, ins, p1, p2, null, le);
    }

    /** Case 4: header, Lc, data and Le; a negative Le leaves it out. */
    public ISOCommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data, int le) {
        super(9 + (data == null ? 0 : data.length));
        append(new byte[] { cla, ins, p1, p2 });
        boolean extended = (data != null && data.length > 255) || le > 256;
        if (data != null && data.length > 0) {
            append(extended ? new byte[] { 0, (byte) (data.length >> 8), (byte) data.length }
                    : new byte[] { (byte) data.length });
            append(data);
        }
        if (le >= 0) {
            if (extended) {
                append(data == null || data.length == 0 ? new byte[] { 0, (byte) (le >> 8), (byte) le }
                        : new byte[] { (byte) (le >> 8), (byte) le });
            } else {
                append((byte) le);
            }
        }
    }
}
