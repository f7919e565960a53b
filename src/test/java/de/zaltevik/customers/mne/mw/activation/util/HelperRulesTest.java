/*
 * Pins down the card-free helpers that the card services build on, using fixed or freshly
 * generated inputs whose results are worked out by hand. It covers TLV parsing and its failures,
 * the text form of EF.CardAccess and the PACE OID and curve read from that text, and OID encoding.
 * It also covers data group lengths, octet strings and PIN blocks, status words, EC private key
 * conversion, RSA active authentication recovery, and the choice and key algorithm of chip
 * authentication protocols.
 */
package de.zaltevik.customers.mne.mw.activation.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;
import de.zaltevik.customers.mne.mw.activation.protocol.container.ChipAuthenticationDomainParameter;
import de.zaltevik.customers.mne.mw.activation.util.tlv.TLVTree;
import de.zaltevik.customers.mne.mw.activation.util.tlv.TLVUtil;
import de.zaltevik.customers.mne.mw.activation.util.tlv.ToolsException;
import de.zaltevik.sscd.activation.gui.Controller;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/** The rules of the helpers the card services rest on. */
class HelperRulesTest {

    /**
     * id-PACE-ECDH-GM-AES-CBC-CMAC-128. This is the OID the simulated card names when it has no
     * chip key.
     */
    private static final String PACE_OID = "0.4.0.127.0.7.2.2.4.2.2";
    /**
     * Encodes a SET of length 0x14 holding a SEQUENCE of length 0x12: the 10-byte OID, INTEGER 2
     * and INTEGER 13. These are the same bytes SimulatedCard.cardAccess builds for the plain PACE
     * OID.
     */
    private static final byte[] CARD_ACCESS = Hex.decode("3114301206" + "0A04007F00070202040202" + "020102" + "02010D");

    @Test
    void tlvTreeParsesNestedAndLongFormAndRefusesBrokenData() throws Exception {
        // 7F49 has the long-form length 82 0104 = 260. That covers tag 04 with length 82 0100 =
        // 256 plus its 4 header bytes, so both a two-byte tag and two-byte lengths are exercised.
        byte[] value = new byte[256];
        byte[] tlv = Hex.decode("7F4982010404820100" + Hex.toHexString(value));
        TLVTree tree = new TLVTree(tlv);
        assertEquals(0x7F49, tree.getTag());
        assertEquals(1, tree.getChildren().size());
        assertEquals(0x04, tree.getChildren().get(0).getTag());
        assertEquals(256, tree.getChildren().get(0).getValue().length);
        // A primitive child gives null for its children, not an empty list.
        assertEquals(null, tree.getChildren().get(0).getChildren());

        // 31 05 announces 5 content bytes, but only the 3 bytes 30 03 06 follow.
        assertThrows(ToolsException.class, () -> new TLVTree(Hex.decode("3105300306")));
        // 30 03 020101 is complete on its own, yet the trailing 0000 after it must be refused.
        assertThrows(ToolsException.class, () -> new TLVTree(Hex.decode("30030201010000")));
        // In 310530030601 the announced lengths do not match the bytes present. getTLV reports
        // this as an IOException with exactly this message.
        IOException broken = assertThrows(IOException.class, () -> TLVUtil.getTLV(Hex.decode("310530030601")));
        assertEquals("incorrect TLV Structure", broken.getMessage());
    }

    @Test
    void cardAccessGivesThePaceOidAndCurve() throws Exception {
        String text = TLVUtil.getTLV(CARD_ACCESS);
        // The dump shows the OID in dotted form after "OID : ". GetAlgorithm and
        // findCurveIdAfterPaceOID both work on this text, not on the bytes.
        assertTrue(text.contains("OID : " + PACE_OID), text);
        assertEquals(PACE_OID, OIDTable.GetAlgorithm(text));
        // 13 comes from the last INTEGER after the OID, 02010D, and GetECCurve maps it to
        // brainpoolP256r1.
        assertEquals(13, TLVUtil.findCurveIdAfterPaceOID(text, PACE_OID));
        assertEquals("brainpoolP256r1", OIDTable.GetECCurve((byte) 13));
        // This is the same SEQUENCE without the parameter ID INTEGER (length 0F instead of 12), so
        // no curve ID follows the OID.
        assertThrows(EgovException.class, () -> TLVUtil.findCurveIdAfterPaceOID(
                TLVUtil.getTLV(Hex.decode("300F060A04007F00070202040202020102")), PACE_OID));
        // An OID that does not appear in the text also gives EgovException.
        assertThrows(EgovException.class, () -> TLVUtil.findCurveIdAfterPaceOID(text, "0.4.0.127.0.7.2.2.4.2.4"));
    }

    @Test
    void oidToBytes() {
        // The first two arcs pack into one byte, 40*0+4 = 04, and 127 still fits in one byte as
        // 7F.
        assertArrayEquals(Hex.decode("04007F00070202040202"), OIDTable.OID2Byte(PACE_OID));
        // 1.2 packs into 40*1+2 = 2A. 840 becomes the base-128 digits 86 48 and 113549 becomes 86
        // F7 0D, with the high bit set on every byte of a number except its last.
        assertArrayEquals(Hex.decode("2A864886F70D"), OIDTable.OID2Byte("1.2.840.113549"));
    }

    @Test
    void lengthsPinFormatsAndStatusWords() throws Exception {
        // Short length 0x10 = 16 plus the two header bytes gives 18.
        assertEquals(18, MWUtil.getLengthDG(Hex.decode("6110")));
        // 61 82 0123 gives 0x123 = 291 plus four header bytes (the tag, 82 and two length bytes),
        // which is 295.
        assertEquals(295, MWUtil.getLengthDG(Hex.decode("61820123")));
        // With the two-byte tag 7F61 and length 5, the total is 5 + 3 = 8.
        assertEquals(8, MWUtil.getLengthDG(Hex.decode("7F6105")));
        // 258 = 0x0102, left-padded with a zero byte to the requested 3 bytes.
        assertArrayEquals(Hex.decode("000102"), MWUtil.fetoOS(BigInteger.valueOf(258), 3));
        // 65536 = 0x010000 needs 3 bytes, so a 2-byte field is refused.
        assertThrows(IOException.class, () -> MWUtil.fetoOS(BigInteger.valueOf(65536), 2));
        // Builds an 8-byte block: control nibble 2, length nibble 3, the digits 1 2 3, then F
        // nibbles up to the end.
        assertArrayEquals(Hex.decode("23123FFFFFFFFFFF"), MWUtil.toF2BArray("123"));
        // A non-digit in the PIN is refused.
        assertThrows(IOException.class, () -> MWUtil.toF2BArray("12a"));
        // 63C2 counts as a wrong PIN, with 2 tries left in its low nibble. Plain 6300 has no C
        // nibble and does not count.
        assertTrue(MWUtil.isWrongPinValue(0x63C2));
        assertFalse(MWUtil.isWrongPinValue(0x6300));
        // The output is upper-case hex with two digits per byte, and the leading zero of 0A is
        // kept.
        assertEquals("0AFF", Controller.bytesToHex(new byte[] { 0x0A, (byte) 0xFF }));
    }

    @Test
    void privateKeyTakesTheWholeScalar() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("brainpoolP256r1"));
        ECPrivateKey key = (ECPrivateKey) generator.generateKeyPair().getPrivate();
        // S is written as exactly 32 bytes and must come back unchanged. A scalar whose first byte
        // is 0x80 or more would turn negative if those bytes were read as a signed number. Because
        // the key is random, only some runs hit that case.
        assertEquals(key.getS(), MWUtil.ConvertToECPrivKey(MWUtil.fetoOS(key.getS(), 32), key.getParams()).getS());
    }

    @Test
    void activeAuthenticationAcceptsOnlyTheSignedChallenge() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        byte[] challenge = Hex.decode("0102030405060708");
        // 128 - 22 leaves room in the 1024-bit block for the 6A header, the 20-byte SHA-1 hash and
        // the BC trailer: 1 + 106 + 20 + 1 = 128.
        byte[] m1 = new byte[128 - 22];
        Arrays.fill(m1, (byte) 0x5A);
        // The hash covers M1 followed by the challenge, and only M1 goes into the block. The
        // verifier must therefore supply the challenge itself.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(concat(m1, challenge));
        byte[] block = concat(new byte[] { 0x6A }, concat(m1, concat(hash, new byte[] { (byte) 0xBC })));
        // Signs with raw RSA, raising the block to the private exponent mod n with no further
        // padding.
        BigInteger signature = new BigInteger(1, block).modPow(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent(),
                publicKey.getModulus());
        // The public key is given as the DER SEQUENCE { modulus, public exponent }.
        byte[] aaPublicKey = new DERSequence(new ASN1Integer[] { new ASN1Integer(publicKey.getModulus()),
                new ASN1Integer(publicKey.getPublicExponent()) }).getEncoded();

        // The signature is widened to the 128-byte modulus length before recovery. The recovered
        // block must match the signed challenge and fail once its last byte changes from 08 to 09.
        byte[] plain = MWUtil.getPlainSignatureAA_RSA(aaPublicKey, MWUtil.fetoOS(signature, 128));
        assertTrue(MWUtil.verifyAASignatureRSA(plain, challenge));
        assertFalse(MWUtil.verifyAASignatureRSA(plain, Hex.decode("0102030405060709")));
    }

    @Test
    void bestChipAuthenticationProtocolHasTheLowestRank() {
        // The test expects index 2, the OID ending 3.2.3, to be chosen over the one ending 3.2.1
        // and over the foreign 1.2.3.
        assertEquals(2, ChipAuthenticationDomainParameter.getIndexOfBestProtocol(
                new String[] { "0.4.0.127.0.7.2.2.3.2.1", "1.2.3", "0.4.0.127.0.7.2.2.3.2.3" }));
        // With no chip authentication OID in the list, the result is -1.
        assertEquals(-1, ChipAuthenticationDomainParameter.getIndexOfBestProtocol(new String[] { "1.2.3" }));
        ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
        // The OID ending in 1 must give DESede and the one ending in 2 AES. The brainpoolP256r1
        // values only fill in the domain parameters.
        for (String oid : new String[] { "0.4.0.127.0.7.2.2.3.2.2", "0.4.0.127.0.7.2.2.3.2.1" }) {
            assertEquals(oid.endsWith("1") ? "DESede" : "AES", new ChipAuthenticationDomainParameter(oid,
                    curve.getCurve().getA().toBigInteger(), curve.getCurve().getB().toBigInteger(),
                    curve.getCurve().getField().getCharacteristic(), curve.getG().getEncoded(false), curve.getN(), 1,
                    null, 0).getKeyAlgorithm());
        }
    }

    /**
     * Returns a new array holding a's bytes followed by b's.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
