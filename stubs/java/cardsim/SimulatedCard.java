/*
 * Stand-in for a signature card (a device is not rebuilt): it answers the APDUs of the project's
 * card services from its card file and its session state, with no fixed answers. Its cryptography
 * follows the standards (BSI TR-03110 PACE, ICAO 9303 secure messaging, IAS-ECC device
 * authentication) with BouncyCastle primitives, apart from the project's own classes.
 *
 * The card file is a properties file: type (v1, v2, egov), pin, puk, can, serial (v1, hex),
 * activated, file.XXXX (egov data groups, hex), chipkey (hex: the chip's static private key, which
 * makes PACE run with Chip Authentication Mapping and EF.CardSecurity hold the public key, signed
 * by a document signer made for each card start). Retry counters (tries.NAME), new secret values
 * (value.NAME), activated files (active) and updated data groups are written back to it.
 */
package cardsim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;

final class SimulatedCard {
	private static final String PKI_APP = "F0496173456363526F6F74";
	private static final String GENERIC_ADF = "E828BD080FD25047656E65726963";
	private static final String SSCD_APP = "E828BD080FD2504543432D654944";
	private static final String CV_APP = "D276000098535343447631";
	private static final String CV_SELECTOR = "D276000098414C475631";
	private static final String PKI_DF = "A000000063504B43532D3135";
	private static final String SIG_DF = "A00000006353534344";
	private static final String EGOV_APP = "4D4F4E54454E4547524F";
	private static final String PKI_DF_FID = "5015";
	private static final String SIG_DF_FID = "0DF5";
	private static final String DS_DF_FID = "DF01";
	private static final String TOKEN_INFO_FID = "5032";
	private static final String SERIAL_FID = "D003";
	private static final String CARD_ACCESS_FID = "011C";

	/** id-PACE-ECDH-GM-AES-CBC-CMAC-128 (0.4.0.127.0.7.2.2.4.2.2), DER content bytes. */
	private static final byte[] PACE_OID = Hex.decode("04007F00070202040202");
	/** id-PACE-ECDH-CAM-AES-CBC-CMAC-128 (0.4.0.127.0.7.2.2.4.6.2), DER content bytes. */
	private static final byte[] PACE_CAM_OID = Hex.decode("04007F00070202040602");
	private static final String CARD_SECURITY_FID = "011D";
	private static final int PACE_PARAMETER_ID = 13;
	private static final int PACE_CAN_REFERENCE = 2;
	/** EF.CardAccess: SET { SEQUENCE { OID of the PACE protocol, version 2, brainpoolP256r1 } }. */
	private static byte[] cardAccess(byte[] oid) {
		return concat(Hex.decode("3114301206" + "0A"), oid, Hex.decode("020102" + "02010D"));
	}
	private static final int TRIES = 3;

	private final Path file;
	private final Properties card = new Properties();
	private final String type;
	private final SecureRandom random = new SecureRandom();
	private final X9ECParameters brainpool = ECNamedCurveTable.getByName("brainpoolP256r1");

	private String application = "";
	private String selectedFile;
	private final Set<String> verified = new HashSet<>();
	private SecureMessaging session;
	private byte[] challenge;
	private int paceStep;
	private byte[] paceNonce;
	private BigInteger paceKey;
	private ECPoint mappedGenerator;
	private ECPoint terminalKey;
	private ECPoint cardKey;
	/** The chip's static private key (chipkey), or null on a card without Chip Authentication Mapping. */
	private final BigInteger chipKey;
	private BigInteger mappingKey;
	private byte[] cardSecurity;

	SimulatedCard(Path file) throws IOException {
		this.file = file;
		try (InputStream in = Files.newInputStream(file)) {
			card.load(in);
		}
		type = card.getProperty("type", "v2").trim();
		String key = card.getProperty("chipkey");
		chipKey = key == null ? null : new BigInteger(key.trim(), 16);
	}

	private byte[] paceOid() {
		return chipKey == null ? PACE_OID : PACE_CAM_OID;
	}

	/** Reset: secure messaging and every verified status end. */
	synchronized void reset() {
		session = null;
		verified.clear();
		application = "";
		selectedFile = null;
		paceStep = 0;
		challenge = null;
	}

	/** Answers one command APDU with data and status word. */
	synchronized byte[] transmit(byte[] apdu) throws IOException {
		Command command = Command.parse(apdu);
		if (command == null) {
			return status(0x6700);
		}
		// Only CLA with both bits 0x0C set counts as secure messaging here. ISO 7816-4 also
		// defines 0x08 (secure messaging without header authentication) and 0x04 (proprietary),
		// which this card handles as plain commands.
		if ((command.cla & 0x0C) != 0x0C) {
			return process(command, false);
		}
		SecureMessaging current = session;
		Command plain = current == null ? null : current.unwrap(command, apdu);
		if (plain == null) {
			session = null;
			return status(0x6988);
		}
		return current.wrap(process(plain, true));
	}

	private byte[] process(Command c, boolean secured) throws IOException {
		switch (c.ins) {
		case 0xA4:
			return select(c);
		case 0xB0:
			return readBinary(c, secured);
		case 0xD6:
			return updateBinary(c, secured);
		case 0x20:
			return verify(c, secured);
		case 0x2C:
			return resetRetryCounter(c, secured);
		case 0x44:
			return activate(c, secured);
		case 0x22:
			return manageSecurityEnvironment(c);
		case 0x84:
			return getChallenge(c);
		case 0xCB:
			return isType("v1") && c.p1 == 0x7F && c.p2 == 0xFF ? concat(serial(), status(0x9000)) : status(0x6A88);
		case 0x82:
			return mutualAuthenticate(c);
		case 0x86:
			return generalAuthenticate(c);
		default:
			return status(0x6D00);
		}
	}

	// ---- files and applications

	private List<String> applications() {
		if (isType("v1")) {
			return Arrays.asList(SSCD_APP, GENERIC_ADF, PKI_APP);
		}
		if (isType("egov")) {
			return Arrays.asList(PKI_APP, EGOV_APP);
		}
		return Arrays.asList(CV_APP, CV_SELECTOR, GENERIC_ADF, PKI_APP, PKI_DF, SIG_DF);
	}

	private List<String> files() {
		List<String> files = new ArrayList<>(Arrays.asList("3F00"));
		if (isType("v1")) {
			files.addAll(Arrays.asList(SERIAL_FID, DS_DF_FID, TOKEN_INFO_FID));
		} else {
			files.add(CARD_ACCESS_FID);
			if (chipKey != null) {
				files.add(CARD_SECURITY_FID);
			}
			files.addAll(isType("v2") ? Arrays.asList(PKI_DF_FID, SIG_DF_FID) : dataGroups());
		}
		return files;
	}

	private List<String> dataGroups() {
		List<String> groups = new ArrayList<>();
		for (String key : card.stringPropertyNames()) {
			if (key.startsWith("file.")) {
				groups.add(key.substring(5).toUpperCase());
			}
		}
		return groups;
	}

	private byte[] content(String fid) {
		if (SERIAL_FID.equals(fid)) {
			return serial();
		}
		if (CARD_ACCESS_FID.equals(fid)) {
			return cardAccess(paceOid());
		}
		String hex = fid == null ? null : card.getProperty("file." + fid);
		if (hex == null && chipKey != null && CARD_SECURITY_FID.equals(fid)) {
			return cardSecurity();
		}
		return hex == null ? null : Hex.decode(hex.trim());
	}

	private byte[] serial() {
		return Hex.decode(card.getProperty("serial", "0000000000000000").trim());
	}

	private byte[] select(Command c) {
		String id = Hex.toHexString(c.data).toUpperCase();
		if (c.p1 == 0x04) {
			if (!applications().contains(id)) {
				return status(0x6A82);
			}
			if ((id.equals(PKI_DF) && !isActive(PKI_DF_FID)) || (id.equals(SIG_DF) && !isActive(SIG_DF_FID))) {
				return status(0x6982);
			}
			application = id;
			selectedFile = null;
			return status(0x9000);
		}
		if (c.p1 > 0x02) {
			return status(0x6A86);
		}
		if (!files().contains(id)) {
			return status(0x6A82);
		}
		if ((id.equals(PKI_DF_FID) || id.equals(SIG_DF_FID)) && !isActive(id)) {
			return status(0x6982);
		}
		selectedFile = id;
		return status((id.equals(DS_DF_FID) || id.equals(TOKEN_INFO_FID)) && !isActive(id) ? 0x6283 : 0x9000);
	}

	private boolean isDataGroup(String fid) {
		return isType("egov") && fid != null && !fid.equals(CARD_ACCESS_FID) && !fid.equals("3F00");
	}

	private byte[] readBinary(Command c, boolean secured) {
		byte[] content = content(selectedFile);
		if (content == null) {
			return status(0x6986);
		}
		if (isDataGroup(selectedFile) && !secured) {
			return status(0x6982);
		}
		// P1 is always taken as the high byte of the offset. In ISO 7816-4 READ BINARY a P1 with
		// bit 8 set names a short EF identifier instead, which this card reads as an offset of
		// 0x8000 or more.
		int offset = (c.p1 << 8) | c.p2;
		if (offset >= content.length) {
			return status(0x6B00);
		}
		// With no Le (le is -1) up to 256 bytes come back, whereas ISO 7816-4 treats an absent Le
		// as no response data expected.
		int length = Math.min(content.length - offset, c.le < 0 ? 256 : c.le);
		return concat(Arrays.copyOfRange(content, offset, offset + length), status(0x9000));
	}

	private byte[] updateBinary(Command c, boolean secured) throws IOException {
		byte[] content = content(selectedFile);
		if (!isDataGroup(selectedFile) || content == null) {
			return status(0x6986);
		}
		if (!secured) {
			return status(0x6982);
		}
		int offset = (c.p1 << 8) | c.p2;
		byte[] updated = Arrays.copyOf(content, Math.max(content.length, offset + c.data.length));
		System.arraycopy(c.data, 0, updated, offset, c.data.length);
		card.setProperty("file." + selectedFile, Hex.toHexString(updated).toUpperCase());
		save();
		return status(0x9000);
	}

	// ---- secrets

	/** The secret a reference names; v1 references depend on the selected application. */
	private String secret(int reference) {
		if (isType("v1")) {
			if (application.equals(PKI_APP)) {
				return reference == 0x81 ? "pin" : reference == 0x82 ? "puk" : null;
			}
			if (application.equals(SSCD_APP)) {
				return reference == 0x83 ? "admin" : reference == 0x82 ? "rad" : null;
			}
			return null;
		}
		if (isType("egov")) {
			return reference == 0x03 ? "pin" : reference == 0x04 ? "puk" : null;
		}
		switch (reference) {
		case 0x19:
			return "transport";
		case 0x11:
			return "sampler";
		case 0x83:
			return "user";
		case 0x92:
			return "signature";
		default:
			return null;
		}
	}

	private String value(String secret) {
		String value = card.getProperty("value." + secret);
		if (value != null) {
			return value;
		}
		switch (secret) {
		case "transport":
		case "sampler":
			return card.getProperty("pin", "") + card.getProperty("puk", "");
		case "admin":
			return card.getProperty("puk");
		case "user":
		case "signature":
			return card.getProperty("pin");
		default:
			return card.getProperty(secret);
		}
	}

	private int tries(String secret) {
		return Integer.parseInt(card.getProperty("tries." + secret, String.valueOf(TRIES)).trim());
	}

	/** Data compared with trailing FF padding dropped. */
	private static byte[] withoutPadding(byte[] data) {
		int end = data.length;
		while (end > 0 && data[end - 1] == (byte) 0xFF) {
			end--;
		}
		return Arrays.copyOf(data, end);
	}

	private byte[] verify(Command c, boolean secured) throws IOException {
		if (!isType("v1") && !secured) {
			return status(0x6982);
		}
		String secret = secret(c.p2);
		if (secret == null || value(secret) == null) {
			return status(0x6A88);
		}
		int tries = tries(secret);
		if (tries == 0) {
			return status(0x6983);
		}
		if (c.data.length == 0) {
			return status(verified.contains(secret) ? 0x9000 : 0x63C0 | tries);
		}
		if (Arrays.equals(withoutPadding(c.data), value(secret).getBytes(StandardCharsets.UTF_8))) {
			verified.add(secret);
			if (tries != TRIES) {
				card.setProperty("tries." + secret, String.valueOf(TRIES));
				save();
			}
			return status(0x9000);
		}
		verified.remove(secret);
		card.setProperty("tries." + secret, String.valueOf(--tries));
		save();
		return status(tries == 0 ? 0x6983 : 0x63C0 | tries);
	}

	/** RESET RETRY COUNTER with the new value only (P1 02). */
	private byte[] resetRetryCounter(Command c, boolean secured) throws IOException {
		if (c.p1 != 0x02) {
			return status(0x6A86);
		}
		String secret = secret(c.p2);
		if (secret == null) {
			return status(0x6A88);
		}
		boolean allowed = isType("v1") ? verified.contains("admin") : secured && verified.contains(secret);
		if (!allowed) {
			return status(0x6982);
		}
		card.setProperty("value." + secret, new String(withoutPadding(c.data), StandardCharsets.UTF_8));
		card.setProperty("tries." + secret, String.valueOf(TRIES));
		save();
		return status(0x9000);
	}

	// ---- life cycle

	private boolean isActive(String fid) {
		return Boolean.parseBoolean(card.getProperty("activated", "false").trim())
				|| Arrays.asList(card.getProperty("active", "").split(",")).contains(fid);
	}

	private byte[] markActive(String fid) throws IOException {
		Set<String> active = new TreeSet<>(Arrays.asList(card.getProperty("active", "").split(",")));
		active.remove("");
		active.add(fid);
		card.setProperty("active", String.join(",", active));
		boolean activated = isType("v1") ? isActive(DS_DF_FID) : isActive(PKI_DF_FID) && isActive(SIG_DF_FID);
		card.setProperty("activated", String.valueOf(activated));
		save();
		return status(0x9000);
	}

	/**
	 * v1: the first ACTIVATE activates EF.TokenInfo (PUK verified), the next the DS DF (admin PIN
	 * verified, in secure messaging). v2: ACTIVATE FILE for the PKI or SIG DF after the transport
	 * or sampler PIN, and the signature key (80 44 00 07) after the signature PIN, in secure
	 * messaging.
	 */
	private byte[] activate(Command c, boolean secured) throws IOException {
		if (isType("v1")) {
			if (!isActive(TOKEN_INFO_FID)) {
				return verified.contains("puk") ? markActive(TOKEN_INFO_FID) : status(0x6982);
			}
			if (!isActive(DS_DF_FID)) {
				return secured && verified.contains("admin") ? markActive(DS_DF_FID) : status(0x6982);
			}
			return status(0x6985);
		}
		if (!isType("v2")) {
			return status(0x6D00);
		}
		if (!secured) {
			return status(0x6982);
		}
		String fid = Hex.toHexString(c.data).toUpperCase();
		if (c.cla == 0x80 && c.p2 == 0x07) {
			return status(verified.contains("signature") ? 0x9000 : 0x6982);
		}
		if (c.p1 != 0x01 || !(fid.equals(PKI_DF_FID) || fid.equals(SIG_DF_FID))) {
			return status(0x6A80);
		}
		return verified.contains("transport") || verified.contains("sampler") ? markActive(fid) : status(0x6982);
	}

	// ---- IAS-ECC device authentication (v1)

	private byte[] manageSecurityEnvironment(Command c) {
		if (c.p1 != 0xC1 || c.p2 != 0xA4) {
			return status(0x6A86);
		}
		// On v1 the data field, where an ISO 7816-4 MSE SET names the algorithm and key
		// references, is not read at all.
		if (isType("v1")) {
			return status(0x9000);
		}
		byte[] oid = null;
		int reference = -1;
		int parameterId = -1;
		for (int i = 0; i + 1 < c.data.length; i += 2 + c.data[i + 1]) {
			byte[] value = Arrays.copyOfRange(c.data, i + 2, Math.min(c.data.length, i + 2 + c.data[i + 1]));
			switch (c.data[i]) {
			case (byte) 0x80:
				oid = value;
				break;
			case (byte) 0x83:
				reference = value.length == 1 ? value[0] : -1;
				break;
			case (byte) 0x84:
				parameterId = value.length == 1 ? value[0] : -1;
				break;
			default:
			}
		}
		if (!Arrays.equals(oid, paceOid()) || parameterId != PACE_PARAMETER_ID) {
			return status(0x6A80);
		}
		// Only the CAN, reference 2, is accepted as PACE password. TR-03110 also defines MRZ (1),
		// PIN (3) and PUK (4).
		if (reference != PACE_CAN_REFERENCE) {
			return status(0x6A88);
		}
		paceStep = 1;
		return status(0x9000);
	}

	private byte[] getChallenge(Command c) {
		if (!isType("v1")) {
			return status(0x6D00);
		}
		// Always returns 8 bytes whatever Le asks for, whereas ISO 7816-4 GET CHALLENGE returns as
		// many bytes as Le requests.
		challenge = new byte[8];
		random.nextBytes(challenge);
		return concat(challenge, status(0x9000));
	}

	/**
	 * Checks E(RND.IFD || SN.IFD || RND.ICC || SN.ICC || K.IFD) || MAC under the zero keys and
	 * answers E(RND.ICC || SN.ICC || RND.IFD || SN.IFD || K.ICC) || MAC; then 3DES secure messaging
	 * runs with keys from K.ICC xor K.IFD.
	 */
	private byte[] mutualAuthenticate(Command c) {
		if (!isType("v1") || challenge == null || c.data.length != 72) {
			return status(0x6985);
		}
		byte[] zeroKey = new byte[16];
		byte[] cryptogram = Arrays.copyOf(c.data, 64);
		if (!Arrays.equals(mac(false, zeroKey, cryptogram), Arrays.copyOfRange(c.data, 64, 72))) {
			return status(0x6300);
		}
		byte[] plain = cbc(false, false, zeroKey, new byte[8], cryptogram);
		byte[] rndIfd = Arrays.copyOfRange(plain, 0, 8);
		byte[] snIfd = Arrays.copyOfRange(plain, 8, 16);
		if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 24), challenge)
				|| !Arrays.equals(Arrays.copyOfRange(plain, 24, 32), serial())) {
			return status(0x6300);
		}
		byte[] kIcc = new byte[32];
		random.nextBytes(kIcc);
		byte[] answer = cbc(false, true, zeroKey, new byte[8], concat(challenge, serial(), rndIfd, snIfd, kIcc));
		byte[] seed = new byte[32];
		for (int i = 0; i < 32; i++) {
			seed[i] = (byte) (kIcc[i] ^ plain[32 + i]);
		}
		session = new SecureMessaging(false, sha(seed, 1, 16, "SHA-1"), sha(seed, 2, 16, "SHA-1"),
				concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8)));
		challenge = null;
		return concat(answer, mac(false, zeroKey, answer), status(0x9000));
	}

	// ---- PACE (v2, egov)

	private byte[] generalAuthenticate(Command c) {
		if (paceStep == 0 || c.data.length < 2 || c.data[0] != 0x7C) {
			return status(0x6985);
		}
		byte[] object = Arrays.copyOfRange(c.data, 2, c.data.length);
		int tag = object.length == 0 ? 0 : object[0] & 0xFF;
		try {
			// The CLA chaining bit 0x10, which TR-03110 sets on every PACE GENERAL AUTHENTICATE
			// except the last, is not checked at any step.
			if (paceStep == 1 && tag == 0) {
				paceNonce = new byte[16];
				random.nextBytes(paceNonce);
				byte[] password = sha(card.getProperty("can", "").trim().getBytes(StandardCharsets.UTF_8), 3, 16, "SHA-1");
				return authenticationData(0x80, cbc(true, true, password, new byte[16], paceNonce));
			}
			if (paceStep == 2 && tag == 0x81) {
				ECPoint terminalMapping = point(object);
				mappingKey = randomScalar();
				ECPoint shared = terminalMapping.multiply(mappingKey).normalize();
				mappedGenerator = brainpool.getG().multiply(new BigInteger(1, paceNonce)).add(shared).normalize();
				return authenticationData(0x82, brainpool.getG().multiply(mappingKey).normalize().getEncoded(false));
			}
			if (paceStep == 3 && tag == 0x83) {
				terminalKey = point(object);
				paceKey = randomScalar();
				cardKey = mappedGenerator.multiply(paceKey).normalize();
				return authenticationData(0x84, cardKey.getEncoded(false));
			}
			if (paceStep == 4 && tag == 0x85) {
				byte[] secret = terminalKey.multiply(paceKey).normalize().getAffineXCoord().getEncoded();
				byte[] kEnc = sha(secret, 1, 16, "SHA-1");
				byte[] kMac = sha(secret, 2, 16, "SHA-1");
				paceStep = 0;
				if (!Arrays.equals(Arrays.copyOfRange(object, 2, object.length), token(kMac, cardKey))) {
					return status(0x6300);
				}
				session = new SecureMessaging(true, kEnc, kMac, new byte[16]);
				byte[] token = concat(new byte[] { (byte) 0x86, 8 }, token(kMac, terminalKey));
				if (chipKey == null) {
					return concat(new byte[] { 0x7C, (byte) token.length }, token, status(0x9000));
				}
				// CAM: CA = SK_IC^-1 * SK_Map mod n, sent under 8A encrypted with kEnc, IV = E(kEnc, -1).
				byte[] minusOne = new byte[16];
				Arrays.fill(minusOne, (byte) 0xFF);
				byte[] ca = chipKey.modInverse(brainpool.getN()).multiply(mappingKey).mod(brainpool.getN()).toByteArray();
				byte[] encrypted = cbc(true, true, kEnc, cbc(true, true, kEnc, new byte[16], minusOne), pad(ca, 16));
				byte[] objects = concat(token, new byte[] { (byte) 0x8A, (byte) encrypted.length }, encrypted);
				return concat(new byte[] { 0x7C, (byte) objects.length }, objects, status(0x9000));
			}
		} catch (IllegalArgumentException e) {
			paceStep = 0;
			return status(0x6A80);
		}
		paceStep = 0;
		return status(0x6985);
	}

	private byte[] authenticationData(int tag, byte[] value) {
		paceStep++;
		byte[] object = concat(new byte[] { (byte) tag, (byte) value.length }, value);
		return concat(new byte[] { 0x7C, (byte) object.length }, object, status(0x9000));
	}

	private ECPoint point(byte[] object) {
		return brainpool.getCurve().decodePoint(Arrays.copyOfRange(object, 2, object.length));
	}

	private BigInteger randomScalar() {
		BigInteger k;
		do {
			k = new BigInteger(brainpool.getN().bitLength(), random);
		} while (k.signum() == 0 || k.compareTo(brainpool.getN()) >= 0);
		return k;
	}

	/** Authentication token: CMAC over 7F49 { 06 OID, 86 public point }, 8 bytes. */
	private byte[] token(byte[] kMac, ECPoint key) {
		byte[] point = key.getEncoded(false);
		byte[] body = concat(new byte[] { 0x06, (byte) paceOid().length }, paceOid(),
				new byte[] { (byte) 0x86, (byte) point.length }, point);
		byte[] data = concat(new byte[] { 0x7F, 0x49, (byte) body.length }, body);
		Mac cmac = new CMac(new AESEngine());
		cmac.init(new KeyParameter(kMac));
		cmac.update(data, 0, data.length);
		byte[] out = new byte[cmac.getMacSize()];
		cmac.doFinal(out, 0);
		return Arrays.copyOf(out, 8);
	}

	/**
	 * EF.CardSecurity: CMS SignedData over SecurityInfos { id-PK-ECDH, the chip's public key },
	 * signed by a document signer key and certificate made once per card start.
	 */
	private byte[] cardSecurity() {
		if (cardSecurity == null) {
			try {
				SubjectPublicKeyInfo publicKey = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
						X9ObjectIdentifiers.id_ecPublicKey, TeleTrusTObjectIdentifiers.brainpoolP256r1),
						brainpool.getG().multiply(chipKey).normalize().getEncoded(false));
				byte[] securityInfos = new DERSet(new DERSequence(new ASN1Encodable[] {
						new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.1.2"), publicKey })).getEncoded();
				KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
				generator.initialize(new ECGenParameterSpec("brainpoolP256r1"));
				KeyPair signer = generator.generateKeyPair();
				ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withECDSA")
						.setProvider(new BouncyCastleProvider()).build(signer.getPrivate());
				X500Name name = new X500Name("CN=Simulated Document Signer");
				X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
						new Date(), new Date(System.currentTimeMillis() + 86400000L), name, signer.getPublic())
						.build(contentSigner);
				CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
				cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
						.setProvider(new BouncyCastleProvider()).build()).build(contentSigner, certificate));
				cms.addCertificate(certificate);
				cardSecurity = cms.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier("0.4.0.127.0.7.3.2.1"),
						securityInfos), true).getEncoded(ASN1Encoding.DER);
			} catch (IOException | GeneralSecurityException | OperatorCreationException | CMSException e) {
				throw new IllegalStateException(e);
			}
		}
		return cardSecurity;
	}

	// ---- crypto helpers

	/** Key derivation of TR-03110 and IAS-ECC: hash(secret || 32-bit counter), cut to length. */
	private static byte[] sha(byte[] secret, int counter, int length, String hash) {
		try {
			MessageDigest digest = MessageDigest.getInstance(hash);
			digest.update(secret);
			digest.update(new byte[] { 0, 0, 0, (byte) counter });
			return Arrays.copyOf(digest.digest(), length);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static BlockCipher engine(boolean aes) {
		return aes ? new AESEngine() : new DESedeEngine();
	}

	private static byte[] cbc(boolean aes, boolean encrypt, byte[] key, byte[] iv, byte[] data) {
		CBCBlockCipher cipher = new CBCBlockCipher(engine(aes));
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += cipher.getBlockSize()) {
			cipher.processBlock(data, i, out, i);
		}
		return out;
	}

	/** ISO/IEC 9797-1 padding method 2. */
	private static byte[] pad(byte[] data, int block) {
		byte[] padded = Arrays.copyOf(data, (data.length / block + 1) * block);
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	/** AES CMAC or the 3DES retail MAC over the padded data, 8 bytes. */
	private static byte[] mac(boolean aes, byte[] key, byte[] data) {
		Mac mac = aes ? new CMac(new AESEngine()) : new ISO9797Alg3Mac(new DESEngine());
		byte[] padded = pad(data, aes ? 16 : 8);
		mac.init(new KeyParameter(key));
		mac.update(padded, 0, padded.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return Arrays.copyOf(out, 8);
	}

	static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part.length;
		}
		byte[] all = new byte[length];
		int offset = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, all, offset, part.length);
			offset += part.length;
		}
		return all;
	}

	private static byte[] status(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private boolean isType(String name) {
		return type.equals(name);
	}

	private void save() throws IOException {
		try (OutputStream out = Files.newOutputStream(file)) {
			card.store(out, "simulated card");
		}
	}

	/** A command APDU in ISO 7816-4 short or extended form. */
	private static final class Command {
		final int cla;
		final int ins;
		final int p1;
		final int p2;
		final byte[] data;
		/** Expected response length; -1 when none is given. */
		final int le;

		Command(int cla, int ins, int p1, int p2, byte[] data, int le) {
			this.cla = cla;
			this.ins = ins;
			this.p1 = p1;
			this.p2 = p2;
			this.data = data;
			this.le = le;
		}

		static Command parse(byte[] a) {
			if (a.length < 4) {
				return null;
			}
			int n = a.length;
			int lc = 0;
			int dataOffset = 5;
			int le = -1;
			boolean extended = n >= 7 && a[4] == 0;
			if (n == 5) {
				le = length(a[4] & 0xFF, 256);
			} else if (n == 7 && extended) {
				le = length(((a[5] & 0xFF) << 8) | (a[6] & 0xFF), 65536);
			} else if (n > 5 && !extended) {
				lc = a[4] & 0xFF;
				if (n == 6 + lc) {
					le = length(a[n - 1] & 0xFF, 256);
				} else if (n != 5 + lc) {
					return null;
				}
			} else if (n > 7) {
				lc = ((a[5] & 0xFF) << 8) | (a[6] & 0xFF);
				dataOffset = 7;
				if (n == 9 + lc) {
					le = length(((a[n - 2] & 0xFF) << 8) | (a[n - 1] & 0xFF), 65536);
				} else if (n != 7 + lc) {
					return null;
				}
			}
			return new Command(a[0] & 0xFF, a[1] & 0xFF, a[2] & 0xFF, a[3] & 0xFF,
					Arrays.copyOfRange(a, Math.min(dataOffset, n), Math.min(dataOffset + lc, n)), le);
		}

		private static int length(int value, int zero) {
			return value == 0 ? zero : value;
		}
	}

	/** The card's side of ICAO 9303 secure messaging. */
	private static final class SecureMessaging {
		private final boolean aes;
		private final byte[] kEnc;
		private final byte[] kMac;
		private final byte[] ssc;

		SecureMessaging(boolean aes, byte[] kEnc, byte[] kMac, byte[] ssc) {
			this.aes = aes;
			this.kEnc = kEnc;
			this.kMac = kMac;
			this.ssc = ssc;
		}

		private void increment() {
			for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--) {
			}
		}

		private byte[] iv() {
			return aes ? cbc(true, true, kEnc, new byte[16], ssc) : new byte[8];
		}

		private int block() {
			return aes ? 16 : 8;
		}

		/** The plain command, or null when the data objects or the MAC are wrong. */
		Command unwrap(Command wrapped, byte[] apdu) {
			increment();
			byte[] cryptogram = null;
			byte[] do97 = new byte[0];
			byte[] checksum = null;
			byte[] macInput = pad(Arrays.copyOf(apdu, 4), block());
			byte[] d = wrapped.data;
			int i = 0;
			while (i + 1 < d.length) {
				int tag = d[i] & 0xFF;
				int length = d[i + 1] & 0xFF;
				int header = 2;
				if (length == 0x81 || length == 0x82) {
					header = length == 0x81 ? 3 : 4;
					length = new BigInteger(1, Arrays.copyOfRange(d, i + 2, i + header)).intValue();
				}
				if (i + header + length > d.length) {
					return null;
				}
				byte[] object = Arrays.copyOfRange(d, i, i + header + length);
				byte[] value = Arrays.copyOfRange(object, header, object.length);
				if (tag == 0x8E) {
					checksum = value;
				} else {
					macInput = concat(macInput, object);
					if (tag == 0x87) {
						cryptogram = Arrays.copyOfRange(value, 1, value.length);
					} else if (tag == 0x85) {
						cryptogram = value;
					} else if (tag == 0x97) {
						do97 = value;
					}
				}
				i += header + length;
			}
			if (checksum == null || !Arrays.equals(checksum, mac(aes, kMac, concat(ssc, macInput)))) {
				return null;
			}
			byte[] data = new byte[0];
			if (cryptogram != null) {
				byte[] plain = cbc(aes, false, kEnc, iv(), cryptogram);
				// Trailing zero bytes are cut and then one more byte is dropped, taken to be the
				// 80 of ISO 9797-1 padding method 2 without checking that it is 80.
				int end = plain.length - 1;
				while (end > 0 && plain[end] == 0) {
					end--;
				}
				data = Arrays.copyOf(plain, end);
			}
			int le = do97.length == 0 ? -1 : new BigInteger(1, do97).intValue();
			if (le == 0) {
				le = do97.length == 1 ? 256 : 65536;
			}
			return new Command(wrapped.cla & ~0x0C, wrapped.ins, wrapped.p1, wrapped.p2, data, le);
		}

		/** DO87 (when there is data), DO99 and DO8E, then the status word. */
		byte[] wrap(byte[] response) {
			increment();
			byte[] data = Arrays.copyOf(response, response.length - 2);
			byte[] sw = Arrays.copyOfRange(response, response.length - 2, response.length);
			byte[] do87 = new byte[0];
			if (data.length > 0) {
				byte[] value = concat(new byte[] { 0x01 }, cbc(aes, true, kEnc, iv(), pad(data, block())));
				do87 = concat(new byte[] { (byte) 0x87 }, berLength(value.length), value);
			}
			byte[] do99 = concat(new byte[] { (byte) 0x99, 0x02 }, sw);
			byte[] checksum = mac(aes, kMac, concat(ssc, do87, do99));
			return concat(do87, do99, new byte[] { (byte) 0x8E, 0x08 }, checksum, sw);
		}

		private static byte[] berLength(int length) {
			if (length < 0x80) {
				return new byte[] { (byte) length };
			}
			return length < 0x100 ? new byte[] { (byte) 0x81, (byte) length }
					: new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length };
		}
	}
}
