/*
 * The arithmetic of PACE (BSI TR-03110) on the terminal's side: key derivation, affine elliptic
 * curve point multiplication, the generic mapping of the nonce, the authentication token, and the
 * check of Chip Authentication Mapping.
 */
package de.zaltevik.customers.mne.mw.activation.protocol.util;

import de.zaltevik.customers.mne.mw.activation.protocol.container.PACEInfo;
import de.zaltevik.customers.mne.mw.activation.util.MWUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.math.ec.ECCurve;

public class PaceUtil {

    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);
    /** id-PK-ECDH: the chip's static key among the SecurityInfos of EF.CardSecurity. */
    private static final String ID_PK_ECDH = "0.4.0.127.0.7.2.2.1.2";

    /**
     * KDF(secret, counter) = hash(secret || 32-bit counter) cut to the key length. The last OID
     * byte names the cipher: 1 = 3DES and 2 = AES-128 take 16 bytes of SHA-1, 3 = AES-192 24 and
     * 4 = AES-256 32 bytes of SHA-256.
     */
    public static byte[] KDF(byte[] secret, byte counter, byte cipherId) throws NoSuchAlgorithmException {
        boolean sha256 = cipherId == 3 || cipherId == 4;
        MessageDigest digest = MessageDigest.getInstance(sha256 ? "SHA-256" : "SHA-1");
        digest.update(secret);
        digest.update(new byte[] { 0, 0, 0, counter });
        return Arrays.copyOf(digest.digest(), cipherId == 3 ? 24 : cipherId == 4 ? 32 : 16);
    }

    /** k times the affine point (x, y) on y^2 = x^3 + ax + b over GF(p); null is the point at infinity. */
    public static BigInteger[] DoubleAndAddECPoint(BigInteger k, BigInteger[] point, BigInteger a, BigInteger p) {
        BigInteger[] result = null;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, a, p);
            if (k.testBit(i)) {
                result = add(result, point, a, p);
            }
        }
        return result;
    }

    private static BigInteger[] add(BigInteger[] s, BigInteger[] t, BigInteger a, BigInteger p) {
        if (s == null) {
            return t;
        }
        if (t == null) {
            return s;
        }
        BigInteger lambda;
        if (s[0].equals(t[0])) {
            if (s[1].add(t[1]).mod(p).signum() == 0) {
                return null;
            }
            lambda = s[0].pow(2).multiply(THREE).add(a).multiply(s[1].multiply(TWO).modInverse(p)).mod(p);
        } else {
            lambda = t[1].subtract(s[1]).multiply(t[0].subtract(s[0]).modInverse(p)).mod(p);
        }
        BigInteger x = lambda.pow(2).subtract(s[0]).subtract(t[0]).mod(p);
        BigInteger y = lambda.multiply(s[0].subtract(x)).subtract(s[1]).mod(p);
        return new BigInteger[] { x, y };
    }

    /** Generic mapping: G' = s*G + H, with s the decrypted nonce and H the shared mapping point. */
    public static ECPoint GetMappedGenerator(byte[] nonce, BigInteger[] h, ECPoint g, BigInteger a, BigInteger b,
            BigInteger p) {
        ECCurve curve = new ECCurve.Fp(p, a, b, null, null);
        org.bouncycastle.math.ec.ECPoint mapped = curve.createPoint(g.getAffineX(), g.getAffineY())
                .multiply(new BigInteger(1, nonce)).add(curve.createPoint(h[0], h[1])).normalize();
        return new ECPoint(mapped.getAffineXCoord().toBigInteger(), mapped.getAffineYCoord().toBigInteger());
    }

    /**
     * The 8-byte authentication token: a MAC with kMac over 7F49 { 06 OID, 86 uncompressed point },
     * AES CMAC for "AES", the retail MAC over the padded data for "DESede".
     */
    public static byte[] GetMacFromAuthenticationToken(ECPublicKey publicKey, SecretKey kMac, byte[] oidBytes,
            String macAlgorithm) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        byte[] point = MWUtil.GetUncompressedKey(publicKey);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x06);
        body.write(oidBytes.length);
        body.write(oidBytes);
        body.write(0x86);
        body.write(point.length);
        body.write(point);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] { 0x7F, 0x49 });
        data.write(body.size());
        body.writeTo(data);
        byte[] input = data.toByteArray();
        Mac mac;
        if (macAlgorithm.equals("AES")) {
            mac = Mac.getInstance("AESCMAC", new BouncyCastleProvider());
        } else {
            mac = Mac.getInstance("ISO9797ALG3WITHISO7816-4PADDING", new BouncyCastleProvider());
        }
        mac.init(kMac);
        return Arrays.copyOf(mac.doFinal(input), 8);
    }

    /**
     * Chip Authentication Mapping (ICAO 9303 part 11, 4.4.3.5): every signature of EF.CardSecurity
     * must verify with the certificate it carries, and the chip authentication data that the card
     * sent under tag 8A of its mutual authentication answer, encrypted with kEnc (CBC, IV =
     * E(kEnc, -1)), must take the chip's static key from EF.CardSecurity onto its mapping key:
     * PK_Map = CA * PK_IC. False when either does not hold.
     */
    public static boolean verifyChipAuthentication(PACEInfo paceInfo, byte[] mutualAuthData, byte[] cardSecurity)
            throws GeneralSecurityException {
        CMSSignedData signedData;
        try {
            signedData = new CMSSignedData(cardSecurity);
            Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                return false;
            }
            for (SignerInformation signer : signers) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> certificates = signedData.getCertificates().getMatches(signer.getSID());
                if (certificates.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                        .setProvider(new BouncyCastleProvider()).build(certificates.iterator().next()))) {
                    return false;
                }
            }
        } catch (CMSException | OperatorCreationException e) {
            return false;
        }
        byte[] staticKey = null;
        for (ASN1Encodable info : ASN1Set.getInstance(signedData.getSignedContent().getContent())) {
            ASN1Sequence sequence = ASN1Sequence.getInstance(info);
            if (ID_PK_ECDH.equals(ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(0)).getId())) {
                staticKey = SubjectPublicKeyInfo.getInstance(sequence.getObjectAt(1)).getPublicKeyData().getBytes();
            }
        }
        byte[] encrypted = null;
        for (int i = 2; i + 1 < mutualAuthData.length; i += 2 + (mutualAuthData[i + 1] & 0xFF)) {
            if (mutualAuthData[i] == (byte) 0x8A) {
                encrypted = Arrays.copyOfRange(mutualAuthData, i + 2, i + 2 + (mutualAuthData[i + 1] & 0xFF));
            }
        }
        if (staticKey == null || encrypted == null) {
            return false;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, paceInfo.getkEnc());
        byte[] minusOne = new byte[16];
        Arrays.fill(minusOne, (byte) 0xFF);
        byte[] iv = cipher.doFinal(minusOne);
        cipher = Cipher.getInstance("AES/CBC/NoPadding", new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, paceInfo.getkEnc(), new IvParameterSpec(iv));
        byte[] padded = cipher.doFinal(encrypted);
        int end = padded.length - 1;
        while (end > 0 && padded[end] == 0) {
            end--;
        }
        BigInteger ca = new BigInteger(1, Arrays.copyOf(padded, end));

        ECPublicKey mappingKey = (ECPublicKey) paceInfo.getFirstPKICC();
        int size = (staticKey.length - 1) / 2;
        BigInteger[] pkIc = { new BigInteger(1, Arrays.copyOfRange(staticKey, 1, 1 + size)),
                new BigInteger(1, Arrays.copyOfRange(staticKey, 1 + size, staticKey.length)) };
        BigInteger[] product = DoubleAndAddECPoint(ca, pkIc, mappingKey.getParams().getCurve().getA(),
                ((ECFieldFp) mappingKey.getParams().getCurve().getField()).getP());
        return product != null && product[0].equals(mappingKey.getW().getAffineX())
                && product[1].equals(mappingKey.getW().getAffineY());
    }
}
