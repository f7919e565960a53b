/*
 * Renders a DER-style TLV byte array as an indented, human-readable text tree and pulls a curve id
 * back out of that text. getTLV parses the bytes into a TLVTree and walks it recursively with
 * printTLV, which adds one line per node, a label for the known tags and a decoded value:
 * booleans, OIDs through printOID, strings in double quotes and everything else as hex in single
 * quotes. findCurveIdAfterPaceOID works on that rendered text, so it relies on the single-quote
 * hex form that printTLV produces.
 */
package de.zaltevik.customers.mne.mw.activation.util.tlv;

import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Utility for the printing of TLV nicely formated
 *
 */

public class TLVUtil {
    private static final int TAG_BOOLEAN = 0x01;
    private static final int TAG_INTEGER = 0x02;
    private static final int TAG_BITSTRING = 0x03;
    private static final int TAG_OCTETSTRING = 0x04;
    private static final int TAG_NULL = 0x05;
    private static final int TAG_OID = 0x06;
    private static final int TAG_UTF8STRING = 0x0c;
    private static final int TAG_PRINTABLESTRING = 0x13;
    private static final int TAG_UTCTIME = 0x17;
    private static final int TAG_SEQUENCE = 0x30;
    private static final int TAG_SET = 0x31;

    /**
     * Labels for the tags listed above; any other tag is printed with its hex number only and no
     * name.
     */
    private static HashMap<Integer, String> TagNames = new HashMap<>();

    static {
        TagNames.put(TAG_BOOLEAN, "BOOLEAN");
        TagNames.put(TAG_INTEGER, "INTEGER");
        TagNames.put(TAG_BITSTRING, "BIT STRING");
        TagNames.put(TAG_OCTETSTRING, "OCTET STRING");
        TagNames.put(TAG_NULL, "NULL");
        TagNames.put(TAG_OID, "OID");
        TagNames.put(TAG_UTF8STRING, "UTF8String");
        TagNames.put(TAG_PRINTABLESTRING, "PRINTABLE STRING");
        TagNames.put(TAG_UTCTIME, "UTC TIME");
        TagNames.put(TAG_SEQUENCE, "SEQUENCE");
        TagNames.put(TAG_SET, "SET");
    }

    /**
     * Constructs a TLVTree and renders the values as formatstring
     *
     * @param tlvByte in form of a byte array
     * @return formatted string
     */
    public static String getTLV(byte[] tlvByte) throws IOException {
        try {
            // Parsing failures from TLVTree surface as ToolsException and are rethrown below as an
            // IOException, which drops the original message.
            TLVTree tlvTree = new TLVTree(tlvByte);
            StringBuffer result = new StringBuffer();
            printTLV(tlvTree, 0, result);
            return result.toString();
        } catch (ToolsException e) {
            throw new IOException("incorrect TLV Structure");
        }

    }

    /**
     * Appends one node and, for constructed nodes, all of its descendants to result; lv is the
     * depth, and each level adds two spaces of indentation.
     */
    static void printTLV(TLVTree tree, int lv, StringBuffer result) {

        // The root starts the output directly, and every later node begins on a fresh line.
        if (lv != 0) result.append('\n');
        for (int i = 0; i < lv; i++)
            result.append("  ");
        result.append(Integer.toString(tree.getTag(), 16).toUpperCase());

        String hrTagName = TagNames.get(tree.getTag());

        // A constructed tag without parsed children is printed like a primitive, so its raw value
        // is still shown.
        if (!TLVTree.isConstructed(tree.getTag()) || tree.getChildren() == null) {
            // primitive
            result.append(" (" + tree.getValue().length + "): ");
            if (hrTagName != null) {
                result.append(' ');
                result.append(hrTagName);
                result.append(" : ");
            }

            switch (tree.getTag()) { // print values
                case TAG_BOOLEAN:
                    // Prints the result of comparing the value with the single byte 0xFF.
                    result.append(MBTools.IsEqual(tree.getValue(), new byte[]{(byte) 0xff}));
                    break;
                case TAG_OID:
                    printOID(tree.getValue(), result);
                    break;
                case TAG_UTCTIME:
                case TAG_PRINTABLESTRING:
                    result.append('"');
                    // Uses the platform default charset, unlike the UTF8String case below.
                    result.append(new String(tree.getValue()));
                    result.append('"');
                    break;
                case TAG_UTF8STRING:
                    result.append('"');
                    try {
                        // UTF-8 is a charset every Java platform must support, so the empty catch
                        // is not reached in practice.
                        result.append(new String(tree.getValue(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                    result.append('"');
                    break;
                default:
                    result.append('\'');
                    // The single quotes around the hex are the markers that
                    // findCurveIdAfterPaceOID searches for.
                    result.append(MBTools.BytesToHex(tree.getValue()));
                    result.append('\'');
            }

        } else { // constructed
            if (hrTagName != null) {
                result.append(' ');
                result.append(hrTagName);
            }
            for (TLVTree c : tree.getChildren())
                printTLV(c, lv + 1, result);
        }
    }

    /**
     * Appends the dotted OID form to result and also returns the whole buffer as a string. The
     * first byte holds the first two arcs as 40*x+y, so 0x2A gives 1.2.
     */
    static String printOID(byte[] enc, StringBuffer result) {
        result.append(enc[0] / 40);
        result.append('.');
        result.append(enc[0] % 40);
        for (int i = 1; i < enc.length; ) {
            result.append('.');
            // A byte without its high bit is a complete arc; the mask also catches negative bytes,
            // whose sign extension sets the upper bits.
            if ((enc[i] & 0xffffff80) == 0)
                result.append(enc[i++]);
            else {
                // Multi-byte arc, built 7 bits at a time. For example, 0x86 0x48 gives 6, then
                // 6<<7 | 0x48 = 840.
                int val = 0;
                // continue while the previous byte has its continuation bit set (sign-extended byte)
                do
                    val = val << 7 | (enc[i++] & 0x0000007f);
                while (i < enc.length && (enc[i - 1] & 0xffffff80) == 0xffffff80);
                result.append(val);
            }
        }
        return result.toString();
    }

    /**
     * Searches the formatted TLV string after the given OID for the first hex value
     * whose leading byte lies between 8 and 18 and returns it as curve id.
     */
    public static byte findCurveIdAfterPaceOID(String tlv, String oid) throws EgovException {
        // Only text after the first occurrence of the OID is searched; without it there is none.
        int oidIndex = tlv.indexOf(oid);
        if (oidIndex < 0) {
            throw new EgovException("No Curve ID after OID");
        }
        String tlvAfterOid = tlv.substring(oidIndex + oid.length());
        int idInt;
        // The bound keeps i+3 inside the string, so both hex digits after the quote can be read.
        for (int i = 0; i < tlvAfterOid.length() - 3; i++) {
            if (tlvAfterOid.charAt(i) == '\'') {
                try {
                    String idString = tlvAfterOid.substring(i + 1, i + 3);
                    idInt = Integer.parseInt(idString, 16);
                    // For example, "'0D..." gives 0x0D = 13, which is in range and is returned.
                    if (idInt >= 8 && idInt <= 18) {
                        return (byte) idInt;
                    }
                    // Skips the quote and the two digits just read before the loop's own increment
                    // moves on.
                    i += 3;
                } catch (NumberFormatException e) {
                }
            }
        }
        throw new EgovException("No Curve ID after OID");
    }
}
