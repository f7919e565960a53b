/*
 * Drives a smart-card signature applet over an OpenCard channel: it selects the applet and its
 * dedicated files, verifies or resets PINs, activates the signature and PKI files, and runs PACE
 * to open a secure channel. Most public operations follow the same pattern: allocate the channel,
 * select the applet with establishAppletConnection, call a private helper that builds and sends
 * one or more APDUs through MWUtil.sendCommandAPDU, then release the channel in a finally block.
 * PACE runs in a fixed order: read EF.CardAccess for the algorithm OID and curve, derive the key,
 * run MSE:Set AT and the chained General Authenticate steps, then open MBSecureChannel and check
 * the card's token. The only instance state shared across calls is the extended-length flag, which
 * readSelectedDG and readBinary consult.
 */
package de.zaltevik.customers.mne.mw.activation.sscd2.impl;

import de.cardcontact.opencard.service.CardServiceUnexpectedStatusWordException;
import de.cardcontact.opencard.service.isocard.IsoCardSelector;
import de.cardcontact.tlv.HexString;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;
import de.zaltevik.customers.mne.mw.activation.protocol.container.PACEInfo;
import de.zaltevik.customers.mne.mw.activation.protocol.util.PaceUtil;
import de.zaltevik.customers.mne.mw.activation.sscd.ifc.ConstantsSscd;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.DataGroup;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVCardServiceInterface;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVException;
import de.zaltevik.customers.mne.mw.activation.util.ISOCommandAPDU;
import de.zaltevik.customers.mne.mw.activation.util.MWUtil;
import de.zaltevik.customers.mne.mw.activation.util.OIDTable;
import de.zaltevik.customers.mne.mw.activation.util.SelectedApplet;
import de.zaltevik.customers.mne.mw.activation.util.securechannel.MBSecureChannel;
import de.zaltevik.customers.mne.mw.activation.util.securechannel.SecureChannelProtocol;
import de.zaltevik.customers.mne.mw.activation.util.tlv.TLVUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import opencard.core.service.CHVDialog;
import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.iso.fs.CardFilePath;
import opencard.opt.service.CardServiceObjectNotAvailableException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.util.Arrays;

/**
 * Implements the card-service interface on top of the OpenCard CardService base class, which
 * provides allocateCardChannel, getCardChannel, releaseCardChannel and getCHVDialog. Every public
 * entry point except release, isCvVersion and isPaceRequired allocates the channel itself, so
 * callers must not hold it already.
 */
public class SscdCVCardService extends CardService implements SscdCVCardServiceInterface {

	private static final int MAX_WRITE_BUF_LEN = 200;

	private byte[] pin = new byte[] { 1, 2, 3, 4 };

	byte[] adminPinValue = { '9', '9', '9', '9', '9', '9' };

	/**
	 * Set through useExtendedLengthAPDUs; when true, readSelectedDG sends a three-byte extended
	 * Le, and readBinary adds a hint to its I/O error message.
	 */
	private boolean useExtendedLengthAPDUs = false;

	Logger log = Logger.getLogger(SscdCVCardService.class.getSimpleName());

	/**
	 * Default constructor for the card service. Registers the Bouncy Castle
	 * provider and selects the applet.
	 */
	public SscdCVCardService() {
		BouncyCastleProvider bcprovider = new BouncyCastleProvider();
		// Security.addProvider does nothing if a provider with the same name is already installed,
		// so building several services does not stack duplicate providers.
		Security.addProvider(bcprovider);
		establishAppletConnection();
	}

	@Override
	public void useExtendedLengthAPDUs(boolean enabled) {
		useExtendedLengthAPDUs = enabled;
	}

	/**
	 * Selects the applet on the current card channel.
	 *
	 * @return the card channel used for the selection
	 */
	private CardChannel establishAppletConnection() {
		// The returned channel may be null or unselected, because each card-layer exception is
		// only printed. Callers pass the result straight on to APDU helpers.
		log.log(Level.FINEST, "establishAppletConnection ...");

		CardChannel cc = null;
		try {
			CardFilePath path = new CardFilePath("#D276000098535343447631");

			cc = getCardChannel();

			IsoCardSelector cardSelector = null;

			if (cc != null) {
				// The channel state is reused as the ISO selector if one was stored earlier;
				// otherwise a new selector is built for the fixed path below.
				cardSelector = (IsoCardSelector) cc.getState();
			}

			if (cardSelector == null) {
				cardSelector = new IsoCardSelector(path);
			}

			cc = getCardChannel();

			cardSelector.selectFile(cc, null, path);

			return cc;

		} catch (InvalidCardChannelException e) {
			e.printStackTrace();
		} catch (CardServiceObjectNotAvailableException e) {
			e.printStackTrace();
		} catch (CardServiceUnexpectedStatusWordException e) {
			e.printStackTrace();
		} catch (CardTerminalException e) {
			e.printStackTrace();
		}

		return cc;
	}

	@Override
	public boolean verify(byte[] pin, byte id) throws EgovException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verify(cc, pin, id);

		} catch (EgovException e) {
			e.printStackTrace();
			return false;
		} finally {
			releaseCardChannel();
		}

	}

	public boolean verify(CardChannel cc, byte[] pinBytes, byte id) throws EgovException {
		return MWUtil.verify(cc, pinBytes, id);
	}

	@Override
	public boolean selectApplet() throws SscdCVException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return selectSscd(cc);

		} catch (CardTerminalException e) {
			e.printStackTrace();
			return false;
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * Sends SELECT by AID (P1 0x04) for the fixed ADF. Status 9000 returns true; 6982 and 6988 get
	 * their own messages; every other status gets the generic message.
	 */
	private boolean selectSscd(CardChannel cc) throws CardTerminalException, SscdCVException {
		CommandAPDU capdu = new CommandAPDU(50);
		ResponseAPDU rsp;
		byte[] adf2 = { (byte) 0xd2, (byte) 0x76, (byte) 0x00, (byte) 0x00, (byte) 0x98, (byte) 0x41, (byte) 0x4c, (byte) 0x47, (byte) 0x56, (byte) 0x31 };

		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x04);
		capdu.append((byte) 0x0C); // no data to return
		capdu.append((byte) adf2.length);
		capdu.append(adf2);
		rsp = MWUtil.sendCommandAPDU(capdu, cc);

		if (rsp.sw() != 0x9000) {
			if (rsp.sw() == 0x6982) {
				throw new SscdCVException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else if (rsp.sw() == 0x6988) {
				throw new SscdCVException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			}
			throw new SscdCVException("Could not select ADF (0x" + Integer.toHexString(rsp.sw()) + ")");

		}
		return true;
	}

	/**
	 * Same SELECT-by-AID pattern as selectSscd, for another fixed AID. It is used by verifyUserPuk
	 * after selectADF, so the PUK VERIFY runs in this application.
	 */
	private boolean selectPki(CardChannel cc) throws CardTerminalException, SscdCVException {
		CommandAPDU capdu = new CommandAPDU(50);
		ResponseAPDU rsp;
		byte[] adf = { (byte) 0xF0, (byte) 0x49, (byte) 0x61, (byte) 0x73, (byte) 0x45, (byte) 0x63, (byte) 0x63, (byte) 0x52, (byte) 0x6f, (byte) 0x6f, (byte) 0x74 };

		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x04);
		capdu.append((byte) 0x0C); // no data to return
		capdu.append((byte) adf.length);
		capdu.append(adf);
		rsp = MWUtil.sendCommandAPDU(capdu, cc);

		if (rsp.sw() != 0x9000) {
			if (rsp.sw() == 0x6982) {
				throw new SscdCVException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else if (rsp.sw() == 0x6988) {
				throw new SscdCVException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			}
			throw new SscdCVException("Could not select ADF (0x" + Integer.toHexString(rsp.sw()) + ")");

		}
		return true;

	}

	/**
	 * Resets the secure channel.
	 *
	 * @throws SscdCVException
	 *             If the secure channel could not be reset
	 */
	@Override
	public void release() throws SscdCVException {
		try {
			// Resets the shared MBSecureChannel singleton, which paceProtocol opens. Only an
			// InvalidCardChannelException is turned into SscdCVException.
			MBSecureChannel.getInstance().reset();
		} catch (InvalidCardChannelException ex) {
			throw new SscdCVException("Reset SecureChannel failed!");
		}
	}

	/*
	 * Internal functions
	 */

	private void selectDG(DataGroup dg, CardChannel cc) throws CardTerminalException, EgovException {
		// SELECT by file identifier (P1 0x02, P2 0x0C, no response data). The 16-bit FID is split
		// high byte first, e.g. 0x011C becomes 01 1C. It throws EgovException, which readBinary
		// does not catch.
		CommandAPDU capdu = new CommandAPDU(50);
		ResponseAPDU rsp;

		// 00A4020C020102
		capdu.append((byte) 0x00); // CLA
		capdu.append((byte) 0xA4); // INS
		capdu.append((byte) 0x02); // P1
		capdu.append((byte) 0x0C); // P2
		capdu.append((byte) 0x02); // LC
		capdu.append((byte) (dg.getFid() >> 8)); // EF Id byte
		capdu.append((byte) (dg.getFid() & 0xFF));// EF Id Byte

		rsp = MWUtil.sendCommandAPDU(capdu, cc);
		if (rsp.sw() != 0x9000) {
			if (rsp.sw() == 0x6982) {
				throw new EgovException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else if (rsp.sw() == 0x6988) {
				throw new EgovException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			}
			throw new EgovException("Could not select file (0x" + Integer.toHexString(rsp.sw()) + ")");

		}
	}

	@Override
	public byte[] selectPKIDF() throws SscdCVException, CardTerminalException {
		byte[] sw;
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			sw = selectPKIDF(cc);
		} finally {
			releaseCardChannel();
		}
		return sw;
	}

	@Override
	public byte[] selectSigDF() throws SscdCVException, CardTerminalException {
		byte[] sw;
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			sw = selectSigDF(cc);
		} finally {
			releaseCardChannel();
		}
		return sw;
	}

	/**
	 * Selects the PKI DF by the AID in ConstantsSscd and never checks the status. The response is
	 * logged at FINEST and SW1 and SW2 are returned in that order.
	 */
	private byte[] selectPKIDF(CardChannel cc)
			throws SscdCVException, CardTerminalException {
		byte[] sw;
		CommandAPDU capdu = new CommandAPDU(50);
		ResponseAPDU rsp;

		log.log(Level.FINEST, "selectPKIDF");
		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x04);
		capdu.append((byte) 0x0C); // no data to return
		capdu.append((byte) ConstantsSscd.PKI_DF.length);
		capdu.append(ConstantsSscd.PKI_DF);

		log.log(Level.FINEST, "Send: " + HexString.hexifyByteArray(capdu.getBytes()));

		rsp = MWUtil.sendCommandAPDU(capdu, cc);
		log.log(Level.FINEST, "Response: " + HexString.hexifyByteArray(rsp.getBytes()));

		sw = new byte[]{(byte) rsp.sw1(), (byte) rsp.sw2()};
		return sw;
	}

	/**
	 * Mirror of selectPKIDF for the signature DF AID. The status is returned unchecked for the
	 * caller to interpret.
	 */
	private byte[] selectSigDF(CardChannel cc)
			throws SscdCVException, CardTerminalException {
		byte[] sw;
		CommandAPDU capdu = new CommandAPDU(50);
		ResponseAPDU rsp;

		log.log(Level.FINEST, "selectSigDF");
		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x04);
		capdu.append((byte) 0x0C); // no data to return
		capdu.append((byte) ConstantsSscd.SIG_DF.length);
		capdu.append(ConstantsSscd.SIG_DF);

		log.log(Level.FINEST, "Send: " + HexString.hexifyByteArray(capdu.getBytes()));

		rsp = MWUtil.sendCommandAPDU(capdu, cc);

		log.log(Level.FINEST, "Response: " + HexString.hexifyByteArray(rsp.getBytes()));

		sw = new byte[]{(byte) rsp.sw1(), (byte) rsp.sw2()};
		return sw;
	}

	/**
	 * VERIFY with reference 0x82 on a channel that is already selected. A non-9000 status becomes
	 * an SscdCVException carrying the status word; only card-layer errors give false.
	 */
	public boolean verifyRadPin(CardChannel cc, byte[] pin)
			throws SscdCVException {
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x82,
				pin);

		ResponseAPDU rsp;
		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);

			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean verifyAdminPin(byte[] pin) throws SscdCVException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verifyAdminPin(cc, pin);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			releaseCardChannel();
		}
	}

	public boolean verifyAdminPin(CardChannel cc, byte[] pin)
			throws SscdCVException {
		// VERIFY with reference 0x83; the status handling matches verifyRadPin.
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x83,
				pin);

		ResponseAPDU rsp;
		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);

			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean activateFiles() throws SscdCVException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();

			boolean sig = activateSigDf(cc);
			boolean pki = activatePKIDf(cc);

			return sig && pki;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * ACTIVATE FILE (INS 0x44, P1 0x01) with the signature DF data from ConstantsSscd. Non-9000
	 * throws with the status word, and terminal errors give false.
	 */
	private boolean activateSigDf(CardChannel cc)
			throws SscdCVException {

		log.log(Level.FINEST, "Activate SigDF");

		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x44, (byte) 0x01, (byte) 0x00,
				ConstantsSscd.SIG_DF_ACTIVATE);

		ResponseAPDU rsp;
		try {
			log.log(Level.FINEST, "Send: " + HexString.hexifyByteArray(capdu.getBytes()));

			rsp = MWUtil.sendCommandAPDU(capdu, cc);

			log.log(Level.FINEST, "Resp: " + HexString.hexifyByteArray(rsp.getBytes()));

			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Same ACTIVATE FILE command as activateSigDf but with the PKI DF data, so both DFs are
	 * handled in the same way.
	 */
	private boolean activatePKIDf(CardChannel cc)
			throws SscdCVException {

		log.log(Level.FINEST, "Activate PkiDF");

		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x44, (byte) 0x01, (byte) 0x00,
				ConstantsSscd.PKI_DF_ACTIVATE);

		ResponseAPDU rsp;
		try {
			log.log(Level.FINEST, "Send: " + HexString.hexifyByteArray(capdu.getBytes()));

			rsp = MWUtil.sendCommandAPDU(capdu, cc);

			log.log(Level.FINEST, "Resp: " + HexString.hexifyByteArray(rsp.getBytes()));

			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This method checks whether or not the required SCDs are activated yet.
	 * 
	 * @throws SscdCVException
	 *             If a DF is neither activated nor locked
	 * @throws CardTerminalException
	 */
	@Override
	public boolean isSscdActivated() throws SscdCVException, CardTerminalException {
		// Each selectPKIDF and selectSigDF call allocates and releases the channel on its own, so
		// this method must not be called while the channel is held.
		log.log(Level.FINEST, "Check Activation Status");

		byte[] sw = selectPKIDF();

		boolean pkiDFOk = false;

		// 9000 means the PKI DF is usable. 6283 is treated as locked and 6982 as not yet
		// activated; both end the check with false. Any other status throws.
		if (sw[0] == (byte) 0x90 && sw[1] == (byte) 0x00) {
			pkiDFOk = true;
		} else if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x83) {
			return false; // locked
		} else {

			if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x82) {
				log.log(Level.FINEST, "6982 expected, not activated PKI DF");
				return false;
			} else {
				throw new SscdCVException("PKI_DF not activated but not locked as well.");
			}
		}

		sw = selectSigDF();
		// pkiDFOk is always true here because every other PKI outcome has already returned or
		// thrown. The result therefore depends only on the signature DF status.
		if (sw[0] == (byte) 0x90 && sw[1] == (byte) 0x00 && pkiDFOk) {
			return true;
		} else {
			if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x83) {
				return false; // locked
			} else {

				// 6982 only logs and falls through to the final false; 6283 returns false at once;
				// any unexpected status throws.
				if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x82) {
					log.log(Level.FINEST, "6982 expected, not activated Sig DF");
				} else {
					throw new SscdCVException("SIG_DF not activated but not locked as well.");
				}
			}
		}

		return false;
	}

	@Override
	public boolean unblockRadPin(byte[] newPin) throws SscdCVException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return unblockRadPin(cc, newPin);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			releaseCardChannel();
		}
	}

	private boolean unblockRadPin(CardChannel cc, byte[] newPin) throws SscdCVException {
		// RESET RETRY COUNTER (INS 0x2C) with P1 0x02, which sends only the new value and no PUK,
		// on reference 0x82. The card must already be in a state that permits this.
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x2C, (byte) 0x02, (byte) 0x82,
				newPin);
		ResponseAPDU rsp;
		try {

			rsp = MWUtil.sendCommandAPDU(capdu, cc);

			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean verifyRadPin(byte[] pin) throws SscdCVException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verifyRadPin(cc, pin);

		} catch (SscdCVException e) {
			// Passed on, so a wrong PIN or a blocked one keeps its status word.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			releaseCardChannel();

		}
	}

	@Override
	public boolean verifyUserPin(byte[] pin, boolean sampler) throws SscdCVException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verifyUserPin(cc, pin, sampler);
		} catch (SscdCVException e) {
			e.printStackTrace();
			throw new SscdCVException("PIN verification failed. " + e.getMessage(), e.getSw());
		} catch (CardTerminalException e) {
			throw new SscdCVException("PIN verification failed. " + e.getMessage());
		} finally {
			releaseCardChannel();
		}
	}

	public boolean verifyUserPin(CardChannel cc, byte[] pin, boolean sampler) throws SscdCVException, CardTerminalException {
		// The sampler flag selects the PIN reference sent in P2: 0x11 when true, 0x19 when false.
		byte pinID = sampler ? (byte) 0x11 : (byte) 0x19;

		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, pinID, pin);

		ResponseAPDU rsp;
		// The hex string keeps its first ten characters, then adds one "XX" per PIN byte, so the
		// log line keeps the full APDU length. For a space-free hex string those ten characters
		// are CLA, INS, P1, P2 and Lc; a 4-byte PIN then logs as the header followed by XXXXXXXX.
		String vf = HexString.hexifyByteArray(capdu.getBytes());

		// keep only the header in the log, mask the PIN bytes
		vf = vf.substring(0, 10);

		for (int i = 0; i < pin.length; i++) {
			vf += "XX";
		}

		log.log(Level.FINEST, "Verify: " + vf);

		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);

			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
			log.log(Level.FINEST, "PIN OK!");
			return true;

		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public byte[] selectEfTokenInfo() throws SscdCVException, CardTerminalException {
		byte[] sw;
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			sw = selectEfTokenInfo(cc);

		} finally {
			releaseCardChannel();
		}
		return sw;
	}

	private byte[] selectEfTokenInfo(CardChannel cc) throws SscdCVException, CardTerminalException {
		byte[] sw;
		CommandAPDU capdu = new CommandAPDU(50);
		ResponseAPDU rsp;

		capdu.append((byte) 0x00); // CLA
		capdu.append((byte) 0xA4); // INS
		capdu.append((byte) 0x02); // P1
		// P2 0x00 here, unlike the other file selects that use 0x0C, so the card may return file
		// control data.
		capdu.append((byte) 0x00); // P2
		capdu.append((byte) 0x02); // LC
		capdu.append(ConstantsSscd.EF_TOKENINFO[0]); // EF Id byte
		capdu.append(ConstantsSscd.EF_TOKENINFO[1]);// EF Id Byte

		rsp = MWUtil.sendCommandAPDU(capdu, cc);
		// 6283 is accepted alongside 9000 and passed back to the caller rather than turned into an
		// error.
		if (rsp.sw() != 0x9000 && rsp.sw() != 0x6283) {
			if (rsp.sw() == 0x6982) {
				throw new SscdCVException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else if (rsp.sw() == 0x6988) {
				throw new SscdCVException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			}
			throw new SscdCVException("Could not select file (0x" + Integer.toHexString(rsp.sw()) + ")");

		}

		sw = new byte[]{(byte) rsp.sw1(), (byte) rsp.sw2()};
		return sw;

	}

	@Override
	public byte[] selectADF() throws SscdCVException, CardTerminalException {
		byte[] sw;
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			sw = selectADF(cc);

		} finally {
			releaseCardChannel();
		}
		return sw;
	}

	private byte[] selectADF(CardChannel cc) throws CardTerminalException, SscdCVException {
		byte[] sw;
		CommandAPDU capdu = new CommandAPDU(50);
		ResponseAPDU rsp;
		// Fixed AID for the ADF that must be selected before the PKI application in verifyUserPuk.
		byte[] adf = { (byte) 0xe8, (byte) 0x28, (byte) 0xbd, (byte) 0x08, (byte) 0x0f, (byte) 0xd2, (byte) 0x50, (byte) 0x47, (byte) 0x65, (byte) 0x6e, (byte) 0x65, (byte) 0x72, (byte) 0x69, (byte) 0x63 };
		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x04);
		capdu.append((byte) 0x0C); // no data to return
		capdu.append((byte) adf.length);
		capdu.append(adf);
		rsp = MWUtil.sendCommandAPDU(capdu, cc);

		if (rsp.sw() != 0x9000) {
			if (rsp.sw() == 0x6982) {
				throw new SscdCVException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else if (rsp.sw() == 0x6988) {
				throw new SscdCVException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			}
			throw new SscdCVException("Could not select ADF (0x" + Integer.toHexString(rsp.sw()) + ")");
		}

		sw = new byte[]{(byte) rsp.sw1(), (byte) rsp.sw2()};
		return sw;

	}

	@Override
	public boolean verifyUserPuk(byte[] puk) throws SscdCVException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verifyUserPuk(cc, puk);

		} catch (SscdCVException e) {
			e.printStackTrace();
			throw new SscdCVException("PUK verification failed. " + e.getMessage(), e.getSw());
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException("PUK verification failed. " + e.getMessage());
		} finally {
			releaseCardChannel();

		}
	}

	/**
	 * The order is required: select the master file 3F00, then the ADF, then the PKI application,
	 * and only then VERIFY. The PUK is checked against reference 0x82 in that application's
	 * context, and any failed select throws before the PUK is sent.
	 */
	public boolean verifyUserPuk(CardChannel cc, byte[] puk) throws SscdCVException, CardTerminalException {
		byte[] rootFid = { 0x3f, 0x00 };

		// P1 and P2 are both 0x00, so this selects by file identifier with the default response.
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0, (byte) 0xA4, (byte) 0, (byte) 0, rootFid);
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		if (rsp.sw() != 0x9000) {
			throw new SscdCVException("Could not select root file " + rsp.sw());
		}

		// SELECT ADF
		selectADF(cc);

		// SELECT PKI ADF
		selectPki(cc);

		capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x82, puk);

		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
			return true;

		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean isCvVersion() {
		return false;
	}

	@Override
	public boolean isPaceRequired(boolean sampler) {
		return true;
	}

	@Override
	public boolean activateUserPinSigPinSigKey(byte[] pin, boolean sampler) throws SscdCVException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();

			activateAndSetUserPin(cc, pin, sampler);
			activateAndSetSigPin(cc, pin, sampler);
			
		} catch (SscdCVException e) {
			e.printStackTrace();
			throw new SscdCVException("PUK verification failed. " + e.getMessage(), e.getSw());
		} finally {
			releaseCardChannel();
		}

		return true;
	}

	/**
	 * Runs a fixed APDU sequence, each step required to return 9000: select the application by
	 * AID, select the master file, send a bare VERIFY on the sampler-dependent reference, select
	 * file 5015, VERIFY reference 0x83 with the padded PIN, then RESET RETRY COUNTER on 0x83 so
	 * the same padded value becomes the new PIN.
	 */
	private void activateAndSetUserPin(CardChannel cc, byte[] pin, boolean sampler) throws SscdCVException {
		byte pinID = sampler ? (byte) 0x11 : (byte) 0x19;
		byte[] noPad = new byte[0];
		CommandAPDU capdu = new CommandAPDU(50);
		ResponseAPDU rsp;		
		byte[] apdubytes;

		// SELECT ADF
		apdubytes = HexString.parseHexString("00a4040c0ca000000063504b43532d3135");
		// One CommandAPDU buffer is reused for the whole sequence, so clear() must run before each
		// later append; otherwise the bytes of earlier commands would be sent again.
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}

		// SELECT MF
		apdubytes = HexString.parseHexString("00a4000c023f00");
		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}

		// VERIFY without data for the user PIN reference
		apdubytes = HexString.parseHexString("002000");
		// VERIFY with no data field is only the four-byte header; the reference is the
		// sampler-dependent pinID (0x11 or 0x19).
		apdubytes = Arrays.append(apdubytes, pinID);

		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}
		// SELECT file 5015
		apdubytes = HexString.parseHexString("00a4000002501500");

		// Select by file ID with P2 0x00 and a trailing Le byte, so the card may return file
		// information; only the status is checked.
		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}

		// VERIFY with padded PIN
		apdubytes = HexString.parseHexString("00200083");

		// Non-sampler PINs are padded with 14 bytes of 0xFF and sampler PINs are sent as given.
		// For a 6-byte PIN the data is 20 bytes and Lc is 0x14. Lc is a single cast byte, so the
		// padded PIN must stay within 255 bytes.
		byte[] pad = sampler ? noPad : HexString.parseHexString("ffffffffffffffffffffffffffff");
		byte[] pinPadded = Arrays.concatenate(pin, pad);

		apdubytes = Arrays.append(apdubytes, (byte) pinPadded.length);
		apdubytes = Arrays.concatenate(apdubytes, pinPadded);

		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}

		// activate user pin (CHV)
		apdubytes = HexString.parseHexString("002c0283");

		// The same padding is applied again for RESET RETRY COUNTER with P1 0x02, which carries
		// only the new value. The padded PIN just verified becomes the stored value.
		pinPadded = Arrays.concatenate(pin, pad);

		apdubytes = Arrays.append(apdubytes, (byte) pinPadded.length);
		apdubytes = Arrays.concatenate(apdubytes, pinPadded);

		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}
	}

	/**
	 * Runs on the selection left by activateAndSetUserPin: it selects file 0DF5, verifies
	 * reference 0x92, resets that counter with the same padded value, verifies 0x92 again with the
	 * new value, then sends a class-0x80 command with INS 0x44. Each step must return 9000.
	 */
	private void activateAndSetSigPin(CardChannel cc, byte[] pin, boolean sampler) throws SscdCVException {
		byte pinID = sampler ? (byte) 0x11 : (byte) 0x19;
		byte[] noPad = new byte[0];

		CommandAPDU capdu = new CommandAPDU(50);
		ResponseAPDU rsp;

		byte[] apdubytes;

		apdubytes = HexString.parseHexString("002000");
		apdubytes = Arrays.append(apdubytes, pinID);

		// SELECT file 0DF5
		apdubytes = HexString.parseHexString("00a40000020df500");

		// clear() empties the buffer before the first append, as in the user-PIN sequence.
		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}

		// VERIFY signature PIN
		apdubytes = HexString.parseHexString("00200092");

		// Padding rule as in activateAndSetUserPin: 14 bytes of 0xFF unless sampler, in which case
		// no padding.
		byte[] pad = sampler ? noPad : HexString.parseHexString("ffffffffffffffffffffffffffff");
		byte[] pinPadded = Arrays.concatenate(pin, pad);

		apdubytes = Arrays.append(apdubytes, (byte) pinPadded.length);
		apdubytes = Arrays.concatenate(apdubytes, pinPadded);

		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}

		// RESET RETRY COUNTER with the new signature PIN
		apdubytes = HexString.parseHexString("002c0292");

		pinPadded = Arrays.concatenate(pin, pad);

		apdubytes = Arrays.append(apdubytes, (byte) pinPadded.length);
		apdubytes = Arrays.concatenate(apdubytes, pinPadded);

		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}

		// This second VERIFY on 0x92 checks the value just set by RESET RETRY COUNTER before the
		// final command is sent.
		apdubytes = HexString.parseHexString("00200092");
		pinPadded = Arrays.concatenate(pin, pad);
		apdubytes = Arrays.append(apdubytes, (byte) pinPadded.length);
		apdubytes = Arrays.concatenate(apdubytes, pinPadded);

		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}

		// The final command uses proprietary class 0x80 with INS 0x44. It runs only after
		// reference 0x92 has been verified on this channel, because each earlier step throws on a
		// non-9000 status.
		apdubytes = HexString.parseHexString("80440007020041");

		capdu.clear();
		capdu.append(apdubytes);

		try {
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
			if (rsp.sw() != 0x9000) {
				throw new SscdCVException(rsp.sw());
			}
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdCVException(e.getMessage());
		}
	}

	@Override
	public PACEInfo authenticate(String input, String keyIdentifier) throws IOException {
		byte[] inputByte = input.getBytes();

		byte keyId;

		if (keyIdentifier.toLowerCase().equals("can")) {
			keyId = 2;

		} else {
			keyId = 1;

		}
		return authenticatePacePCSC(inputByte, keyId, null);
	}

	/**
	 * Owns the channel for the whole PACE run and turns every checked or runtime failure from
	 * establishPaceWithoutTerminal into an SscdCVException carrying only the message.
	 * SscdCVException is rethrown unchanged so its status word survives.
	 */
	private PACEInfo authenticatePacePCSC(byte[] paceKey, byte keyId, String paceOID) throws SscdCVException {
		PACEInfo info;
		try {

			allocateCardChannel();
			CardChannel cc = establishAppletConnection();

			try {
				info= establishPaceWithoutTerminal(cc, paceKey, keyId, paceOID);
			} catch (SscdCVException e) {
				throw e;
			} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException
					| IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException
					| InvalidAlgorithmParameterException | IOException | RuntimeException e) {
				e.printStackTrace();
				throw new SscdCVException(e.getMessage());
			}

		} catch (IOException e1) {
			throw new SscdCVException(e1.getMessage());
		} finally {
			releaseCardChannel();

		}
		return info;
	}

	/**
	 * Reads EF.CardAccess after selecting the master file, takes the PACE OID from it (or uses
	 * paceOID when given), and finds the curve ID that follows that OID. It then derives the PACE
	 * key and runs paceProtocol. The last OID byte is passed to the KDF as its third argument.
	 */
	private PACEInfo establishPaceWithoutTerminal(CardChannel cc, byte[] paceKey, byte keyId, String paceOID) throws SscdCVException, IOException, NoSuchAlgorithmException, NoSuchProviderException, RuntimeException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, InvalidAlgorithmParameterException {
		byte[] cardAccess = null;
		byte ecCurveID = 0;
		String numberOID = null;
		byte[] oidByte = null;

		log.log(Level.FINEST, "PACE");

		log.log(Level.FINEST, "Reading out EF.CardAccess");
		try {
			// SELECT MF
			CommandAPDU capdu = new CommandAPDU(50);
			ResponseAPDU rsp;
			// The master-file select status is only logged, not checked. Reading EF.CardAccess is
			// what detects an unsupported card.
			byte[] apdubytes = HexString.parseHexString("00a4000C023f00");
			capdu.append(apdubytes);
			log.log(Level.FINEST, ">> " + HexString.hexifyByteArray(apdubytes));
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			log.log(Level.FINEST, "<< " + HexString.hexifyByteArray(rsp.getBytes()));
						
			// A missing EF.CardAccess surfaces from readBinary as a select failure. Its 6a82
			// message text is matched below and reported as "SAC not supported".
			cardAccess = readBinary(cc,DataGroup.CardAccess);

			String tlvCardAccess = TLVUtil.getTLV(cardAccess);
			// A null paceOID means the first algorithm listed in EF.CardAccess is used; a
			// caller-supplied OID overrides it but still needs a matching curve entry.
			if (paceOID == null) {
				numberOID = OIDTable.GetAlgorithm(tlvCardAccess);
			} else {
				numberOID = paceOID;
			}
			oidByte = OIDTable.OID2Byte(numberOID);
			// Stays 0 if no curve ID is found after the OID, and paceProtocol then throws "ECCurve
			// Parameter missing".
			ecCurveID = TLVUtil.findCurveIdAfterPaceOID(tlvCardAccess, numberOID);

		} catch (SscdCVException e) {
			if (e.getMessage().contains("Could not select file (0x6a82)")) {
				throw new SscdCVException("SAC not supported");
			} else {
				throw new SscdCVException(e);
			}
		} catch (IOException e) {
			if (e.getMessage().contains("incorrect TLV Structure")) {
				throw new SscdCVException("Couldn´t parse TLV Structure of EF.CardAccess");
			}
			throw new SscdCVException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new SscdCVException("Unknown Exception");
		}

		// A supplied key is run through the KDF with counter 3. Without a key, the CHV dialog is
		// required and getAuthKeys asks it for input under keyId.
		if (paceKey != null) {
			// KDF
			paceKey = PaceUtil.KDF(paceKey, (byte) 3, oidByte[oidByte.length - 1]);
		} else {
			if (getCHVDialog() == null) {
				throw new SscdCVException("CHV Dialog not set");
			} else {
				paceKey = getAuthKeys(keyId, oidByte[oidByte.length - 1]);
			}
		}

		log.log(Level.FINEST, "EF.CardAccess: " + MWUtil.byteToHex(cardAccess));
		log.log(Level.FINEST, "PACE OID: " + numberOID);
		log.log(Level.FINEST, "Curve OID: " + ecCurveID);
		log.log(Level.FINEST, "KeyID: " + MWUtil.byteToHex(new byte[] { keyId }));

		PACEInfo paceInfo = paceProtocol(cc, paceKey, numberOID, ecCurveID, keyId);

		SelectedApplet.SetName("");
		return paceInfo;

	}

	/**
	 * Gets the secret from the CHV dialog. Empty or non-numeric input returns null. Key reference
	 * 0x08 converts the decimal input to a 16-byte big-endian octet string instead of using the
	 * KDF. All other references apply the KDF with counter 3 and the given length byte.
	 */
	private byte[] getAuthKeys(byte keyIdentifier, byte keyLength) throws NoSuchAlgorithmException, NoSuchProviderException, IOException, RuntimeException {
		CHVDialog chvDialog = getCHVDialog();

		byte[] hashedPin = null;

		String input = chvDialog.getCHV(keyIdentifier);

		if (!MWUtil.isNumeric(input) || input.equals("")) {
			return null;
		}

		if (keyIdentifier == 0x08) {
			hashedPin = MWUtil.fetoOS(new BigInteger(input, 10), 16);
		} else {
			hashedPin = PaceUtil.KDF(input.getBytes(), (byte) 3, keyLength);
		}
		return hashedPin;
	}

	/**
	 * Runs PACE with generic ECDH mapping. It sends MSE:Set AT, decrypts the card's nonce,
	 * exchanges mapping keys, builds the mapped generator, exchanges ephemeral keys, derives the
	 * encryption and MAC keys, and exchanges authentication tokens. On equal public keys or a
	 * rejected key agreement it calls itself again from the start with a fresh nonce. Nothing
	 * limits how many times this can repeat.
	 */
	private PACEInfo paceProtocol(CardChannel cc, byte[] paceKey, String oid, byte ecCurveID, byte keyIdentifier) throws InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidAlgorithmParameterException, NoSuchProviderException {

		Cipher cipher = null;
		PACEInfo paceInfo = new PACEInfo();
		paceInfo.setOID(oid);
		try {
			// The cipher algorithm string comes from the PACEInfo set up for this OID; the Bouncy
			// Castle provider is passed directly, so it does not depend on provider registration
			// order.
			cipher = Cipher.getInstance(paceInfo.getCipherAlgorithm(), new BouncyCastleProvider());

		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}
		if (ecCurveID == 0) {
			throw new SscdCVException("ECCurve Parameter missing");
		}

		// The key algorithm name comes from the OID's cipher algorithm, so the derived key length
		// must fit that cipher.
		SecretKey secretPaceKey = new SecretKeySpec(paceKey, paceInfo.getCipherAlgorithm());

		/*
		 * Step 1 Managing Security Environment to generate symmetric shared key
		 * Managing Security Environment: CLA: 00 h INS: 22 h (for performing a
		 * set command) P1: C1 h (asymmetric Crypto., computation)
		 */
		paceManageSeAPDU(cc, paceInfo.getOIDBytes(), keyIdentifier, ecCurveID);

		try {
			// Set PACE Key
			if (paceInfo.getReadableOID().contains("3DES")) {
				// 3DES variants decrypt the nonce in CBC style with an 8-byte zero IV, and other
				// ciphers are initialised without an IV. Key rejection is reported as a Java
				// policy problem, which matches key-length limits in the JCE.
				IvParameterSpec ivspec = new IvParameterSpec(new byte[8]);
				cipher.init(Cipher.DECRYPT_MODE, secretPaceKey, ivspec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, secretPaceKey);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new SscdCVException("Java Policy");
		}

		/*
		 * Step 2 Get the encrypted nonce from the card 1. Send General
		 * Authenticate 2. Receive encrypted nonce
		 */

		byte[] encr_Nonce = paceEncryptedNonceAPDU(cc);

		// The decrypted nonce is kept for GetMappedGenerator; it is not used again after the
		// mapping.
		byte[] decr_Nonce = cipher.doFinal(encr_Nonce);

		/*
		 * Step 3 Generate keys 1. Decrypt encrypted key 2. Perform
		 * Diffie-Hellman mapping 3. Calculate mapped generator 4. Generate
		 * ephemeral Key Pair
		 */

		ECNamedCurveParameterSpec curveSpec = ECNamedCurveTable.getParameterSpec(OIDTable.GetECCurve(ecCurveID));
		// The curve comes from Bouncy Castle's named-curve table via the ID in EF.CardAccess. Its
		// prime, coefficients a and b, base point, order and cofactor are copied into JCA types,
		// because the key pair generator and MWUtil.ConvertToECPubKey need a java.security
		// ECParameterSpec.
		BigInteger ecP = curveSpec.getCurve().getField().getCharacteristic();
		BigInteger ecA = curveSpec.getCurve().getA().toBigInteger();
		BigInteger ecB = curveSpec.getCurve().getB().toBigInteger();
		BigInteger ecX = curveSpec.getG().getXCoord().toBigInteger();
		BigInteger ecY = curveSpec.getG().getYCoord().toBigInteger();
		BigInteger ecOrder = curveSpec.getN();
		int ecH = curveSpec.getH().intValue();

		EllipticCurve ecCurve = EC5Util.convertCurve(curveSpec.getCurve(), curveSpec.getSeed());
		ECPoint ecGenerator = new ECPoint(ecX, ecY);

		ECParameterSpec ecParamSpec = new ECParameterSpec(ecCurve, ecGenerator, ecOrder, ecH);
		// Rounds the order's bit length up to whole bytes: 256 bits gives 32, 521 bits gives 66.
		// This fixes the width of the shared x-coordinate passed to the KDF.
		int pubKeySizeByte = (ecParamSpec.getOrder().bitLength() + 7) / 8;

		// The DH algorithm name comes from PACEInfo. The same generator is used first for the
		// mapping key pair and then, after re-initialisation, for the ephemeral pair.
		KeyPairGenerator kpgen = KeyPairGenerator.getInstance(paceInfo.getDhAlgorithm());
		kpgen.initialize(ecParamSpec);
		KeyPair map_pcd = kpgen.generateKeyPair();
		ECPublicKey pk_map_pcd = (ECPublicKey) map_pcd.getPublic();
		ECPrivateKey sk_map_pcd = (ECPrivateKey) map_pcd.getPrivate();
		paceInfo.setFirstPKID(pk_map_pcd);

		/* Encoding the Mapping Data */
		byte[] pk_map_picc_byte = paceMapNonceAPDU(cc, pk_map_pcd);
		// The card's mapping key is the X||Y bytes after the 0x04 prefix, decoded against the
		// standard curve parameters.
		ECPublicKey pk_map_picc = MWUtil.ConvertToECPubKey(pk_map_picc_byte, ecParamSpec);
		paceInfo.setFirstPKICC(pk_map_picc);

		/*
		 * The mapping public keys of terminal and card must differ, otherwise
		 * the protocol is restarted.
		 */
		if (pk_map_pcd.equals(pk_map_picc)) {
			return paceProtocol(cc, paceKey, oid, ecCurveID, keyIdentifier);
		}

		/* Calculating the Mapped Generator */
		BigInteger[] pk_map_piccPoint = { pk_map_picc.getW().getAffineX(), pk_map_picc.getW().getAffineY() };
		// H is the terminal mapping secret times the card's mapping point, computed with
		// PaceUtil's double-and-add on the curve given by a and p. Both the nonce and H feed the
		// mapped generator.
		BigInteger[] hECDH = PaceUtil.DoubleAndAddECPoint(sk_map_pcd.getS(), pk_map_piccPoint, ecA, ecP);

		ECPoint mappedGenerator = PaceUtil.GetMappedGenerator(decr_Nonce, hECDH, ecGenerator, ecA, ecB, ecP);
		// Same curve, order and cofactor, but with the mapped generator as base point; the
		// ephemeral keys and the card's ephemeral key all live in this group.
		ECParameterSpec mappedECParameterSpec = new ECParameterSpec(ecCurve, mappedGenerator, ecOrder, ecH);

		// Initialize Key Pair Generator with the mapped domain parameters
		kpgen.initialize(mappedECParameterSpec);

		// Generate ephemeral Key Pair used for Diffie-Hellman
		KeyPair dh_pcd = kpgen.generateKeyPair();
		ECPublicKey pk_dh_pcd = (ECPublicKey) dh_pcd.getPublic();
		ECPrivateKey sk_dh_pcd = (ECPrivateKey) dh_pcd.getPrivate();
		paceInfo.setSecondPKID(pk_dh_pcd);

		/* Key agreement */
		byte[] pk_dh_picc_byte = paceKeyAgreementAPDU(cc, pk_dh_pcd);
		// A null result means the card did not return 9000 to the key agreement, and the whole
		// protocol restarts.
		if (pk_dh_picc_byte == null) {
			// Card rejected the key agreement, restart the protocol
			return paceProtocol(cc, paceKey, oid, ecCurveID, keyIdentifier);
		}
		// The card's ephemeral key is decoded against the mapped domain parameters, not the
		// original ones.
		ECPublicKey pk_dh_picc = MWUtil.ConvertToECPubKey(pk_dh_picc_byte, mappedECParameterSpec);
		paceInfo.setSecondPKICC(pk_dh_picc);

		/*
		 * Public keys exchanged for key agreement must not be identical,
		 * otherwise this step is redone.
		 */
		if (pk_dh_pcd.equals(pk_dh_picc)) {
			return paceProtocol(cc, paceKey, oid, ecCurveID, keyIdentifier);
		}

		BigInteger[] pk_dh_piccPoint = { pk_dh_picc.getW().getAffineX(), pk_dh_picc.getW().getAffineY() };
		// Only the x-coordinate of the shared point is used, left-padded to pubKeySizeByte bytes,
		// e.g. 32 bytes on a 256-bit curve.
		byte[] kECDHX = MWUtil.fetoOS(PaceUtil.DoubleAndAddECPoint(sk_dh_pcd.getS(), pk_dh_piccPoint, ecA, ecP)[0], pubKeySizeByte);

		/*
		 * Step 4 1. Derive session keys with KDF 2. Compute the
		 * authentication token 3. Mutual Authenticate
		 */

		// Setup session key to insure integrity and confidentiality of
		// communication

		SecretKey kenc = new SecretKeySpec(PaceUtil.KDF(kECDHX, (byte) 1, paceInfo.getOIDBytes()[paceInfo.getOIDBytes().length - 1]), paceInfo.getMacAlgorithm());

		// Both session keys come from the same shared secret: counter 1 for encryption and counter
		// 2 for MAC, with the last OID byte as the KDF's length parameter.
		SecretKey kmac = new SecretKeySpec(PaceUtil.KDF(kECDHX, (byte) 2, paceInfo.getOIDBytes()[paceInfo.getOIDBytes().length - 1]), paceInfo.getMacAlgorithm());

		paceInfo.setkEnc(kenc);
		paceInfo.setkMac(kmac);

		// The terminal token is a MAC under the derived MAC key over the card's ephemeral public
		// key and the OID. It is sent as tag 85 in the final General Authenticate.
		byte[] terminalMac = PaceUtil.GetMacFromAuthenticationToken(pk_dh_picc, kmac, paceInfo.getOIDBytes(), paceInfo.getMacAlgorithm());
		byte[] mutualAuthResponse = paceMutualAuthenticateAPDU(cc, terminalMac, keyIdentifier);

		/*
		 * The card's answer carries its authentication token, read from
		 * offset 4 in verifyAuthenticationToken.
		 */

		if (paceInfo.getReadableOID().contains("CAM")) {
			// For CAM OIDs bit 0x20 is set in the key reference before the secure-channel protocol
			// is chosen, e.g. reference 0x02 becomes 0x22.
			keyIdentifier |= (byte) 0x20;
			paceInfo.setPaceCAM(true);
		}

		// The secure channel is opened before the card token is checked, so the EF.CardSecurity
		// read in the CAM branch is sent after the channel is established.
		MBSecureChannel.openSecureChannel(kenc, kmac, SecureChannelProtocol.getFromId(keyIdentifier), null);

		verifyAuthenticationToken(paceInfo, mutualAuthResponse, cc);

		// COMPRESS PUBLIC KEYS
		paceInfo.setCompressedSecondPKICC(MWUtil.GetCompressedKey(pk_dh_picc));
		// The compressed forms of both ephemeral keys are stored for later use by callers of
		// PACEInfo.
		paceInfo.setCompressedSecondPKTerm(MWUtil.GetCompressedKey(pk_dh_pcd));

		return paceInfo;
	}
	
	private void verifyAuthenticationToken(PACEInfo paceInfo, byte[] appletAnswer, CardChannel cc) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		// The expected card token is a MAC over the terminal's ephemeral public key, the
		// mirror of the token the terminal sent.
		byte[] terminalMac = PaceUtil.GetMacFromAuthenticationToken((ECPublicKey) paceInfo.getSecondPKID(), paceInfo.getkMac(), paceInfo.getOIDBytes(), paceInfo.getMacAlgorithm());

		byte[] appletMac = new byte[8];
		// The response must hold at least 12 bytes: a 4-byte 7C/86 TLV header and an 8-byte token.
		// Shorter or null answers fail in the same way as a MAC mismatch.
		if (appletAnswer == null || appletAnswer.length < 4 + appletMac.length) {
			throw new SscdCVException("Card MAC verification failed");
		}
		// The token is taken at a fixed offset of 4, which assumes one-byte lengths for both the
		// outer 7C and the inner tag.
		System.arraycopy(appletAnswer, 4, appletMac, 0, appletMac.length);

		if (!Arrays.areEqual(terminalMac, appletMac)) {
			throw new SscdCVException("Card MAC verification failed");
		}

		// In CAM mode the CMS SignedData in EF.CardSecurity is parsed. The encapsulated content is
		// read as an octet string holding a set, every set element is read in turn, and the
		// encoded content is logged. Its signature and the card's chip authentication data must
		// then pass PaceUtil.verifyChipAuthentication.
		if (paceInfo.isPaceCAM()) {
			byte[] cardSecurity = readBinary(cc, DataGroup.CardSecurity);
			
			try (ASN1InputStream asn1in = new ASN1InputStream(cardSecurity) ){				
				ASN1Sequence sequenceSOD = (ASN1Sequence) asn1in.readObject();
				
				// Element 1 of the outer ContentInfo sequence is the explicitly tagged SignedData.
				ASN1TaggedObject taggedContent = (ASN1TaggedObject) sequenceSOD.getObjectAt(1);
				ASN1Sequence content = (ASN1Sequence) taggedContent.getObject();
				
				SignedData signedData = SignedData.getInstance(content);
				
				byte[] eContent = signedData.getEncapContentInfo().getContent().toASN1Primitive().getEncoded();
				
				ASN1OctetString octetString = ASN1OctetString.getInstance(eContent);
				
				ASN1Set asn1Set = ASN1Set.getInstance(octetString.getOctets());
				
				ASN1SetParser setParser = asn1Set.parser();
				ASN1Encodable asn1Encode = setParser.readObject();
				
				while(asn1Encode != null) {
					asn1Encode = setParser.readObject();
				}
				
				log.log(Level.FINEST, DatatypeConverter.printHexBinary(eContent));
			}								
			// A chip that fails the check gets no secure channel.
			try {
				if (!PaceUtil.verifyChipAuthentication(paceInfo, appletAnswer, cardSecurity)) {
					throw new GeneralSecurityException("Chip authentication failed");
				}
			} catch (GeneralSecurityException e) {
				MBSecureChannel.getInstance().reset();
				throw new SscdCVException(e.getMessage());
			}
			paceInfo.setPaceCAMAuthenticated(true);
		}
	}

	/**
	 * Sends MSE:Set AT with the PACE OID, key reference and curve ID.
	 */
	private void paceManageSeAPDU(CardChannel cc, byte[] oidBytes, byte keyIdentifier, byte curveIdentifier) throws IOException {
		// Builds MSE:Set AT data as tag 80 with the OID, tag 83 with the one-byte key reference,
		// and tag 84 with the one-byte curve ID. For a 10-byte OID the data is 2+10+3+3 = 18 bytes
		// and Lc is 0x12.
		byte[] cData = null;

		byte cla = 0x00;
		byte ins = 0x22;
		byte p1 = (byte) 0xC1;
		byte p2 = (byte) 0xA4;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(HexString.parseHexString("80"));
		bos.write(oidBytes.length); // OID
		bos.write(oidBytes);
		bos.write(HexString.parseHexString("8301"));
		bos.write(keyIdentifier); // wahlweise BNP/PIN ODER CAM
		bos.write(HexString.parseHexString("8401"));
		bos.write(curveIdentifier); // ID of the ECC key curve

		cData = bos.toByteArray();
		byte lc = (byte) cData.length;

		CommandAPDU cmd = new CommandAPDU(5 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);
		// Key references 3 and 4 also accept status 63Cx, a retry-counter warning from the card.
		// For example 0x63C2 masked with 0xFFF0 gives 0x63C0 and is accepted. Every other
		// reference needs 9000.
		if (keyIdentifier != 0x03 && keyIdentifier != 0x04 && rsp.sw() != 0x9000) {
			throw new SscdCVException("Manage Security Environment failed");
		} else {
			// key references 3 and 4 also accept a 63Cx retry counter warning
			if ((keyIdentifier == 0x03 || keyIdentifier == 0x04) && !((rsp.sw() & 0xfff0) == 0x63c0 || rsp.sw() == 0x9000)) {
				throw new SscdCVException("Manage Security Environment failed");
			}
		}
	}

	/**
	 * General Authenticate step 1: requests the encrypted nonce.
	 */
	private byte[] paceEncryptedNonceAPDU(CardChannel cc) throws CardTerminalException, SscdCVException {
		// CLA 0x10 marks this General Authenticate as part of a chain, with the empty
		// dynamic-authentication template 7C 00 and Le 0x00. All steps except the mutual
		// authentication use this class.
		byte cla = 0x10;
		byte ins = (byte) 0x86;
		byte p1 = (byte) 0x00;
		byte p2 = (byte) 0x00;
		byte[] cData = HexString.parseHexString("7C00");
		byte lc = (byte) cData.length;
		byte le = 0x00;

		CommandAPDU cmd = new CommandAPDU(6 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);
		cmd.append(le);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);
		if (rsp.sw() != 0x9000) {
			throw new SscdCVException("PACE Step 1 (Encrypted Nonce) failed");
		}

		byte[] rspData = rsp.data();
		// The nonce starts after the 7C and 80 headers at offset 4, and its length is the rest of
		// the response: 16 bytes for AES, 8 for 3DES. A nonce longer than 16 bytes throws.
		byte[] encrNonce = new byte[16];
		if (rspData != null && rspData.length >= 4 && rspData[0] == (byte) 0x7C && rspData[2] == (byte) 0x80) {
			int nonceLength = rspData.length - 4;
			if (nonceLength > encrNonce.length) {
				throw new SscdCVException("PACE Step 1 (Encrypted Nonce) failed");
			}
			encrNonce = Arrays.copyOfRange(rspData, 4, rspData.length);
		}

		return encrNonce;
	}

	/**
	 * General Authenticate step 2: exchanges the mapping public keys.
	 */
	private byte[] paceMapNonceAPDU(CardChannel cc, ECPublicKey pk_map_pcd) throws SscdCVException, IOException {
		// The byte width here is the order's bit length in bytes, rounded up, e.g. 32 for a
		// 256-bit order and 66 for a 521-bit one.
		int pubKeySizeByte = (pk_map_pcd.getParams().getOrder().bitLength() + 7) / 8;
		byte[] cData = null;

		byte cla = 0x10;
		byte ins = (byte) 0x86;
		byte p1 = (byte) 0x00;
		byte p2 = (byte) 0x00;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Layout is 7C (3+2n) 81 (1+2n) 04 X Y. For n = 32 this is 7C 43 81 41 04 followed by 64
		// coordinate bytes, and Lc is 69 (0x45). The length bytes are single bytes, so 2n+3 must
		// stay below 128 for this short-form encoding.
		bos.write(HexString.parseHexString("7C"));
		bos.write(3 + (2 * pubKeySizeByte));
		bos.write(HexString.parseHexString("81"));
		bos.write(1 + (2 * pubKeySizeByte));
		bos.write(HexString.parseHexString("04"));
		bos.write(MWUtil.fetoOS(pk_map_pcd.getW().getAffineX(), pubKeySizeByte));
		bos.write(MWUtil.fetoOS(pk_map_pcd.getW().getAffineY(), pubKeySizeByte));

		cData = bos.toByteArray();

		byte lc = (byte) cData.length;

		CommandAPDU cmd = new CommandAPDU(6 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);
		cmd.append((byte) 0);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);
		if (rsp.sw() != 0x9000) {
			log.log(Level.FINEST, "RSP SW: " + Integer.toHexString(rsp.sw()));
			throw new SscdCVException("PACE Step 2 (Mapping) failed");
		}

		if (rsp.data() == null || rsp.data().length < 5) {
			throw new SscdCVException("PACE Step 2 (Mapping) failed");
		}

		// The response is expected to be 7C L 82 L 04 X Y. Everything after the 0x04 byte is
		// copied and returned. If the tags differ, a zero-filled array of the same length is
		// returned instead.
		byte[] pk_icc = new byte[rsp.data().length - 5];
		if (rsp.data()[0] == (byte) 0x7C && rsp.data()[2] == (byte) 0x82 && rsp.data()[4] == (byte) 0x04) {
			System.arraycopy(rsp.data(), 5, pk_icc, 0, rsp.data().length - 5);
		}

		return pk_icc;
	}

	/**
	 * Same encoding as paceMapNonceAPDU, with tag 83 for the terminal's ephemeral key and tag 84
	 * expected in the response. A non-9000 status returns null, which makes paceProtocol restart.
	 */
	private byte[] paceKeyAgreementAPDU(CardChannel cc, ECPublicKey pk_dh_pcd) throws IOException {
		int pubKeySizeByte = (pk_dh_pcd.getParams().getOrder().bitLength() + 7) / 8;
		byte[] cData = null;

		byte cla = 0x10;
		byte ins = (byte) 0x86;
		byte p1 = (byte) 0x00;
		byte p2 = (byte) 0x00;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(HexString.parseHexString("7C"));
		bos.write(3 + (2 * pubKeySizeByte));
		bos.write(HexString.parseHexString("83"));
		bos.write(1 + (2 * pubKeySizeByte));
		bos.write(HexString.parseHexString("04"));
		bos.write(MWUtil.fetoOS(pk_dh_pcd.getW().getAffineX(), pubKeySizeByte));
		bos.write(MWUtil.fetoOS(pk_dh_pcd.getW().getAffineY(), pubKeySizeByte));

		cData = bos.toByteArray();

		byte lc = (byte) cData.length;

		CommandAPDU cmd = new CommandAPDU(6 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);
		cmd.append((byte) 0);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);
		if (rsp.sw() != 0x9000) {
			return null; // caller restarts the protocol
		}

		if (rsp.data() == null || rsp.data().length < 5) {
			throw new SscdCVException("PACE Step 3 (Key Agreement) failed");
		}

		// The card's X||Y bytes follow the 04 prefix at offset 5; a response that is too short
		// throws instead of returning.
		byte[] pubKey = new byte[rsp.data().length - 5];
		if (rsp.data()[0] == (byte) 0x7C && rsp.data()[2] == (byte) 0x84 && rsp.data()[4] == (byte) 0x04) {
			System.arraycopy(rsp.data(), 5, pubKey, 0, rsp.data().length - 5);
		}

		return pubKey;
	}

	/**
	 * General Authenticate final step: sends the terminal authentication token.
	 */
	private byte[] paceMutualAuthenticateAPDU(CardChannel cc, byte[] terminalMac, byte keyIdentifier) throws IOException {

		// CLA 0x00 ends the command chain. The data is 7C (2+m) 85 m with the token: an 8-byte
		// token gives 7C 0A 85 08 and Lc 0x0C.
		byte cla = 0x00;
		byte ins = (byte) 0x86;
		byte p1 = (byte) 0x00;
		byte p2 = (byte) 0x00;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(HexString.parseHexString("7C")); // DYNAMIC AUTH 85 DATA
		bos.write(2 + terminalMac.length);
		bos.write(HexString.parseHexString("85"));
		bos.write(terminalMac.length);
		bos.write(terminalMac);

		byte[] cData = bos.toByteArray();
		byte lc = (byte) cData.length;

		CommandAPDU cmd = new CommandAPDU(6 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);
		cmd.append((byte) 0x00);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);
		// On failure, references 3 and 4 report status 0x63CF, while other references log 6300 and
		// throw with the value 3. No response data is returned in either case.
		if (rsp.sw() != 0x9000) {
			if (keyIdentifier == 0x03 || keyIdentifier == 0x04) {
				throw new SscdCVException(0x63cf);
			} else {
				if (rsp.sw() == 0x6300) {
					log.log(Level.FINEST, "AUTH FAILED(0x6300)");
				}
				throw new SscdCVException(3);
			}
		}

		// The returned data is parsed by verifyAuthenticationToken, which expects the card token
		// at offset 4.
		return rsp.data();
	}

	/**
	 * Selects the file, reads at offset 0 to find the total length with MWUtil.getLengthDG, then
	 * reads again from offset 0 in chunks until that length is covered. On failure the channel is
	 * released before the exception is rethrown.
	 */
	@SuppressWarnings("resource")
	private byte[] readBinary(CardChannel cc, DataGroup dg) throws SscdCVException {
		byte[] data = null;

		try {

			selectDG(dg, cc);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			int offset = 0;

			ResponseAPDU rsp = readSelectedDG(cc, offset);

			// The first read fails only if the status is outside 9000, 6282 and 6b00 and there is
			// also no data. Otherwise the first chunk gives the total length.
			if ((rsp.sw() != 0x9000) && (rsp.sw() != 0x6282) && (rsp.sw() != 0x6b00) && rsp.data() == null) {
				throw new SscdCVException("Could not read data from card: " + Integer.toHexString(rsp.sw()));
			}

			int dgLength = MWUtil.getLengthDG(rsp.data());

			while (offset < dgLength) {
				rsp = readSelectedDG(cc, offset);

				// A chunk with no data and an end-of-file status (6b00, 6282 or 9000) stops the
				// loop early. The bytes collected so far become the result.
				if(rsp.data() == null && ((rsp.sw() == 0x6b00) || (rsp.sw() == 0x6282) || (rsp.sw() == 0x9000))) { // no more data: end of file reached
					break;
				}
				if (rsp.data() == null) {
					throw new SscdCVException("Could not read data from card: " + Integer.toHexString(rsp.sw()));
				}
				
				// The final chunk is cut to the remaining length. With length 300, offset 256 and
				// a 256-byte chunk, only 44 bytes are written; the offset still advances by the
				// whole chunk, which ends the loop.
				if (!(rsp.data().length > (dgLength - offset))) {
					bos.write(rsp.data());
				} else {
					bos.write(rsp.data(), 0, (dgLength - offset));
				}
				offset += rsp.data().length;
			}

			data = bos.toByteArray();

		} catch (SscdCVException e) {
			try {
				releaseCardChannel();
			} catch (InvalidCardChannelException e1) {
			}
			throw e;
		} catch (IOException e) {
			try {
				releaseCardChannel();
			} catch (InvalidCardChannelException e2) {
			}
			String msg = e.getMessage();

			// With extended APDUs on, the I/O message gets a hint to retry without them, since
			// extended Le is the only difference the flag makes.
			if (useExtendedLengthAPDUs) {
				msg += "\nTry without extended APDUs";
			}

			throw new SscdCVException(msg);
		}
		return data;
	}

	/**
	 * READ BINARY with the offset split across P1 and P2, e.g. offset 300 becomes P1 0x01 and P2
	 * 0x2C. Offsets above 0x7FFF would set bit 8 of P1, which ISO 7816 reads as a
	 * short-file-identifier form.
	 */
	private ResponseAPDU readSelectedDG(CardChannel cc, Integer offset) throws CardTerminalException {
		CommandAPDU capdu = new CommandAPDU(50);
		capdu.setLength(0);
		capdu.append((byte) 0x00); // CLA
		capdu.append((byte) 0xB0); // INS
		capdu.append((byte) (offset >> 8)); // P1
		capdu.append((byte) (offset & 0xFF)); // P2
		// Le 0x00 asks for up to 256 bytes. The extended flag appends two more zero bytes, forming
		// a three-byte extended Le of 00 00 00, which asks for up to 65536 bytes.
		capdu.append((byte) 0x00); // LE

		if (useExtendedLengthAPDUs) {
			capdu.append((byte) 0x00);
			capdu.append((byte) 0x00);
		}

		return MWUtil.sendCommandAPDU(capdu, cc);
	}

}
