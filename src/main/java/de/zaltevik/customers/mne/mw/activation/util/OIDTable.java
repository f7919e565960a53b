/*
 * The PACE protocol OIDs of BSI TR-03110 with readable names, their DER encoding, and the
 * standardized elliptic curve domain parameter ids. The names carry the words PACEInfo reads:
 * 3DES or AES, ECDH or DH, CAM.
 */
package de.zaltevik.customers.mne.mw.activation.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OIDTable {

    private static final String ID_PACE = "0.4.0.127.0.7.2.2.4";

    private static final Map<String, String> OID_TABLE = new HashMap<>();

    static {
        String[] mappings = { "DH-GM", "ECDH-GM", "DH-IM", "ECDH-IM" };
        String[] ciphers = { "3DES-CBC-CBC", "AES-CBC-CMAC-128", "AES-CBC-CMAC-192", "AES-CBC-CMAC-256" };
        for (int m = 0; m < mappings.length; m++) {
            for (int c = 0; c < ciphers.length; c++) {
                OID_TABLE.put(ID_PACE + "." + (m + 1) + "." + (c + 1), "id-PACE-" + mappings[m] + "-" + ciphers[c]);
            }
        }
        for (int c = 1; c < ciphers.length; c++) {
            OID_TABLE.put(ID_PACE + ".6." + (c + 1), "id-PACE-ECDH-CAM-" + ciphers[c]);
        }
    }

    /** TR-03110 standardized domain parameter ids 8 to 18, by BouncyCastle curve name. */
    private static final String[] EC_CURVES = { "secp192r1", "brainpoolP192r1", "secp224r1", "brainpoolP224r1",
            "secp256r1", "brainpoolP256r1", "brainpoolP320r1", "secp384r1", "brainpoolP384r1", "brainpoolP512r1",
            "secp521r1" };

    public static Map<String, String> getOIDTableMap() {
        return OID_TABLE;
    }

    /** DER content bytes of a dotted OID: 0.4.0.127.0.7.2.2.4.2.2 gives 04 00 7F 00 07 02 02 04 02 02. */
    public static byte[] OID2Byte(String oid) {
        String[] arcs = oid.trim().split("\\.");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            BigInteger arc = new BigInteger(arcs[i]);
            int groups = Math.max(1, (arc.bitLength() + 6) / 7);
            for (int g = groups - 1; g >= 0; g--) {
                int bits = arc.shiftRight(7 * g).intValue() & 0x7F;
                bos.write(g > 0 ? bits | 0x80 : bits);
            }
        }
        return bos.toByteArray();
    }

    /** The first PACE OID in text printed by TLVUtil.getTLV, or null when there is none. */
    public static String GetAlgorithm(String tlvText) {
        Matcher matcher = Pattern.compile(Pattern.quote(ID_PACE) + "(\\.\\d+)+").matcher(tlvText);
        return matcher.find() ? matcher.group() : null;
    }

    /** BouncyCastle's curve name for a standardized domain parameter id, e.g. 13 = brainpoolP256r1. */
    public static String GetECCurve(byte id) {
        if (id < 8 || id > 18) {
            throw new IllegalArgumentException("No standardized elliptic curve with id " + id);
        }
        return EC_CURVES[id - 8];
    }
}
