/*
 * Drives a smart card over an OpenCard channel. It selects applications and files with ISO 7816
 * SELECT, verifies and unblocks PINs, activates a file, reads a serial number, and runs a mutual
 * authentication whose derived keys open a secure-messaging channel. Most public methods follow
 * one pattern: allocate the card channel, re-select the applet through establishAppletConnection,
 * hand the channel to a private or channel-taking overload, and release the channel in finally.
 * readSerialNumber caches the serial it reads, and authIasEcc later uses that cached value instead
 * of asking the card. Failures come back as SscdException or EgovException carrying the status
 * word, or as false where an exception is caught and printed.
 */
package de.zaltevik.customers.mne.mw.activation.sscd.impl;

import de.cardcontact.opencard.service.CardServiceUnexpectedStatusWordException;
import de.cardcontact.opencard.service.isocard.IsoCardSelector;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;
import de.zaltevik.customers.mne.mw.activation.sscd.ifc.ConstantsSscd;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.DataGroup;
import de.zaltevik.customers.mne.mw.activation.sscd.ifc.SscdCardServiceInterface;
import de.zaltevik.customers.mne.mw.activation.sscd.ifc.SscdException;
import de.zaltevik.customers.mne.mw.activation.util.ISOCommandAPDU;
import de.zaltevik.customers.mne.mw.activation.util.MWUtil;
import de.zaltevik.customers.mne.mw.activation.util.securechannel.MBSecureChannel;
import de.zaltevik.customers.mne.mw.activation.util.securechannel.SecureChannelProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.iso.fs.CardFilePath;
import opencard.opt.service.CardServiceObjectNotAvailableException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;

public class SscdCardService
		extends CardService
		implements SscdCardServiceInterface {

	private static final int MAX_WRITE_BUF_LEN = 200;
	private byte[] pin = { 0x01, 0x02, 0x03, 0x04 };

	byte[] adminPinValue = { (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39 };

	/**
	 * Set only by readSerialNumber. authIasEcc uses it only when it is exactly 8 bytes long;
	 * otherwise it fetches the serial from the card with GET DATA.
	 */
	private byte[] cardSerialNumberFromEfSn;
	private boolean useExtendedLengthAPDUs = false;
	/**
	 * Holds the channel that selectApplet last obtained.
	 */
	private CardChannel theChannel;

	public SscdCardService() {

		// Cipher and Mac below are requested with provider "BC", and getInstance throws
		// NoSuchProviderException unless this provider is registered. Security.addProvider returns
		// -1 and adds nothing if a provider with the same name is already installed.
		BouncyCastleProvider bcprovider = new BouncyCastleProvider();
		java.security.Security.addProvider(bcprovider);
		this.establishAppletConnection();
	}

	@Override
	public void useExtendedLengthAPDUs(boolean extended) {
		this.useExtendedLengthAPDUs = extended;

	}

	/**
	 * Selects the master file 3F00, then an EF by file identifier under it, then reads 8 bytes.
	 * readSerialNumber drops the last two bytes of the buffer returned here, treating them as the
	 * status word.
	 */
	private byte[] getSn(CardChannel cc) throws SscdException, CardTerminalException {
		byte[] efSnFid = { (byte) 0xD0, (byte) 0x03 };
		byte[] rootFid = { (byte) 0x3F, (byte) 0x00 };

		// select rootDF
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xa4, (byte) 0x00, (byte) 0x00, rootFid);
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		// The status word is appended in decimal, so 0x6A82 appears in the message as 27266.
		if (rsp.sw() != 0x9000) {
			throw new SscdException("Could not select root file " + rsp.sw());
		}

		// select EF
		capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xa4, (byte) 0x02, (byte) 0x00, efSnFid);
		rsp = MWUtil.sendCommandAPDU(capdu, cc);
		if (rsp.sw() != 0x9000) {
			throw new SscdException(
					"Could not select file to get SerialNumber " + rsp.sw());
		}

		// read serial number 8 Bytes
		capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xb0, (byte) 0x00, (byte) 0x02, 8);
		// The READ BINARY above has P1=00 and P2=02, so reading starts at offset 2 and the first
		// two bytes of the EF are skipped.
		rsp = MWUtil.sendCommandAPDU(capdu, cc);
		if (rsp.sw() == 0x9000) {

			return rsp.getBuffer();

		} else {
			throw new SscdException("Could not read file to get SerialNumber" + rsp.sw());
		}

	}

	/**
	 * Selects the application by the AID in the path; in OpenCard the leading '#' marks an AID. A
	 * selector already stored as the channel state is reused; otherwise a new IsoCardSelector is
	 * built. If any caught exception occurs, its trace is printed and the channel obtained so far,
	 * which may be null, is returned instead of propagating.
	 */
	private CardChannel establishAppletConnection() {
		CardChannel cc = null;
		try {
			CardFilePath path = new CardFilePath("#E828BD080FD2504543432D654944");
			cc = getCardChannel();
			IsoCardSelector cardSelector = null;

			if (cc != null)
				cardSelector = (IsoCardSelector) cc.getState();
			if (cardSelector == null) {
				cardSelector = new IsoCardSelector(path);
			}
			// Select file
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
			//lock card channel
			allocateCardChannel();

			// This runs after allocateCardChannel, so the applet selection goes through the
			// channel this service holds until finally releases it.
			CardChannel cc = establishAppletConnection();
			return verify(cc, pin, id);

		} catch (EgovException e) {
			// If verification raises an EgovException, it is printed here, and the method falls
			// through to return false.
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}
		return false;
	}

	/**
	 * Delegates the VERIFY exchange for reference id to MWUtil on a channel the caller has already
	 * allocated.
	 */
	public boolean verify(CardChannel cc, byte[] pinBytes, byte id) throws EgovException {
		return MWUtil.verify(cc, pinBytes, id);

	}

	@Override
	public boolean selectApplet() throws SscdException {
		try {
			//lock card channel
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();

			// The channel is kept in theChannel before the SSCD selection, so the field is set
			// even when selectSscd throws.
			theChannel = cc;
			return selectSscd(cc);
		} catch (CardTerminalException e) {
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}

		return false;
	}

	/**
	 * Builds SELECT by name by hand: CLA, INS, P1, P2, Lc, then the AID. The 14-byte AID is the
	 * same byte sequence as the path used in establishAppletConnection.
	 */
	private boolean selectSscd(CardChannel cc) throws CardTerminalException, SscdException {
		// 50 is the buffer capacity. The 5 header bytes plus the 14 AID bytes make 19, which fits.
		CommandAPDU capdu = new CommandAPDU(50);

		byte[] adf = { (byte) 0xe8, (byte) 0x28, (byte) 0xbd, (byte) 0x08, (byte) 0x0f, (byte) 0xd2, (byte) 0x50,
				(byte) 0x45,
				(byte) 0x43, (byte) 0x43, (byte) 0x2d, (byte) 0x65, (byte) 0x49, (byte) 0x44 };

		capdu.append((byte) 0x00);
		capdu.append((byte) 0xa4);
		capdu.append((byte) 0x04); // Select by name
		capdu.append((byte) 0x0c); // No File control information returned after select
		// Lc is taken from the array length, 14 here, so editing the AID keeps the header
		// consistent.
		capdu.append((byte) adf.length);
		capdu.append(adf);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);

		// 6982 and 6988 get their own messages. Any other non-9000 status gives a generic message;
		// Integer.toHexString renders 0x6A82 as "6a82".
		if (rsp.sw() != 0x9000) {
			if (rsp.sw() == 0x6982)
				throw new SscdException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			else if (rsp.sw() == 0x6988)
				throw new SscdException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			else
				throw new SscdException("Could not select ADF (0x" + Integer.toHexString(rsp.sw()) + ")");
		}
		return true;
	}

	/**
	 * Same SELECT by name as selectSscd, but with an 11-byte AID, so Lc is 0x0B. verifyUserPin and
	 * verifyUserPuk call it before VERIFY.
	 */
	private boolean selectPki(CardChannel cc) throws CardTerminalException, SscdException {
		CommandAPDU capdu = new CommandAPDU(50);

		byte[] adf = { (byte) 0xF0, (byte) 0x49, (byte) 0x61, (byte) 0x73, (byte) 0x45, (byte) 0x63, (byte) 0x63,
				(byte) 0x52,
				(byte) 0x6F, (byte) 0x6F, (byte) 0x74 };

		capdu.append((byte) 0x00);
		capdu.append((byte) 0xa4);
		capdu.append((byte) 0x04); // Select by name
		capdu.append((byte) 0x0c); // No File control information returned after select
		capdu.append((byte) adf.length);
		capdu.append(adf);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);

		if (rsp.sw() != 0x9000) {
			if (rsp.sw() == 0x6982)
				throw new SscdException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			else if (rsp.sw() == 0x6988)
				throw new SscdException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			else
				throw new SscdException("Could not select ADF (0x" + Integer.toHexString(rsp.sw()) + ")");
		}
		return true;

	}

	@Override
	public void release() throws SscdException {
		try {
			// Resets the secure-channel singleton that authIasEcc opened. An
			// InvalidCardChannelException is replaced by an SscdException without the original
			// cause.
			MBSecureChannel.getInstance().reset();
		} catch (InvalidCardChannelException ex) {
			throw new SscdException("Reset SecureChannel failed!");
		}

	}

	/**
	 * SELECT EF (P1=02) by the data group's two-byte file identifier, with no FCI requested
	 * (P2=0C). Errors are raised as EgovException rather than SscdException.
	 */
	private void selectDG(DataGroup dg, CardChannel cc) throws CardTerminalException, EgovException {

		CommandAPDU capdu = new CommandAPDU(50);

		capdu.append((byte) 0x00);
		capdu.append((byte) 0xa4);
		capdu.append((byte) 0x02); // Select EF
		capdu.append((byte) 0x0C); // No File control information returned after select
		capdu.append((byte) 2);

		// Splits the FID into its high byte and low byte; for example, 0xD003 is sent as D0 then
		// 03.
		capdu.append((byte) (dg.getFid() >> 8));
		capdu.append((byte) (dg.getFid() & 0xFF));

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);

		if (rsp.sw() != 0x9000) {
			if (rsp.sw() == 0x6982) {
				throw new EgovException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else if (rsp.sw() == 0x6988) {
				throw new EgovException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else {

				throw new EgovException("Could not select file (0x" + Integer.toHexString(rsp.sw()) + ")");
			}
		}

	}

	@Override
	public byte[] selectDsDf() throws SscdException, CardTerminalException {

		try {
			// Nothing is caught here, so SscdException and CardTerminalException reach the caller
			// once the channel has been released.
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return selectDsDf(cc);
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * SELECT DF (P1=01) under the current DF, with P2=00 requesting FCI; the FCI itself is
	 * discarded. The method returns only the two status bytes, so callers can tell a normal
	 * selection from a 6283 result.
	 */
	private byte[] selectDsDf(CardChannel cc) throws SscdException, CardTerminalException {

		CommandAPDU capdu = new CommandAPDU(50);

		capdu.append((byte) 0x00);
		capdu.append((byte) 0xa4);
		capdu.append((byte) 0x01); // Select DF
		capdu.append((byte) 0x00); // Return FCI
		capdu.append((byte) 2);

		capdu.append(ConstantsSscd.DS_DF[0]);
		capdu.append(ConstantsSscd.DS_DF[1]);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);

		// 6283 is accepted alongside 9000. In ISO 7816-4, 6283 means the selected file is
		// deactivated, and isSscdActivated reads it that way.
		if ((rsp.sw() != 0x9000) && (rsp.sw() != 0x6283)) {
			if (rsp.sw() == 0x6982) {
				throw new SscdException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else if (rsp.sw() == 0x6988) {
				throw new SscdException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else {

				throw new SscdException("Could not select file (0x" + Integer.toHexString(rsp.sw()) + ")");
			}
		} else {
			byte[] sw = { (byte) rsp.sw1(), (byte) rsp.sw2() };
			return sw;
		}

	}

	@Override
	public boolean authIasEcc() throws SscdException {

		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return authIasEcc(cc);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}
		return false;
	}

	/**
	 * Performs mutual authentication: MSE SET, GET CHALLENGE, then a MUTUAL AUTHENTICATE that
	 * carries an encrypted and MACed block. It checks the card's reply and derives session
	 * encryption and MAC keys plus a send sequence counter, then opens the BAC secure channel with
	 * them. SscdException from a status word or a failed check is not caught here and propagates
	 * to the caller.
	 */
	public boolean authIasEcc(CardChannel cc) throws SscdException {
		try {
			final byte[] kEnc_Bytes = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00 };
			final byte[] kMac_Bytes = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00 };
			final byte[] ivBytes = { 0, 0, 0, 0, 0, 0, 0, 0 };
			// A 16-byte DESede key is two-key triple DES.
			final SecretKey kEnc = new SecretKeySpec(kEnc_Bytes, 0, 16, "DESede");
			final SecretKey kMac = new SecretKeySpec(kMac_Bytes, 0, 16, "DESede");

			// Host nonce, host serial and host key share are random for every call. Only RND_IFD
			// and K_IFD are used again after encryption.
			final byte[] RND_IFD = new byte[8];
			final byte[] SN_IFD = new byte[8];
			final byte[] K_IFD = new byte[32];
			new SecureRandom().nextBytes(RND_IFD);
			new SecureRandom().nextBytes(SN_IFD);
			new SecureRandom().nextBytes(K_IFD);

			byte[] cardSerialNo;
			if ((this.cardSerialNumberFromEfSn != null) && (this.cardSerialNumberFromEfSn.length == 8)) {
				cardSerialNo = this.cardSerialNumberFromEfSn;
			} else {
				// GET DATA (CB 7F FF) for 8 bytes. getBytes includes the two status bytes, so they
				// are cut off; for example, a 10-byte response yields an 8-byte serial.
				CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xCB, (byte) 0x7F, (byte) 0xFF, 8);
				ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
				if (rsp.sw() != 0x9000)
					throw new SscdException(rsp.sw());
				cardSerialNo = Arrays.copyOfRange(rsp.getBytes(), 0, rsp.getLength() - 2);
			}

			byte[] cData = { (byte) 0x80, 0x01, 0x0C // - Cryptographic algorithm reference
					, (byte) 0x83, 0x01, (byte) 0x84 // - Private key reference = 0x84
			};
			CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x22, (byte) 0xC1, (byte) 0xA4, cData);
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());

			capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, 8);
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());
			// The challenge is the response without its status word: 8 bytes for the Le of 8
			// requested above.
			byte[] cardChallenge = Arrays.copyOfRange(rsp.getBytes(), 0, rsp.getLength() - 2);

			byte[] concatenateArray = Arrays.concatenate(RND_IFD, SN_IFD);
			concatenateArray = Arrays.concatenate(concatenateArray, cardChallenge);
			// RND.IFD‖SN.IFD‖RND.ICC‖SN.ICC‖K.IFD is 8+8+8+8+32 = 64 bytes, which is eight DES
			// blocks. NoPadding requires a multiple of 8, so a serial or challenge of another
			// length makes doFinal throw IllegalBlockSizeException, and the call returns false.
			concatenateArray = Arrays.concatenate(concatenateArray, cardSerialNo, K_IFD);

			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, kEnc, new IvParameterSpec(ivBytes));
			byte[] encBytes = cipher.doFinal(concatenateArray);

			// padForDes turns the 64-byte cryptogram into 72 bytes before the retail MAC, which
			// yields 8 bytes.
			byte[] macBytes = createMac(encBytes, kMac);

			byte[] cDataAuth = Arrays.concatenate(encBytes, macBytes);

			// The command data is 64 bytes of cryptogram plus 8 bytes of MAC, 72 in all.
			capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x82, (byte) 0x00, (byte) 0x00, cDataAuth, 0);
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());

			// The reply is read as a 64-byte cryptogram followed by an 8-byte MAC. Any trailing
			// status bytes in getBytes fall outside these ranges.
			byte[] eICC = Arrays.copyOfRange(rsp.getBytes(), 0, 64);
			byte[] mICC = Arrays.copyOfRange(rsp.getBytes(), 64, 72);

			// The MAC is checked before decryption, so a reply with a wrong MAC is never
			// decrypted.
			byte[] macV = createMac(eICC, kMac);
			if (!Arrays.areEqual(macV, mICC))
				throw new SscdException("MAC verification failed");
			// The plaintext is read at fixed offsets: the card nonce at 0..8, the echoed host
			// nonce at 16..24 and the card key share at 32..64. Bytes 8..16 and 24..32 are not
			// checked.
			byte[] decrypted = decrypt(eICC, kEnc, ivBytes);
			byte[] rRND_ICC = Arrays.copyOfRange(decrypted, 0, 8);
			byte[] rRndIfd = Arrays.copyOfRange(decrypted, 16, 24);
			byte[] K_ICC = Arrays.copyOfRange(decrypted, 32, 64);
			if (!Arrays.areEqual(rRND_ICC, cardChallenge)) {
				throw new SscdException("RND.ICC verification failed");
			}
			if (!Arrays.areEqual(rRndIfd, RND_IFD)) {
				throw new SscdException("RND.IFD verification failed");
			}
			byte[] kSeed = new byte[0];
			// The key seed is the byte-wise XOR of the two 32-byte shares; for example, 0x5A ^
			// 0x0F = 0x55. Arrays.append allocates a new array each round.
			for (int round = 0; round < 32; round++) {
				kSeed = Arrays.append(kSeed, (byte) (K_ICC[round] ^ K_IFD[round]));

			}

			// SHA-1 gives 20 bytes, and the first 16 become a two-key 3DES key. Counter 00000001
			// yields the encryption key and 00000002 the MAC key, so the two keys differ from the
			// same seed.
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] appendix = { 0, 0, 0, 1 };
			byte[] kSeedAppended = Arrays.concatenate(kSeed, appendix);
			byte[] sk_Enc = Arrays.copyOfRange(md.digest(kSeedAppended), 0, 16);

			md.reset();
			appendix = new byte[] { 0, 0, 0, 2 };
			kSeedAppended = Arrays.concatenate(kSeed, appendix);
			byte[] sk_Mac = Arrays.copyOfRange(md.digest(kSeedAppended), 0, 16);

			// The SSC is the last 4 bytes of the card challenge followed by the last 4 bytes of
			// RND_IFD. For a challenge 11..88 and a RND_IFD A1..A8, it is 55 66 77 88 A5 A6 A7 A8.
			byte[] temp1 = Arrays.copyOfRange(cardChallenge, 4, 8);
			byte[] temp2 = Arrays.copyOfRange(RND_IFD, 4, 8);
			byte[] ssc = Arrays.concatenate(temp1, temp2);

			System.out.println("Authentication done. SM Keys generated and ready for usage.");

			SecretKey kenc_secretKey = new SecretKeySpec(sk_Enc, "DESede");
			SecretKey kmac_secretKey = new SecretKeySpec(sk_Mac, "DESede");

			// From here on, the secure channel holds the session keys; release() resets it.
			MBSecureChannel.openSecureChannel(kenc_secretKey, kmac_secretKey, SecureChannelProtocol.BAC, ssc);
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException ex) {
			ex.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Computes the ISO 9797-1 algorithm 3 (retail) MAC from Bouncy Castle over the input after
	 * padForDes.
	 */
	private static byte[] createMac(byte[] input, SecretKey kMac) throws InvalidKeyException, IllegalStateException,
			IOException, NoSuchAlgorithmException, NoSuchProviderException {
		Mac macV = Mac.getInstance("ISO9797ALG3MAC", "BC");
		macV.init(kMac);
		return macV.doFinal(padForDes(input));
	}

	/**
	 * 3DES-CBC decryption without padding, so the input length must be a multiple of 8; the
	 * 64-byte cryptogram qualifies.
	 */
	private static byte[] decrypt(byte[] input, SecretKey kEnc, byte[] iv) throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, kEnc, new IvParameterSpec(iv));
		return cipher.doFinal(input);

	}

	/**
	 * Appends 0x80 and then missingByte-1 zero bytes, where missingByte is the length mod 8, or 8
	 * when that remainder is 0. The 64-byte input used here gets 0x80 plus seven zeros and becomes
	 * 72 bytes.
	 */
	private static byte[] padForDes(byte[] inputByte) throws IOException {

		int missingByte = inputByte.length % 8;
		if (missingByte == 0)
			missingByte = 8;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(inputByte);
		bos.write(0x80);
		for (int i = 1; i < missingByte; i++)
			bos.write(0x00);
		return bos.toByteArray();
	}

	/**
	 * VERIFY with reference 0x82, sent to whatever is currently selected. A non-9000 status throws
	 * SscdException with the status word; terminal errors return false.
	 */
	public boolean verifyRadPin(CardChannel cc, byte[] pin) throws SscdException {
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x82, pin);

		ResponseAPDU rsp;
		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean verifyAdminPin(byte[] pin) throws SscdException {
		//lock card channel
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			// VERIFY uses reference 0x83 in the overload below.
			return verifyAdminPin(cc, pin);
		} catch (SscdException e) {
			// Passed on, so a wrong PUK keeps its status word.
			throw e;
		} catch (Exception e) {
			// Every failure except SscdException is printed and becomes false.
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}
		return false;
	}

	public boolean verifyAdminPin(CardChannel cc, byte[] pin) throws SscdException {
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x83, pin);

		ResponseAPDU rsp;
		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean activateFile() throws SscdException {
		//lock card channel
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			// ACTIVATE FILE (INS 44) is sent with no SELECT beforehand, so the card applies it to
			// the file that is current after establishAppletConnection.
			return activateDsDf(cc);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}
		return false;
	}

	private boolean activateDsDf(CardChannel cc) throws SscdException {
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x44, (byte) 0x00, (byte) 0x00, 0);

		ResponseAPDU rsp;
		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
		}
		return false;

	}

	@Override
	public boolean isSscdActivated() throws SscdException, CardTerminalException {

		// selectDsDf returns only 9000 or 6283 and throws for any other status, so the result is
		// true when the DF is selected normally and false when the card reports it as deactivated.
		byte[] sw = selectDsDf();
		if (sw[0] == (byte) 0x90 && sw[1] == (byte) 0x00)
			return true;
		else if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x83)
			return false;
		else if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x82)
			return false;
		else
			throw new SscdException("DS_DF not activated but not locked as well.");

	}

	@Override
	public boolean unblockRadPin(byte[] newPin) throws SscdException {

		//lock card channel
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			// Any failure, including a status-word SscdException, is printed and returns false.
			return unblockRadPin(cc, newPin);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}
		return false;
	}

	/**
	 * RESET RETRY COUNTER (INS 2C) with P1=02, which in ISO 7816-4 carries only the new reference
	 * data, for reference 0x82.
	 */
	private boolean unblockRadPin(CardChannel cc, byte[] newPin) throws SscdException {
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x2C, (byte) 0x02, (byte) 0x82, newPin);
		ResponseAPDU rsp;
		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean verifyRadPin(byte[] pin) throws SscdException {
		//lock card channel
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			// Unlike verifyUserPin, a wrong PIN here is printed and reported as false rather than
			// thrown.
			return verifyRadPin(cc, pin);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}
		return false;
	}

	@Override
	public boolean verifyUserPin(byte[] pin) throws SscdException {
		//lock card channel
		try {
			allocateCardChannel();

			CardChannel cc = establishAppletConnection();

			return verifyUserPin(cc, pin);
		} catch (SscdException e) {
			e.printStackTrace();
			// The message gets a prefix, and the card's status word is kept so callers can still
			// inspect it.
			throw new SscdException("PIN verification failed. " + e.getMessage(), e.getSw());
		} catch (CardTerminalException e) {
			// A terminal error has no status word, so the new exception is built without one.
			throw new SscdException("PIN verification failed. " + e.getMessage());
		} finally {
			releaseCardChannel();
		}

	}

	public boolean verifyUserPin(CardChannel cc, byte[] pin) throws SscdException, CardTerminalException {
		// The PKI application is selected first. A failing SELECT throws from here, outside the
		// try below, so the public overload wraps it.
		selectPki(cc);

		// VERIFY with reference 0x81. A wrong PIN throws SscdException with its status word;
		// terminal errors during this send return false.
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x81, pin);

		ResponseAPDU rsp;
		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public byte[] selectEfTokenInfo() throws SscdException, CardTerminalException {

		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return selectEfTokenInfo(cc);
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * SELECT EF (P1=02) with FCI requested. As in selectDsDf, both 9000 and 6283 count as success,
	 * and only the status bytes are returned.
	 */
	private byte[] selectEfTokenInfo(CardChannel cc) throws SscdException, CardTerminalException {
		CommandAPDU capdu = new CommandAPDU(50);

		capdu.append((byte) 0x00);
		capdu.append((byte) 0xa4);
		capdu.append((byte) 0x02); // Select EF
		capdu.append((byte) 0x00); // Return FCI
		capdu.append((byte) 2);

		capdu.append(ConstantsSscd.EF_TOKENINFO[0]);
		capdu.append(ConstantsSscd.EF_TOKENINFO[1]);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);

		if ((rsp.sw() != 0x9000) && (rsp.sw() != 0x6283)) {
			if (rsp.sw() == 0x6982) {
				throw new SscdException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else if (rsp.sw() == 0x6988) {
				throw new SscdException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			} else {

				throw new SscdException("Could not select file (0x" + Integer.toHexString(rsp.sw()) + ")");
			}
		} else {
			byte[] sw = { (byte) rsp.sw1(), (byte) rsp.sw2() };
			return sw;
		}
	}

	@Override
	public byte[] selectADF() throws SscdException, CardTerminalException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return selectADF(cc);
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * SELECT by name with a second 14-byte AID. It returns only in the 9000 case, so the returned
	 * bytes are then 90 00.
	 */
	private byte[] selectADF(CardChannel cc) throws CardTerminalException, SscdException {

		CommandAPDU capdu = new CommandAPDU(50);

		byte[] adf = { (byte) 0xe8, (byte) 0x28, (byte) 0xbd, (byte) 0x08, (byte) 0x0f, (byte) 0xd2, (byte) 0x50,
				(byte) 0x47,
				(byte) 0x65, (byte) 0x6e, (byte) 0x65, (byte) 0x72, (byte) 0x69, (byte) 0x63 };

		capdu.append((byte) 0x00);
		capdu.append((byte) 0xa4);
		capdu.append((byte) 0x04); // Select by name
		capdu.append((byte) 0x0c); // No File control information returned after select
		capdu.append((byte) adf.length);
		capdu.append(adf);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);

		if (rsp.sw() != 0x9000) {
			if (rsp.sw() == 0x6982)
				throw new SscdException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
			else if (rsp.sw() == 0x6988)
				throw new SscdException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
			else
				throw new SscdException("Could not select ADF (0x" + Integer.toHexString(rsp.sw()) + ")");
		} else {
			byte[] sw = { (byte) rsp.sw1(), (byte) rsp.sw2() };
			return sw;
		}
	}

	@Override
	public byte[] readSerialNumber() throws SscdException, CardTerminalException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return readSerialNumber(cc);
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * Reads the serial and caches it without its last two bytes; a 10-byte buffer becomes the
	 * 8-byte serial that authIasEcc then reuses.
	 */
	private byte[] readSerialNumber(CardChannel cc) throws CardTerminalException, SscdException {
		this.cardSerialNumberFromEfSn = getSn(cc);
		this.cardSerialNumberFromEfSn = Arrays.copyOfRange(this.cardSerialNumberFromEfSn, 0,
				this.cardSerialNumberFromEfSn.length - 2);
		return this.cardSerialNumberFromEfSn;

	}

	@Override
	public boolean verifyUserPuk(byte[] puk) throws SscdException {

		//lock card channel
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verifyUserPuk(cc, puk);
		} catch (SscdException e) {
			e.printStackTrace();
			// The message gets a prefix and keeps the status word, as in verifyUserPin, but the
			// trace is printed first.
			throw new SscdException("PUK verification failed. " + e.getMessage(), e.getSw());
		} catch (CardTerminalException e) {
			e.printStackTrace();
			throw new SscdException("PUK verification failed. " + e.getMessage());
		} finally {
			releaseCardChannel();
		}

	}

	/**
	 * Selects the master file, then the ADF by AID, then the PKI application, and only then sends
	 * VERIFY with reference 0x82. verifyRadPin sends the same reference without these selections.
	 */
	public boolean verifyUserPuk(CardChannel cc, byte[] puk) throws SscdException, CardTerminalException {

		byte[] rootFid = { (byte) 0x3F, (byte) 0x00 };
		// select rootDF
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xa4, (byte) 0x00, (byte) 0x00, rootFid);
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		if (rsp.sw() != 0x9000) {
			// As in getSn, the status word is appended in decimal.
			throw new SscdException("Could not select root file " + rsp.sw());
		}

		selectADF(cc);

		selectPki(cc);
		capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x82, puk);

		try {
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
		}
		return false;
	}
}
