/*
 * Talks to a smart card over OpenCard Framework channels to select its applet, read and write
 * elementary files, verify PINs and run PACE, which ends by opening MBSecureChannel with the
 * derived keys. Each public entry point allocates the card channel, reselects the applet path
 * through establishAppletConnection, hands off to a private helper that builds raw ISO 7816 APDUs,
 * and releases the channel again. PACE runs in a fixed order: EF.CardAccess supplies the protocol
 * OID and curve id, then MSE:Set AT, encrypted nonce, mapping, key agreement and mutual
 * authentication follow. The useExtendedLengthAPDUs flag and the shared SelectedApplet name carry
 * state from one call to the next.
 */
package de.zaltevik.customers.mne.mw.activation.egov.impl;

import de.cardcontact.opencard.service.CardServiceUnexpectedStatusWordException;
import de.cardcontact.opencard.service.isocard.IsoCardSelector;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.DataGroup;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovCardServiceInterface;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;
import de.zaltevik.customers.mne.mw.activation.protocol.container.PACEInfo;
import de.zaltevik.customers.mne.mw.activation.protocol.util.PaceUtil;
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
import java.util.Arrays;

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
import opencard.core.util.HexString;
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

public class EgovCardService extends CardService implements EgovCardServiceInterface {
 
	private static final int MAX_WRITE_BUF_LEN = 200;
	private byte[] pin = { (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04};
	
	/**
	 * When true, READ BINARY commands carry a three-byte extended Le so one response can return
	 * more than 256 bytes; it also adds a hint to I/O error text and makes a 6700 status fail
	 * readDataGroup outright.
	 */
	private boolean useExtendedLengthAPDUs = false;
	
    /**
     * Registers Bouncy Castle for the whole process (JCA ignores a second provider with the same
     * name), then runs the applet path selection once at construction.
     */
    public EgovCardService() {
        BouncyCastleProvider bcprovider = new BouncyCastleProvider();
        Security.addProvider(bcprovider);
        
        establishAppletConnection();
    }
   
	@Override
	public void useExtendedLengthAPDUs(boolean b){
		useExtendedLengthAPDUs = b;
	}
	
	@Override
	public byte[] readDataGroup(byte[] fid) throws EgovException {
		allocateCardChannel();
		CardChannel cc = establishAppletConnection();
		byte[] dataGroup = readDataGroup(cc, fid);
		releaseCardChannel();
		return dataGroup;
	}
	
	/*
	 * Read file specified by fid from egov
	 */

	@Override
	public byte[] readDataGroup(CardChannel cc, byte[] fid) throws EgovException {	
		byte[] data;

		try{			    
	        // SELECT (INS A4) with P1 02 picks an elementary file by identifier under the current
	        // DF; its status is not checked here.
	        CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x00, fid);
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int offset = 0;
			
			// The first READ BINARY at offset 0 decides the checks below and whether the loop
			// starts at all.
			rsp = readSelectedDG(cc, offset);
			
			// A card that rejects the extended Le answers 6700 (wrong length); this is reported
			// with a hint instead of being retried in short form.
			if (useExtendedLengthAPDUs && rsp.sw() == 0x6700 ) {
				throw new EgovException("Wrong Length. Extended Length probably not supported.");
			}

			// Fails only when the status is none of 9000, 6282 (end of file reached early) or 6B00
			// (offset outside the file) and no data came back at all.
			if (rsp.sw() != 0x9000 && rsp.sw() != 0x6282 && rsp.sw() != 0x6b00 && rsp.data() == null){				
				throw new EgovException("Could not read data from card: " + Integer.toHexString(rsp.sw()));
			}
		
			// The first block counts; reading goes on while the card answers 9000 with a block of
			// at least 0xDF (223) bytes, and a shorter block is taken as the last one.
			if (rsp.data() != null) {
				bos.write(rsp.data());
				offset += rsp.data().length;
			}
			while (rsp.sw() == 0x9000  && rsp.data().length >= 0xDF){
				rsp = readSelectedDG(cc, offset);								
				// An empty response with one of these end statuses means the offset has run past
				// the file's end.
				if (rsp.data() == null && (rsp.sw() == 0x6b00 || rsp.sw() == 0x6282 || rsp.sw() == 0x9000)){
					break;
				}
				if (rsp.data() == null) {
					throw new EgovException("Could not read data from card: " + Integer.toHexString(rsp.sw()));
				}
				bos.write(rsp.data());
				// The next READ BINARY starts where this block ended, with the offset split into
				// P1 and P2.
				offset += rsp.data().length;
			}
			data =bos.toByteArray();

		} catch (IOException e) {
			// The channel is released here because the exception skips the release call in the
			// fid-only wrapper.
			try {
				releaseCardChannel();
			} catch (InvalidCardChannelException e1) {}
			String msg = e.getMessage();
			if(useExtendedLengthAPDUs){
				msg += "\nTry without extended APDUs";
			}
			throw new EgovException(msg);
		}	

		return data;
	}



	@Override
	public void writeDataGroup(byte[] fid, byte[] contents) throws EgovException {

		try{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			
			// Selects the target file; any status other than 9000 aborts before anything is
			// written.
			CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x00, fid);
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			
			if(rsp.sw() != 0x9000){
				throw new EgovException("Could not select file");
			}

			
			int offset = 0;
			// Writes go out in blocks of at most 0xDF (223) bytes: 500 bytes of contents become
			// UPDATE BINARY commands at offsets 0, 223 and 446 with lengths 223, 223 and 54.
			int standardBlockSize = 0xDF; 
			int blockSize = contents.length > standardBlockSize ? standardBlockSize : contents.length;
			int writtenData = 0;
			
			// Empty contents give blockSize 0, so the loop never runs and only the SELECT is sent.
			while(rsp.sw() == 0x9000 && offset < contents.length){
				byte[] chunk = Arrays.copyOfRange(contents, offset, offset + blockSize);
				// UPDATE BINARY (INS D6) puts the file offset in P1 (high byte) and P2 (low byte);
				// offset 446 goes out as P1 01, P2 BE.
				capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xD6, (byte) (offset>>8) , (byte) (offset&0xFF) , chunk);			
				rsp = MWUtil.sendCommandAPDU(capdu,cc);
				if(rsp.sw() != 0x9000){
					throw new EgovException("Could not update file");
				}
				
				offset += blockSize;
				// The last block shrinks to the bytes still left, and the loop ends once offset
				// reaches contents.length.
				blockSize = contents.length - offset > standardBlockSize ? standardBlockSize : contents.length - offset;
			}
	

		} catch (EgovException e){
			// Passed on as is; the finally block releases the channel on every path.
			throw e;
		} catch (IOException e) {
			throw new EgovException(e);
		} finally{
			releaseCardChannel();
		}	
	}


	
	/**
	 * Reuses the IsoCardSelector stored as the channel state when there is one, otherwise creates
	 * one for the applet path, then selects that path on the channel. The listed exceptions are
	 * printed, not thrown, so a caller may receive a null channel or one where the path was never
	 * selected.
	 */
	private CardChannel establishAppletConnection(){	 
		CardChannel cc = null;
		
		try {
			CardFilePath path = new CardFilePath("#4D4F4E54454E4547524F");
		
			cc = getCardChannel();
			IsoCardSelector cardSelector = null;
			if(cc != null){
			  cardSelector = (IsoCardSelector) cc.getState();
			}
			if(cardSelector == null){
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
	
    private boolean selectEgov(CardChannel cc) throws EgovException, CardTerminalException{
		// Skips the SELECT when SelectedApplet already names "egov"; otherwise it sends SELECT by
		// AID (P1 04, P2 0C, so no FCI is returned) and records the name only after 9000, which
		// leaves the cached name unchanged on failure.
		if(SelectedApplet.equals(SelectedApplet.EGOV)){
			return true;
		}
		
		
    	String defaultAID = "4D4F4E54454E4547524F";
		byte cla = (byte) 0x00;
		byte ins =  (byte) 0xA4;
		byte p1 = (byte) 0x04;
		byte p2 = (byte) 0x0C;
		byte[] cData = HexString.parseHexString(defaultAID);
		
		CommandAPDU cmd = new ISOCommandAPDU(cla, ins, p1, p2, cData);
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd,cc);
		if(rsp.sw() != 0x9000){
			throw new EgovException(rsp.sw());
		}
		// The cached name stays until someone resets it; establishPaceWithoutTerminal clears it
		// after authentication so the next call sends a real SELECT.
		SelectedApplet.SetName(SelectedApplet.EGOV);
        return true;
	}
	
	@Override
	public boolean verify(byte[] pin, byte id) throws EgovException{
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verify(cc, pin, id);
		} catch (EgovException e){
			// Passed on, so a wrong PIN keeps its status word.
			e.printStackTrace();
			throw e;
		}finally{
			releaseCardChannel();
		}
	}
	
	public boolean verify(CardChannel cc, byte[] pinBytes, byte id) throws EgovException{
		return MWUtil.verify(cc, pinBytes, id);
	}
	
	@Override
	public boolean selectApplet() throws EgovException {
		try {
			allocateCardChannel();
            CardChannel cc = establishAppletConnection();
            // Returns true when the applet was cached or the SELECT answered 9000; terminal errors
            // are printed and give false.
            return selectEgov(cc);	
		} catch (CardTerminalException e) {
			e.printStackTrace();
		} finally{
			releaseCardChannel();
		}
		return false;
	}

	   @Override
	    public void release() throws EgovException{
	            try {
					// Resets the process-wide MBSecureChannel instance that paceProtocol opens; a
					// failure is rethrown as EgovException.
					MBSecureChannel.getInstance().reset();
				} catch (InvalidCardChannelException ex) {
					throw new EgovException("Reset SecureChannel failed!");
				}
	    }

	@Override
	public PACEInfo authenticate(String input, String keyIdentifier) throws IOException {
		// String.getBytes() uses the platform default charset, so non-ASCII input depends on the
		// JVM's default.
		byte[] inputByte = input.getBytes();
		byte keyId;
		// Only "can", in any letter case, selects key reference 2; every other identifier falls
		// back to reference 1.
		if(keyIdentifier.toLowerCase().equals("can")){
			keyId = 2; // CAN
		}
		else{
			keyId = 1;
		}
				
		// A null OID makes establishPaceWithoutTerminal take the algorithm from EF.CardAccess.
		return authenticatePacePCSC(inputByte, keyId, null);		
	}
	
	    private PACEInfo authenticatePacePCSC(byte[] paceKey, byte keyId, String paceOID) throws EgovException 
	    {
	        PACEInfo paceInfo = null;
	       
	        try {
	            allocateCardChannel();
	            
				CardChannel cc = establishAppletConnection();
				
	            try {
	                paceInfo = establishPaceWithoutTerminal(cc,paceKey, keyId,paceOID);
	            } catch (EgovException e){
	                throw e;
	            } 
	            catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException | InvalidAlgorithmParameterException | IOException | RuntimeException e) {
	               
	               // Crypto, parsing and runtime failures are printed and rewrapped keeping only
	               // their message, so callers see one exception type.
	               e.printStackTrace();
	               throw new EgovException(e.getMessage());              
	                
	            }
	        } catch (IOException e1) {
	        	// I/O errors from channel allocation or the card surface as EgovException with the
	        	// same message.
	        	throw new EgovException(e1.getMessage());
			}
	        finally
	        {
	            releaseCardChannel();
	        }
	        return paceInfo;
	    }

	
	private PACEInfo establishPaceWithoutTerminal(CardChannel cc, byte[] paceKey, byte keyId, String paceOID) throws EgovException, IOException, NoSuchAlgorithmException, NoSuchProviderException, RuntimeException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, InvalidAlgorithmParameterException
	{       
		
		byte[] cardAccess = null;
		byte ecCurveID = 0;
		String numberOID = null;
		byte[] oidByte = null;
		try
		{
			// EF.CardAccess is parsed as TLV; its text supplies the algorithm OID, unless the
			// caller fixed one, and the curve id listed after that OID.
			cardAccess = readBinary(cc, DataGroup.CardAccess);
			String tlvCardAccess = TLVUtil.getTLV(cardAccess);
			
			if (paceOID == null) {
			    numberOID = OIDTable.GetAlgorithm(tlvCardAccess);
			} else {
			    numberOID = paceOID;
			}
		
			oidByte = OIDTable.OID2Byte(numberOID); 
			ecCurveID = TLVUtil.findCurveIdAfterPaceOID(tlvCardAccess,numberOID);
		}
		catch(EgovException e)
		{
			// selectDG puts the status into its message, so a 6A82 answer for EF.CardAccess is
			// reported as "SAC not supported".
			if (e.getMessage().contains("Could not select file (0x6a82)")){
				throw new EgovException("SAC not supported");
			}
			
			throw new EgovException(e);
		}
		catch(IOException e)
		{
			// Only a malformed TLV structure gets its own message in this branch; any other
			// error is passed on with its own.
			if (e.getMessage().contains("incorrect TLV Structure")){
				throw new EgovException("Couldn't parse TLV Structure of EF.CardAccess");
			}
			throw new EgovException(e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new EgovException("Unknown Exception");
		}
		
		// A caller-supplied secret becomes the PACE key through KDF counter 3, with the last byte
		// of the OID encoding as the third argument; without one, getAuthKeys asks the CHV dialog,
		// which must be set.
		if ( paceKey != null)
		{
		   	
			// PIN is in buffer
			paceKey = PaceUtil.KDF(paceKey, (byte) 0x03, oidByte[oidByte.length -1]);
		}
		else
		{
			// No PIN in buffer, we need to use the terminal
		
			if (getCHVDialog() == null)
				throw new EgovException("CHV Dialog not set");
		
			paceKey = getAuthKeys(keyId, oidByte[oidByte.length -1]);
		}
		
		PACEInfo paceInfo = paceProtocol(cc, paceKey, numberOID,  ecCurveID, keyId);
		
		// Clears the cached applet name so the next selectEgov sends a real SELECT instead of
		// relying on the cache.
		SelectedApplet.SetName("");
		return paceInfo;

	}
	
	/**
	 * Reads a whole file whose length MWUtil.getLengthDG derives from the first block; the loop
	 * then requests blocks from offset 0 again until that many bytes are collected. For a 300-byte
	 * file answered in 256-byte blocks, the reads at offsets 0 and 256 write 256 and then 44
	 * bytes, dropping anything past the length.
	 */
	private byte[] readBinary(CardChannel cc, DataGroup dg) throws EgovException {
		byte[] data = null;
		try {		
			selectDG(dg, cc);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int offset = 0;
			ResponseAPDU rsp = readSelectedDG(cc, offset);
			
			if (rsp.sw() != 0x9000 && rsp.sw() != 0x6282  && rsp.sw() != 0x6b00 && rsp.data() == null){
				throw new EgovException("Could not read data from card: " + Integer.toHexString(rsp.sw()));
			}
			
			int dgLength = MWUtil.getLengthDG(rsp.data());
			
			while (offset < dgLength) {
				rsp = readSelectedDG(cc, offset);
				
				if (rsp.data() == null && (rsp.sw() == 0x6b00 || rsp.sw() == 0x6282 || rsp.sw() == 0x9000)){
					break;
				}
				if (rsp.data() == null) {
					throw new EgovException("Could not read data from card: " + Integer.toHexString(rsp.sw()));
				}
				if (rsp.data().length > (dgLength - offset)){
					bos.write(rsp.data(), 0, dgLength - offset);
				}
				else{
					bos.write(rsp.data());
				}
				
				offset += rsp.data().length;
			}
			
			data = bos.toByteArray();
			
		} catch (EgovException e) {
			// On either failure the channel is released before the exception leaves, so the
			// calling PACE path does not hold it.
			try {
				releaseCardChannel();
			} catch (InvalidCardChannelException e1) {}
			throw e;
		} catch (IOException e) {
			try {
				releaseCardChannel();
			} catch (InvalidCardChannelException e1) {}
			String msg = e.getMessage();
			if(useExtendedLengthAPDUs){
				msg += "\nTry without extended APDUs";
			}
			throw new EgovException(msg);
		}	
		
		
		return data;
	}
	/**
	 * SELECT by file identifier with P2 0C (no response data); the 16-bit FID goes out high byte
	 * first, so 0x0102 becomes 01 02. Statuses 6982 and 6988 get their own messages, and every
	 * other failure keeps the "(0x...)" text that establishPaceWithoutTerminal matches on.
	 */
	private void selectDG(DataGroup dg, CardChannel cc) throws CardTerminalException, EgovException{
		
		   CommandAPDU capdu = new CommandAPDU(50);		// allow apdu expansion for secure channel
	        capdu.append((byte) 0x00);	// cla
	        capdu.append((byte) 0xA4);	// ins
	        capdu.append((byte) 0x02);	// p1
	        capdu.append((byte) 0x0C);	// p2, empty response data field
	
	        capdu.append((byte) 0x02);				 	// lc
	        capdu.append((byte) (dg.getFid()>>8));		// data
	        capdu.append((byte) (dg.getFid()&0x00FF));	// data
	        
	      
	        ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
	        if (rsp.sw() != 0x9000) {
	        	if(rsp.sw() == 0x6982){
	        		throw new EgovException("Security Conditions not satisfied (0x" + Integer.toHexString(rsp.sw()) + ")");
	        	}
	        	else if(rsp.sw() == 0x6988){
	        		throw new EgovException("Secure Channel not available (0x" + Integer.toHexString(rsp.sw()) + ")");
	        	}
	            throw new EgovException("Could not select file (0x" + Integer.toHexString(rsp.sw()) + ")");
	        }		
	}

	
	/**
	 * READ BINARY (INS B0) with the offset in P1/P2 and Le 00, which asks for up to 256 bytes; in
	 * extended mode the two added zero bytes form the three-byte Le 000000, asking for up to
	 * 65536. Offset 300 goes out as P1 01, P2 2C.
	 */
	private ResponseAPDU readSelectedDG(CardChannel cc ,Integer offset) throws CardTerminalException{

		CommandAPDU capdu = new CommandAPDU(50);		// allow apdu expansion for secure channel
		capdu.setLength(0);

		capdu.append((byte) 0x00);	// cla
		capdu.append((byte) 0xB0);	// ins
		capdu.append((byte) (offset >> 8));	// p1 = parameter byte 1
		capdu.append((byte) (offset & 0xFF));	// p2 = parameter byte 2
		capdu.append((byte) 0);		// le
		
		if(useExtendedLengthAPDUs){
			capdu.append((byte) 0);
			capdu.append((byte) 0);
		}

		return MWUtil.sendCommandAPDU(capdu,cc);
	}

  
    /**
     * Asks the CHV dialog for the secret of this key reference. Numeric, non-empty input becomes
     * the key: for reference 8 its decimal value is turned by MWUtil.fetoOS into 16 bytes, and
     * other references go through KDF counter 3 with the given byte, which callers take from the
     * OID. Non-numeric or empty input returns null.
     */
    private byte[] getAuthKeys(byte keyIdentifier, byte keyLength) throws NoSuchAlgorithmException, NoSuchProviderException, IOException, RuntimeException
    {
        CHVDialog chvDialog = getCHVDialog();
        byte[] hashedPin = null;
       
        String input = chvDialog.getCHV(keyIdentifier);
        
        if (MWUtil.isNumeric(input) && !input.equals("")){    
	        if(keyIdentifier == 8)
	            hashedPin = MWUtil.fetoOS(new BigInteger(input, 10), 16);
	        else
	            hashedPin = PaceUtil.KDF(input.getBytes(), (byte) 0x03, keyLength);
	        return hashedPin;
        }
        else{
        	return null;
        }        
    }

    /**
     * Runs PACE on an elliptic curve: it decrypts the card's nonce with the password key, derives
     * a mapped generator from that nonce and a first ECDH point, runs a second ECDH on the mapped
     * generator, derives kEnc and kMac from the shared x-coordinate, exchanges authentication
     * tokens and opens MBSecureChannel. Whenever the card echoes the terminal's public key or
     * rejects the key agreement, the whole method starts again from MSE:Set AT with fresh key
     * pairs. The returned PACEInfo gathers the OID, all four ephemeral public keys, both session
     * keys and the CAM flag.
     */
    private PACEInfo paceProtocol(CardChannel cc, byte[] paceKey, String oid, byte ecCurveID, byte keyIdentifier) throws InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidAlgorithmParameterException, NoSuchProviderException {
    	Cipher cipher = null;
        PACEInfo paceInfo = new PACEInfo();
		paceInfo.setOID(oid);
		try {
			// The nonce cipher and its transformation come from the algorithm that the OID names.
			cipher = Cipher.getInstance(paceInfo.getCipherAlgorithm(), new BouncyCastleProvider());
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}
		
		// A curve id of 0 means none followed the OID in EF.CardAccess, so no domain parameters
		// can be built.
		if (ecCurveID ==0){
		    throw new EgovException("ECCurve Parameter missing"); 	
		}
		
  
		SecretKey secretPaceKey = new SecretKeySpec(paceKey, paceInfo.getCipherAlgorithm());
        // Step-2 Manage Security Environment
        paceManageSeAPDU(cc, paceInfo.getOIDBytes(), keyIdentifier, ecCurveID);
        
        // Step-3 Obtain Encrypted Nonce
        try {
        	// 3DES suites decrypt with an all-zero 8-byte IV and other suites init without one; an
        	// InvalidKeyException is reported as "Java Policy".
        	if(paceInfo.getReadableOID().contains("3DES")){
				IvParameterSpec ivspec = new IvParameterSpec(new byte[8]); //only 3DES needs IV param
				cipher.init(Cipher.DECRYPT_MODE, secretPaceKey, ivspec);
        	}
        	else{
        		cipher.init(Cipher.DECRYPT_MODE, secretPaceKey);
        	}
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
			throw new EgovException("Java Policy");
		}
		byte[] encr_Nonce = paceEncryptedNonceAPDU(cc);
		// The decrypted nonce is used only in the mapping step below.
		byte[] decr_Nonce = cipher.doFinal(encr_Nonce);
		
		// Step 4 Mapping

		ECNamedCurveParameterSpec usedCurveSpec = ECNamedCurveTable.getParameterSpec(OIDTable.GetECCurve(ecCurveID));
		
        // The named curve's components are copied into a JCA ECParameterSpec so the
        // KeyPairGenerator and the point arithmetic in PaceUtil work on the same domain.
        final BigInteger ecP = usedCurveSpec.getCurve().getField().getCharacteristic();
        final BigInteger ecA = usedCurveSpec.getCurve().getA().toBigInteger();
        final BigInteger ecB = usedCurveSpec.getCurve().getB().toBigInteger();
        final BigInteger ecX = usedCurveSpec.getG().getXCoord().toBigInteger();
        final BigInteger ecY = usedCurveSpec.getG().getYCoord().toBigInteger();  
        final BigInteger ecOrder = usedCurveSpec.getN();
        final int ecH = usedCurveSpec.getH().intValue();  
        final EllipticCurve ecCurve = EC5Util.convertCurve(usedCurveSpec.getCurve(), usedCurveSpec.getSeed());
        final ECPoint ecGenerator = new ECPoint(ecX,ecY);       
        final ECParameterSpec ecParamSpec = new ECParameterSpec(ecCurve, ecGenerator, ecOrder, ecH);
        // Coordinate length in bytes, rounded up: a 256-bit order gives 32 and a 521-bit order
        // gives 66.
        final int pubKeySizeByte = (ecParamSpec.getOrder().bitLength() + 7)/8; 
		
		KeyPairGenerator kpgen = KeyPairGenerator.getInstance(paceInfo.getDhAlgorithm());
		kpgen.initialize(ecParamSpec);
      
        // The first ephemeral key pair lives on the standard generator and serves only the mapping
        // step.
        KeyPair map_pcd = kpgen.generateKeyPair();
        ECPublicKey pk_map_pcd = (ECPublicKey)map_pcd.getPublic();
        ECPrivateKey sk_map_pcd = (ECPrivateKey) map_pcd.getPrivate();
        paceInfo.setFirstPKID(pk_map_pcd);
        
        byte[] pk_map_picc_byte = paceMapNonceAPDU(cc, pk_map_pcd);     
        ECPublicKey pk_map_picc = MWUtil.ConvertToECPubKey(pk_map_picc_byte, ecParamSpec);
        paceInfo.setFirstPKICC(pk_map_picc);
        // If the card answers with the terminal's own key, the protocol restarts recursively with
        // new keys.
        if (pk_map_pcd.equals(pk_map_picc)) {
            return paceProtocol(cc, paceKey, oid, ecCurveID, keyIdentifier);
        }
                
        // KA-Map
        BigInteger[] pk_map_piccPoint = { pk_map_picc.getW().getAffineX(), pk_map_picc.getW().getAffineY() };
        // H is the terminal's mapping secret times the card's mapping point, found by
        // double-and-add with curve a and p; the nonce and H then give the new generator, while
        // order and cofactor stay those of the named curve.
        BigInteger[] hECDH = PaceUtil.DoubleAndAddECPoint(sk_map_pcd.getS(), pk_map_piccPoint, ecA, ecP);     
        final ECPoint mappedGenerator = PaceUtil.GetMappedGenerator(decr_Nonce, hECDH, ecGenerator, ecA, ecB, ecP);
        final ECParameterSpec mappedECParameterSpec = new ECParameterSpec(ecCurve, mappedGenerator, ecOrder, ecH);
        
        // The same generator is reinitialised on the mapped domain, so the second pair uses the
        // mapped generator.
        kpgen.initialize(mappedECParameterSpec);
        KeyPair dh_pcd = kpgen.generateKeyPair();
        ECPublicKey pk_dh_pcd = (ECPublicKey)dh_pcd.getPublic();
        ECPrivateKey sk_dh_pcd = (ECPrivateKey) dh_pcd.getPrivate();
        paceInfo.setSecondPKID(pk_dh_pcd);
        
        byte[] pk_dh_picc_byte = paceKeyAgreementAPDU(cc, pk_dh_pcd);  
        // A non-9000 answer comes back as null and restarts the protocol from the beginning.
        if(pk_dh_picc_byte == null){
        	return paceProtocol(cc, paceKey, oid, ecCurveID, keyIdentifier);
        }
        ECPublicKey pk_dh_picc = MWUtil.ConvertToECPubKey(pk_dh_picc_byte, mappedECParameterSpec);
        
     
        paceInfo.setSecondPKICC(pk_dh_picc);
        if (pk_dh_pcd.equals(pk_dh_picc)) {
            return paceProtocol(cc, paceKey, oid, ecCurveID, keyIdentifier);
        }
        BigInteger[] pk_dh_piccPoint = { pk_dh_picc.getW().getAffineX(), pk_dh_picc.getW().getAffineY() };
        // The shared secret is the x-coordinate of the second ECDH point, encoded to
        // pubKeySizeByte bytes.
        final byte[] kECDHX = MWUtil.fetoOS(PaceUtil.DoubleAndAddECPoint(sk_dh_pcd.getS(), pk_dh_piccPoint, ecA, ecP)[0], pubKeySizeByte);
        

        // PACE Key Agreement Step 1 
        final SecretKey kenc = new SecretKeySpec(PaceUtil.KDF(kECDHX, (byte) 0x01, paceInfo.getOIDBytes()[paceInfo.getOIDBytes().length-1]), paceInfo.getMacAlgorithm());
        // kEnc above came from KDF counter 1; kMac uses counter 2, both with the last OID byte as
        // third argument and both labelled with the MAC algorithm name.
        final SecretKey kmac = new SecretKeySpec(PaceUtil.KDF(kECDHX, (byte) 0x02, paceInfo.getOIDBytes()[paceInfo.getOIDBytes().length-1]), paceInfo.getMacAlgorithm());

        paceInfo.setkEnc(kenc);
        paceInfo.setkMac(kmac);
        
        // Step 5 Mutual Authentication
        byte[] terminalMac = PaceUtil.GetMacFromAuthenticationToken(pk_dh_picc, kmac, paceInfo.getOIDBytes(), paceInfo.getMacAlgorithm());
        // The terminal token is a MAC over the card's second public key; the card's reply carries
        // its token over the terminal's key, which is checked after the channel opens.
        byte[] mutualAuthResponse = paceMutualAuthenticateAPDU(cc, terminalMac, keyIdentifier);
        
        // PACE Step 6
        // Chip Authentication Mapping (CAM) 
        if(paceInfo.getReadableOID().contains("CAM")){
        	// CAM sets bit 5 (0x20) of the key reference before it picks the secure channel
        	// protocol, so reference 2 becomes 0x22.
        	keyIdentifier |= (1<<5); 
        	paceInfo.setPaceCAM(true);
        }
      
        // The channel is opened before verifyAuthenticationToken, whose CAM branch then reads
        // EF.CardSecurity from the card.
        MBSecureChannel.openSecureChannel(kenc, kmac, SecureChannelProtocol.getFromId(keyIdentifier), null);
        verifyAuthenticationToken(paceInfo, mutualAuthResponse, cc);
        
        // Compressed forms of both second-step public keys are stored in the returned PACEInfo.
        paceInfo.setCompressedSecondPKICC(MWUtil.GetCompressedKey(pk_dh_picc));
        paceInfo.setCompressedSecondPKTerm(MWUtil.GetCompressedKey(pk_dh_pcd));
        return paceInfo;
        
    }
    
   	  
    /**
     * The card's token is expected at bytes 4 to 11 of the mutual authentication response, after a
     * four-byte header, and must equal the MAC the terminal computes over its own second public
     * key with kMac; a mismatch throws. With CAM, EF.CardSecurity is read and its SignedData
     * unpacked down to the encapsulated set, which is walked and then printed as hex; its
     * signature and the card's chip authentication data must then pass
     * PaceUtil.verifyChipAuthentication, else it throws.
     */
    private void verifyAuthenticationToken(PACEInfo paceInfo, byte[] appletAnswer,CardChannel cc) throws InvalidKeyException, NoSuchAlgorithmException, IOException {

        byte[] terminalMac = PaceUtil.GetMacFromAuthenticationToken((ECPublicKey) paceInfo.getSecondPKID(), paceInfo.getkMac(), paceInfo.getOIDBytes(), paceInfo.getMacAlgorithm());
        byte[] appletMac = new byte[8];// always length 8
        System.arraycopy(appletAnswer, 4, appletMac, 0, appletMac.length);        
        if (!org.bouncycastle.util.Arrays.areEqual(terminalMac, appletMac))
            throw new EgovException("Card MAC verification failed");
        
        if(paceInfo.isPaceCAM()){
        	byte[] cardSecurity = readBinary(cc, DataGroup.CardSecurity);
            
        	try (ASN1InputStream asn1in = new ASN1InputStream(cardSecurity)) 
        	{
	        	ASN1Sequence sequenceSOD = (ASN1Sequence) asn1in.readObject();
	        	
	        	// Element 1 of the outer ContentInfo sequence is the tagged content that holds
	        	// SignedData.
	        	ASN1TaggedObject taggedContent = (ASN1TaggedObject) sequenceSOD.getObjectAt(1);
	        	
	        	ASN1Sequence content = (ASN1Sequence) taggedContent.getObject();

	        	
	        	SignedData signedData = SignedData.getInstance(content);
	        	
	        	// The encapsulated content is re-encoded as an OCTET STRING whose octets hold a
	        	// DER SET.
	        	byte[] eContent = signedData.getEncapContentInfo().getContent().toASN1Primitive().getEncoded();
	        	
	        	ASN1OctetString octetString = ASN1OctetString.getInstance(eContent);
	        	
	        	ASN1Set asn1Set = ASN1Set.getInstance(octetString.getOctets());
	        	ASN1SetParser setParser = asn1Set.parser();
	        	ASN1Encodable asn1Encode = setParser.readObject();
	        	// Elements are read through to the end; none of them is inspected.
	        	while(asn1Encode != null){
	        		asn1Encode = setParser.readObject();
	        	}
	        	
	        	System.out.println(DatatypeConverter.printHexBinary(eContent));
        	}
        	// A chip that fails the check gets no secure channel.
        	try {
        		if (!PaceUtil.verifyChipAuthentication(paceInfo, appletAnswer, cardSecurity)) {
        			throw new GeneralSecurityException("Chip authentication failed");
        		}
        	} catch (GeneralSecurityException e) {
        		MBSecureChannel.getInstance().reset();
        		throw new EgovException(e.getMessage());
        	}
        	paceInfo.setPaceCAMAuthenticated(true);
        }
        
    }

    /**
     * MSE:Set AT (INS 22, P1 C1, P2 A4) whose data holds tag 80 with the OID bytes, 83 01 with the
     * key reference and 84 01 with the curve id; a 10-byte OID gives 18 data bytes.
     */
    private void paceManageSeAPDU(CardChannel cc, byte[] oidBytes, byte keyIdentifier, byte curveIdentifier) throws IOException {        
    	byte[] cData = null;
    	
        byte cla = (byte) 0x00;     
        byte ins = (byte) 0x22;
        byte p1 = (byte) 0xC1;      
        byte p2 = (byte) 0xA4;
     
    
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(HexString.parseHexString("80"));
        bos.write(oidBytes.length);
        bos.write(oidBytes);
        bos.write(HexString.parseHexString("8301"));
        bos.write(keyIdentifier);
        bos.write(HexString.parseHexString("8401"));  
        bos.write(curveIdentifier);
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
        // Key references other than 3 and 4 accept only 9000.
        if (keyIdentifier != 3 && keyIdentifier != 4 && rsp.sw() != 0x9000) {
            throw new EgovException("Manage Security Environment failed");
        }
        // key ids 3 and 4 also accept a retry counter warning (63Cx)
        if ((keyIdentifier == 3 || keyIdentifier == 4) && ((rsp.sw() & 0xFFF0) != 0x63C0) && rsp.sw() != 0x9000) { 
            throw new EgovException("Manage Security Environment failed");
        }
       
    }
    
    /**
     * First General Authenticate step: CLA 10 marks a chained command with more steps to follow,
     * and 7C 00 sends empty authentication data. The nonce of the reply 7C L 80 L nonce, from byte
     * 4, is returned as long as it is (16 bytes for AES, 8 for 3DES); when those tags are absent,
     * 16 zero bytes are returned.
     */
    private byte[] paceEncryptedNonceAPDU(CardChannel cc) throws CardTerminalException, EgovException 
    {
          
    	// Command Parameters
        byte cla = (byte) 0x10;     
        byte ins = (byte) 0x86;
        byte p1 = (byte) 0x00;      
        byte p2 = (byte) 0x00;
        
        byte[] cData = HexString.parseHexString("7C00");
      
        byte lc = (byte) cData.length;
        byte le = (byte) 0x00;
        CommandAPDU cmd = new CommandAPDU(6 + lc);

        cmd.append(cla);
        cmd.append(ins);
        cmd.append(p1);
        cmd.append(p2);
        cmd.append(lc);
        cmd.append(cData);
        cmd.append(le);

        ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);
        if (rsp.sw() != 0x9000)          
            throw new EgovException("PACE Step 1 (Encrypted Nonce) failed");     
  
        byte[] encrNonce = new byte[16];
        if ((rsp.data()[0] == 0x7C) && (rsp.data()[2] == (byte) 0x80))          
            encrNonce = Arrays.copyOfRange(rsp.data(), 4, rsp.data().length);

        return encrNonce;

    }

    private byte[] paceMapNonceAPDU(CardChannel cc, ECPublicKey pk_map_pcd) throws EgovException, IOException {
       
        // Coordinate length as the order's bit length in bytes, rounded up, so a 256-bit order
        // gives 32 bytes and a 521-bit order 66.
        int pubKeySizeByte = (pk_map_pcd.getParams().getOrder().bitLength() + 7) / 8; 
        
        byte[] cData = null;
        byte cla = (byte) 0x10;     
        byte ins = (byte) 0x86;
        byte p1 = (byte) 0x00;      
        byte p2 = (byte) 0x00;
       
        
        // Data is 7C, then tag 81 holding the uncompressed point 04, X, Y; with 32-byte
        // coordinates the lengths are 67 and 65 and the field is 69 bytes long.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(HexString.parseHexString("7C"));
        bos.write(3 + pubKeySizeByte * 2);              
        bos.write(HexString.parseHexString("81"));
        bos.write(1 + pubKeySizeByte * 2);
                  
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
        	System.out.println("RSP SW: " + Integer.toHexString(rsp.sw()));
            throw new EgovException("PACE Step 2 (Mapping) failed");
        }
        
        // Strips the five-byte header 7C L 82 L 04 and keeps X and Y; when the tags differ, a zero
        // array of the same length is returned.
        byte[] pk_icc = new byte[rsp.data().length - 5];

        if ((rsp.data()[0] == 0x7C) && (rsp.data()[2] == (byte) 0x82) && (rsp.data()[4] == (byte) 0x04))           
            System.arraycopy(rsp.data(), 5, pk_icc, 0, rsp.data().length - 5);

        return pk_icc;
    }
    
   
    /**
     * Mirrors paceMapNonceAPDU with tag 83 for the terminal's key and 84 in the reply; it returns
     * null instead of throwing on a non-9000 status, which makes paceProtocol restart.
     */
    private byte[] paceKeyAgreementAPDU(CardChannel cc, ECPublicKey pk_dh_pcd) throws IOException {     
         int pubKeySizeByte = (pk_dh_pcd.getParams().getOrder().bitLength() + 7) / 8;  
       
        byte[] cData = null;
        byte cla = (byte) 0x10;     
        byte ins = (byte) 0x86;
        byte p1 = (byte) 0x00;      
        byte p2 = (byte) 0x00;
       
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(HexString.parseHexString("7C"));
        bos.write(3 + pubKeySizeByte * 2);
        bos.write(HexString.parseHexString("83"));
        bos.write(1 + pubKeySizeByte * 2);
        
                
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
        
        if (rsp.sw() != 0x9000) 
        {
        	return null;
        }
        
        
        byte[] pubKey = new byte[rsp.data().length - 5];
        if ((rsp.data()[0] == 0x7C) && (rsp.data()[2] == (byte) 0x84) && (rsp.data()[4] == (byte) 0x04)) 
        {   
            System.arraycopy(rsp.data(), 5, pubKey, 0, rsp.data().length - 5);
        }

        return pubKey;
    }

    /**
     * Final General Authenticate with CLA 00, ending the chain; an 8-byte MAC is sent as 7C 0A 85
     * 08 followed by the MAC, 12 bytes in all. The full response is returned for
     * verifyAuthenticationToken.
     */
    private byte[] paceMutualAuthenticateAPDU(CardChannel cc, byte[] terminalMac, byte keyIdentifier) throws IOException {    
     
    	// Command Parameters
        byte cla = (byte) 0x00;     
        byte ins = (byte) 0x86;
        byte p1 = (byte) 0x00;      
        byte p2 = (byte) 0x00;
        byte[] cData = null;
                                                             
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(HexString.parseHexString("7C"));
        bos.write(2 + terminalMac.length);
        bos.write(HexString.parseHexString("85"));        
        bos.write(terminalMac.length);
        bos.write(terminalMac);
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
        if (rsp.sw() != 0x9000)
        {
            // Failures throw code 0x63CF for key references 3 and 4 and code 3 for all others,
            // whatever status the card sent.
            if (keyIdentifier == 3 || keyIdentifier == 4){
            	
            	throw new EgovException(0x63CF);
			}
            else{
            	throw new EgovException(3);
			}
          
        }
        return rsp.data();
    }

}
