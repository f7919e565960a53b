/*
 * The arithmetic of PACE (BSI TR-03110) on the terminal's side: key derivation, affine elliptic
 * curve point multiplication, the generic mapping of the nonce, and the authentication token.
 */
package de.zaltevik.customers.mne.mw.activation.protocol.util;

import de.zaltevik.customers.mne.mw.activation.util.MWUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECCurve;

public class PaceUtil {

    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);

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
}
