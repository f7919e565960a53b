/*
 * Static helpers for a smart-card middleware: parsing BER-TLV length headers, packing integers and
 * PIN digits into fixed card formats, sending APDUs through optional secure messaging, deriving
 * BAC keys from MRZ fields, checking RSA Active Authentication signatures and converting EC keys
 * between raw bytes and JCA objects. Shared state is limited to a property set loaded once at
 * class initialisation and the MBSecureChannel singleton, whose state decides whether
 * sendCommandAPDU wraps and unwraps. For Active Authentication, extractAAAlgFromDG15 reports the
 * key type, getPlainSignatureAA_RSA recovers the raw RSA block and verifyAASignatureRSA checks it,
 * treating the recovery step's null on failure as a failed check.
 */
package de.zaltevik.customers.mne.mw.activation.util;

import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;
import de.zaltevik.customers.mne.mw.activation.util.securechannel.MBSecureChannel;
import de.zaltevik.customers.mne.mw.activation.util.tlv.TLVTree;
import de.zaltevik.customers.mne.mw.activation.util.tlv.ToolsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class MWUtil {
    private static Logger log = LogManager.getLogger(MWUtil.class.getSimpleName());
    /**
     * Filled once by the static block below; if loading throws an IOException the stack trace is
     * printed and the set stays empty. The resource stream is closed either way.
     */
    private static final Properties PROPERTIES = new Properties();
    public static final int CARDTYPE_MF = 0;
    public static final int CARDTYPE_LDS = 1;
    public static final int CARDTYPE_IAS = 2;
    public static final int CARDTYPE_DL = 3;
    public static final int CARDTYPE_VR = 4;
    public static final int CARDTYPE_PAL = 5;
    public static final int CARDTYPE_GIDS = 6;
    public static final int CARDTYPE_GIDSADMIN = 7;

    static {
        try {
            // The leading slash makes the lookup start at the classpath root rather than at this
            // class's package.
            try (InputStream in = MWUtil.class.getResourceAsStream("/mw.properties")) {
                MWUtil.PROPERTIES.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the total length (tag, length bytes and data) of a data group,
     * computed from its first bytes.
     **/
    public static int getLengthDG(byte[] firstBytesDG) {
        /* Determine the tag length. */
        /* if tag is of form xxx11111 + xxxxxxxx -> 2 bytes long */
        int tagLen = (firstBytesDG[0] & 0x1F) == 0x1F ? 2 : 1;
        /*
         * Determine the data tag length. If MSB of Data Length Byte is set, the
         * lower nibble gives the number of following length bytes
         */
        int dataTagLen = (firstBytesDG[tagLen] & 0x80) == 0x80 ? (firstBytesDG[tagLen] & 0x0F) : 0;
        /**
         * Determine data number of bytes. If dataTagLen = 0 -> only one byte (short
         * tags) else read next dataTagLen bytes and convert into integer
         **/
        int dataLen = 0;
        // Short form: the length byte is itself the data length, and it is never negative here
        // because its top bit is clear. For example, 0x61 0x10 gives 16 + 1 tag byte + 0 + 1
        // length byte = 18.
        if (dataTagLen == 0) {
            dataLen = firstBytesDG[tagLen];
        } else {
            // Long form: the following bytes are read big-endian and masked to stay unsigned. For
            // example, 0x61 0x82 0x01 0x23 gives dataTagLen 2 and dataLen 0x0123 = 291, so the
            // total is 291 + 1 + 2 + 1 = 295. The array must hold the tag and every length byte.
            for (int i = 1; i <= dataTagLen; i++) {
                dataLen <<= 8;
                dataLen += (0x00FF & firstBytesDG[tagLen + i]);
            }
        }
        /* Now that we have all headers we can be sure to know dataLength */
        return dataLen + tagLen + dataTagLen + 1;
    }
    
    /**
     * Converts a BigInteger into a big-endian byte array of fixed length.
     *
     * @param value to convert
     * @param length number of bytes of the result
     * @return the byte array, or null if value is zero and length is 0
     * @throws IOException if the value does not fit into length bytes
     */
    public static byte[] fetoOS(BigInteger value, int length) throws IOException {
        // Only zero with length 0 returns null; any other value with length 0 fails the range
        // check below, because 256^0 = 1.
        if (value.equals(BigInteger.ZERO) && length == 0) {
            return null;
        }
        BigInteger tmpValue = value;
        byte[] resultArray = new byte[length];
        BigInteger modValue = new BigInteger("256");
        // The value must be below 256^length. For example, length 2 accepts up to 65535, and 65536
        // throws.
        if (modValue.pow(length) .compareTo(value) <= 0) {
            throw new IOException("could not convert BigInteger to Byte with length L (length too small)");
        }
        // Fills from the last index backwards, least significant byte first. For example, 258 with
        // length 3 yields 00 01 02.
        for (int i = length -1; i >=0 ; i--) {
            resultArray[i] = tmpValue.mod(modValue).byteValue() ;
            tmpValue = tmpValue.divide(modValue);
        }
        /* clear the leading bytes that the value does not reach */
        for (int i = 1;  (modValue.pow(length-i)).compareTo(value) == 1 && (i < length); i++) {
            // For 258 with length 3, i = 1 clears index 0 (65536 > 258), and the loop stops at i =
            // 2 because 256 is not greater than 258.
            if  ((modValue.pow(length-i)). compareTo(value) == 1) {
                resultArray[i-1] = 0; /* leading zero */
            }
        }
        return resultArray;
    }

    /*
    Function converting a String to According bitcoded Byte-Array with additional length information.
     */
    public static byte[] toF2BArray(String p) throws IOException {
        /*
         * a String can contain 8 byte at max. Bit coded. 7 Byte for password max and 1
         * byte for length information
         */
        final int BYTEARRAY_LENGTH = 8;
        // Byte 0 carries 0x20 plus the digit count, and bytes 1 to 7 hold up to 14 BCD digits, two
        // per byte, high nibble first.
        byte[] passbytes = new byte[BYTEARRAY_LENGTH];

        // fill everything after the length byte with filbytes as default (value filbyte = 0xff)
        for (int i = 1; i < BYTEARRAY_LENGTH; i++) {
            // Any nibble that no digit reaches keeps the filler value F.
            passbytes[i] = (byte) 0xff;
        }
        int i;
        // At most 14 digits are read, and any further characters are ignored without error;
        // afterwards i holds the number of digits packed.
        for (i = 0; ( (i < p.length()) && (i < ((BYTEARRAY_LENGTH-1)*2)) ); i++) {
            char ch = p.charAt(i);

            // The check runs before packing, so a non-digit aborts the call instead of producing a
            // partial array.
            if ((ch < '0') || (ch > '9')) {
                throw new IOException("CHV must only contain digits");
            }
            if ((i&1) == 0) { // even - first digit of pair - HIGH nibble
                /*
                 * for instance at pos 0 -> put digit '2' into the high nibble of
                 * passbytes[1] and fill the low nibble: 0x2f
                 */
                passbytes[1+(i>>1)] = (byte) ( (((int) ch - (int) '0')<<4) | 0xf);
            } else { // odd - second digit of pair - LOW nibble
                /*
                 * for instance at pos 1 -> put digit '5' into the low nibble of
                 * passbytes[1]: 0x25
                 */
                passbytes[1+(i>>1)] = (byte) ( (passbytes[1+(i>>1)] & 0xf0) | ( (int) ch - (int) '0'));
            }
        }
        /* and finally - put in length info. */
        passbytes[0] = (byte) (0x20 | i); /* put length in byte 0 at lower nibble */
        // For example, "1234" gives 24 12 34 FF FF FF FF FF, "123" gives 23 12 3F FF FF FF FF FF,
        // and an empty string gives 20 followed by seven FF bytes.
        return passbytes;
    }

    public static boolean isNumeric(String s) {
        boolean isInteger = true;
        char c;
        // The loop stops at the first non-digit; an empty string returns true.
        for (int i = 0; (i < s.length() && isInteger); i++) {
            c = s.charAt(i);
            // Character.isDigit(c) is not used because it also accepts non-ASCII digits.
            isInteger &= (c >= '0') && (c <= '9');
        }
        return isInteger;
    }

    public static boolean isWrongPinValue(int sw) {
        // Masking the low nibble accepts any status word from 0x63C0 to 0x63CF. For example,
        // 0x63C2 & 0xFFF0 = 0x63C0 gives true, while 0x6300 gives false.
        return (sw & 0xfff0) == 0x63c0;
    }
    
    public static ResponseAPDU sendCommandAPDU(CommandAPDU cmdAPDU,CardChannel cc) throws CardTerminalException {

        CommandAPDU capdu = cmdAPDU;
        ResponseAPDU rsp;

        log.log(Level.DEBUG, "c:\n" + capdu);
        // The command is wrapped only while the singleton reports an open channel that is not
        // handled by the card reader's PACE; otherwise it goes out as given.
        if(MBSecureChannel.getInstance().isOpened() && !MBSecureChannel.getInstance().isCardReaderPace()){
            log.log(Level.DEBUG, "SecureMessgaing active. Wrapping APDU: " + Hex.toHexString( cmdAPDU.getBytes()));
            capdu = MBSecureChannel.getInstance().wrap(cmdAPDU, 0xFFFF);	
        }

        rsp = cc.sendCommandAPDU(capdu);
        // The same condition applies to unwrapping, and a response is unwrapped only when it
        // carries more than the two status bytes. A status-word-only reply is returned exactly as
        // received.
        if(MBSecureChannel.getInstance().isOpened() && !MBSecureChannel.getInstance().isCardReaderPace() && (rsp.getLength()-2) > 0){
            rsp = MBSecureChannel.getInstance().unwrap(rsp, 0xFFFF);
            log.log(Level.DEBUG, "SecureMessaging active. Unwarpping APDU: " + Hex.toHexString( rsp.getBytes()));
        }
        log.log(Level.DEBUG, "r (decr):\n" + rsp);
        return rsp;
    }
    
    /**
     * VERIFY (INS 20) sends the PIN bytes as given, with P2 naming the reference; a non-9000
     * status becomes an EgovException carrying the status word, while terminal or channel
     * failures only return false. The eGov and both SSCD services verify through it.
     */
    public static boolean verify(CardChannel cc, byte[] pinBytes, byte id) throws EgovException {
        CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, id, pinBytes);
        try {
            ResponseAPDU rsp = sendCommandAPDU(capdu, cc);
            if (rsp.sw() != 0x9000) {
                throw new EgovException(rsp.sw());
            }
            return true;
        } catch (InvalidCardChannelException | CardTerminalException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Derives a BAC key from the MRZ data.
     *
     * @param docNr Document number
     * @param dateOfBirth Date of birth
     * @param dateOfExpiration Date of expiration
     * @param keyNo Key number
     * @return The BAC secret key
     */
    public static SecretKey calculateBacKey(String docNr, String dateOfBirth, String dateOfExpiration, int keyNo)
            throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
        // These three zero bytes and keyNo form a four-byte big-endian counter appended to the
        // seed.
        byte[] derivationPostfix = new byte[]{0x0, 0x0, 0};
        MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The bytes come from the platform default charset and are concatenated in this fixed
        // order, so any change in order or content changes the key.
        bos.write(docNr.getBytes());
        bos.write(dateOfBirth.getBytes());
        bos.write(dateOfExpiration.getBytes());
        byte[] mrzdata = bos.toByteArray();
        byte[] hash = md.digest(mrzdata);
        bos.reset();
        // The first 16 of the 20 SHA-1 bytes form the key seed.
        byte[] hashTruncated = new byte[16];
        System.arraycopy(hash, 0, hashTruncated, 0, hashTruncated.length);
        bos.write(hashTruncated);
        bos.write(derivationPostfix);
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so keyNo 1 completes the
        // counter as 00 00 00 01.
        bos.write(keyNo);
        hash = md.digest(bos.toByteArray());
        // The buffer is reused: the first 16 bytes of the second hash become the two-key DESede
        // key.
        System.arraycopy(hash, 0, hashTruncated, 0, hashTruncated.length);
        SecretKey docKey = new SecretKeySpec(hashTruncated, "DESede");
        return docKey;
    }

    public static byte[] hexToByte(String input) {
        // Delegates the parsing to the OpenCard HexString helper.
        return HexString.parseHexString(input);
    }

    public static String byteToHex(byte[] input) {
        return HexString.hexify(input);
    }
    
    public static String extractAAAlgFromDG15(byte dg15[]) throws ToolsException {
        TLVTree dg15tlv = new TLVTree(dg15);
        // The code compares the OID value bytes against these arrays: the first maps to "RSA" and
        // the second to "EC".
        byte rsaOID[] = {0x2A, (byte) 0x86, 0x48, (byte) 0x86,
        (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01};
        byte ecOID[] = {0x2A, (byte) 0x86, 0x48, (byte) 0xCE,
        (byte) 0x3D, 0x02, 0x01};
        Vector<TLVTree> childTLV = dg15tlv.getChildren();
        // The search goes SEQUENCE, then a nested SEQUENCE, then an OID. The first OID found at
        // that depth decides the result, and an unknown OID throws at once rather than letting the
        // search continue.
        for(TLVTree child: childTLV){
                    if(child.getTag() == 0x30){
                            Vector<TLVTree> childchildTLV = child.getChildren();
                            for(TLVTree childchild: childchildTLV){
                                            if(childchild.getTag() == 0x30){
                                                Vector<TLVTree> childchildchildTLV = childchild.getChildren();
                                                for(TLVTree childchildchild: childchildchildTLV){
                                                                if(childchildchild.getTag() == 0x06){
                                                                    byte[] algoid = childchildchild.getValue();
                                                                if(Arrays.equals(algoid,rsaOID)){
                                                                                        return "RSA";
                                                                   } else if (Arrays.equals(algoid,ecOID)){
                                                                           return "EC";
                                                                   } else {
                                                                        throw new ToolsException("Unknown Algorithm OID: "+ DatatypeConverter.printHexBinary(algoid));
                                                                    }
                                                                }
                                                        }
                                        }
                            }
                    }
            }
            // Reached only when no OID exists at the searched depth.
            throw new ToolsException("Could not find AA Algorithm");
    }
    
    public static byte[] getPlainSignatureAA_RSA(byte[] aaPubkeyByte, byte[] encSig ){
    			byte[] plain = null;
    			Cipher cipher = null;
    			try {
    				// NoPadding performs raw RSA, so the whole block s^e mod n is returned with no
    				// padding removed.
    				cipher = Cipher.getInstance("RSA/ECB/NoPadding",new BouncyCastleProvider());
    				TLVTree tlvt = new TLVTree(aaPubkeyByte);
    				BigInteger modulus=null,exponent=null;
    				// The first child is read as the modulus and the second as the exponent.
    				// BigInteger(byte[]) is signed, so a value whose first byte has its top bit
    				// set becomes negative unless a 0x00 byte precedes it.
    				modulus = new BigInteger(tlvt.getChildren() .get(0).getValue());
    				exponent = new BigInteger(tlvt.getChildren() .get(1).getValue());
    				
    	                        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
    	                        KeyFactory fact = KeyFactory.getInstance("RSA");
    	                        PublicKey aaPubKey;

    	                        aaPubKey = fact.generatePublic(keySpec);
    	                        cipher.init(Cipher.DECRYPT_MODE, aaPubKey);
    	                        plain = cipher.doFinal(encSig);
    	                        return plain;
    			} catch (Exception e) {
    					e.printStackTrace();
                            }
                            return plain;
    }


    /**
     * Checks a recovered block laid out as header byte, M1, a 20-byte SHA-1 hash, then trailer
     * 0xBC, so 22 bytes are fixed overhead. It returns true only when SHA-1(M1 || challengem2)
     * matches the embedded hash.
     */
    public static boolean verifyAASignatureRSA(byte[] plain, byte[] challengem2) throws IOException, NoSuchAlgorithmException{			
                //gibt true wenn die Signatur im Plain mit challengem2 richtig ist, ansonsten false
                //The plain Signature must hold header, H and trailer (ISO 9796-2: header 01xxxxxx, trailer 0xBC)
                if (plain == null || plain.length < 22) {
                        return false;
                }
                if ((plain[0] & 0xC0) != 0x40 || plain[plain.length - 1] != (byte) 0xBC) {
                        return false;
                }
                //Recover the Message Part from the plain Signature --> marked as M1
                int m1Length = plain.length - 22;
                // For example, a 128-byte block gives m1Length 106: M1 is bytes 1 to 106, the hash
                // is bytes 107 to 126, and byte 127 is 0xBC.
                byte[] m1 = new byte[m1Length];
                System.arraycopy(plain, 1, m1, 0, m1Length);

                //Extract the H from the plain signature. The H is the 160 bits before the last byte of the plain Signature
                byte[] h = new byte[20];
                System.arraycopy(plain, m1Length + 1, h, 0, 20);
                
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(m1);
                // The order matters: the recovered M1 comes first and the challenge second,
                // exactly as they were hashed into H.
                bos.write(challengem2);
                byte[] href = MessageDigest.getInstance("SHA1", new BouncyCastleProvider()).digest((bos.toByteArray())); 
                // MessageDigest.isEqual compares the two arrays byte for byte, and a length
                // mismatch yields false.
                if(MessageDigest.isEqual(href,h)){
                        return true;
                } else {
                        return false;
                }
        }
    
    /* Convert Uncompressed Public Key to ECPublicKey
       Takes the Uncompressed Public Key in form of 04 Part1 Part2 */
    public static ECPublicKey ConvertToECPubKey(byte[] pubKey, ECParameterSpec paramSpec) throws NoSuchAlgorithmException, InvalidKeySpecException{
            // The 0x04 prefix is skipped only when the length is odd and the first byte is 0x04;
            // otherwise the array is read as X then Y from index 0.
            int offset = 0;
            if (pubKey.length % 2 == 1 && pubKey[0] == 0x04){
                offset = 1;
            }
            // Each coordinate size is the curve order's bit length rounded up to bytes. For a
            // 256-bit order this gives 32, so a 65-byte input yields X = bytes 1 to 32 and Y =
            // bytes 33 to 64.
            int keySizeByte = (paramSpec.getOrder().bitLength() +7) / 8;
            byte bX[] = new byte[keySizeByte];
            byte bY[] = new byte[keySizeByte];

            try {
                System.arraycopy(pubKey, offset, bX, 0, keySizeByte);
                System.arraycopy(pubKey, keySizeByte + offset, bY, 0, keySizeByte);
            } catch ( ArrayIndexOutOfBoundsException e ){
                e.printStackTrace();
                // If the input is too short for that size, the code falls back to half the array
                // length for each coordinate.
                keySizeByte = pubKey.length / 2;
                bX = new byte[keySizeByte];
                bY = new byte[keySizeByte];
                System.arraycopy(pubKey, offset, bX, 0, keySizeByte);
                System.arraycopy(pubKey, keySizeByte + offset, bY, 0, keySizeByte);    
            }

            // Signum 1 reads the coordinates as unsigned, so a leading byte of 0x80 or above does
            // not make them negative.
            BigInteger x = new BigInteger(1, bX);
            BigInteger y = new BigInteger(1, bY);

            ECPoint w = new ECPoint(x, y);
            ECPublicKeySpec newKeySpec = new ECPublicKeySpec(w, paramSpec);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
            ECPublicKey resultPubKey = (ECPublicKey)keyFactory.generatePublic(newKeySpec);

            return resultPubKey;
        }
    
    public static ECPrivateKey ConvertToECPrivKey(byte[] privKey, ECParameterSpec paramSpec) throws NoSuchAlgorithmException, InvalidKeySpecException{
            int offset = 0;
            if (privKey.length % 2 == 1 && privKey[0] == 0x04){
                offset = 1;
            }
            int keySizeByte = (paramSpec.getOrder().bitLength() + 7) / 8;
            byte bS[] = new byte[keySizeByte];

            try {
                System.arraycopy(privKey, offset, bS, 0, keySizeByte);
            } catch ( ArrayIndexOutOfBoundsException e ){
                // A scalar shorter than the key size (leading zeros left out) is taken whole.
                bS = Arrays.copyOfRange(privKey, offset, privKey.length);
            }

            // The private scalar is one number, read as an unsigned big-endian integer from the
            // bytes after the optional 0x04 prefix.
            BigInteger s = new BigInteger(1, bS);

            ECPrivateKeySpec newprivkeyspec = new ECPrivateKeySpec(s, paramSpec);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
            ECPrivateKey resultPrivKey = (ECPrivateKey )keyFactory.generatePrivate(newprivkeyspec);

            return resultPrivKey;
        }
    
    /* Returns the Pubkey encoded in a Byte-Array in Uncompressed format i.e, 04X1X2
            Takes from the given Public Key the X and Y Coordinates. 
            Makes sure that X and Y are exactly key-Length.
            e.g. for a 256 Bit Key it makes sure that X and Y are 32 Byte long each */
    public static byte[] GetUncompressedKey(ECPublicKey pubkey) throws IOException {
               try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                     // toByteArray returns minimal two's complement, which can be one byte longer
                     // than the key (a 0x00 sign byte) or shorter (leading zeros dropped).
                     byte[] xVal = pubkey.getW().getAffineX().toByteArray();
                     byte[] yVal = pubkey.getW().getAffineY().toByteArray();

                     int keyLength = (pubkey.getParams().getOrder().bitLength() + 7) / 8;

                    // For a 256-bit key, a coordinate whose top bit is set arrives as 33 bytes,
                    // and the leading sign byte is removed.
                    if( xVal.length == keyLength + 1){
                             byte[] xValTmp = new byte[keyLength];
                             System.arraycopy(xVal, 1, xValTmp, 0, xValTmp.length);
                             xVal = xValTmp;
                    }
                    if( yVal.length == keyLength + 1){
                             byte[] yValTmp = new byte[yVal.length-1];
                             System.arraycopy(yVal, 1, yValTmp, 0, yValTmp.length);
                             yVal = yValTmp;
                    }

                    // A coordinate with leading zero bytes, such as 31 bytes for a 256-bit key, is
                    // left-padded back to 32.
                    if( xVal.length < keyLength ){
                            bos.reset();
                            int difference= keyLength-xVal.length;
                            for( int i = 0; i< difference ; i++) bos.write(0x00);
                            bos.write(xVal);
                            xVal = bos.toByteArray();
                    }

                    if( yVal.length < keyLength ){
                            bos.reset();
                            int difference = keyLength-yVal.length;
                            for( int i = 0; i< difference ; i++) bos.write(0x00);
                            bos.write(yVal);
                            yVal = bos.toByteArray();
                    }

                    bos.reset();
                    // The result is always 1 + 2 × keyLength bytes, for example 65 bytes for a
                    // 256-bit key.
                    bos.write(0x4);
                    bos.write(xVal);
                    bos.write(yVal);

                    return bos.toByteArray();
                }
    }

    /* Returns only the X Coordinate of the given Public Key as a Byte-Array.
       Makes sure that X is exactly key-Length.
       e.g. for a 256 Bit Key it makes sure that X is 32 Byte long */
    public static byte[] GetCompressedKey(ECPublicKey pubkey) throws IOException {
         // Returns only the fixed-length X coordinate, with no prefix byte; the trimming and
         // padding follow the same rules as GetUncompressedKey.
         try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] xVal = pubkey.getW().getAffineX().toByteArray();

            int keyLength = (pubkey.getParams().getOrder().bitLength() + 7) / 8;

            if( xVal.length == keyLength + 1){
               byte[] xValTmp = new byte[keyLength];
               System.arraycopy(xVal, 1, xValTmp, 0, xValTmp.length);
               xVal = xValTmp;
           }

           if( xVal.length < keyLength ){
               bos.reset();
               int difference= keyLength-xVal.length;
               for( int i = 0; i< difference ; i++) bos.write(0x00);
               bos.write(xVal);
               xVal = bos.toByteArray();
           }

           return xVal;
         }
    }

    /* Returns the last four bytes of 'c', left-padded with zeros if 'c' is shorter */
    public static byte[] Get32Bit_BigEndian(byte c[]) {
                    // Right-aligns the input in four bytes. For example, {01, 02} gives 00 00 01
                    // 02, and {01, 02, 03, 04, 05} keeps only 02 03 04 05.
                    byte result[] = new byte[4];

                    for (int i = 0; i < 4; i++){
                        if (c.length + i >= 4) result[i] = c[c.length + i - 4];
                        else result[i] = 0x00;
                    }

                    return result;
            }

    public static byte[] Get32Bit_BigEndian(byte c) {
                    byte result[] = new byte[1];
                    result[0] = c;

                    // A single byte c always becomes 00 00 00 c.
                    return Get32Bit_BigEndian(result);
            }
}
