/*
 * Declares the operations a client uses on a CV-variant SSCD card. These cover selecting the
 * applet, PKI DF, signature DF, ADF and token info, checking activation, and PIN and PUK handling.
 * They also include activateUserPinSigPinSigKey, file activation, digest verification and a
 * password authentication that returns a PACEInfo. Card failures surface as SscdCVException, and
 * terminal failures on the select calls as CardTerminalException.
 */
package de.zaltevik.customers.mne.mw.activation.sscd2.ifc;

import de.cardcontact.opencard.service.isocard.IsoConstants;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;
import de.zaltevik.customers.mne.mw.activation.protocol.container.PACEInfo;

import java.io.IOException;

import opencard.core.terminal.CardTerminalException;

public interface SscdCVCardServiceInterface extends IsoConstants {
	
	public void useExtendedLengthAPDUs(boolean useExtendedLength);

	public boolean selectApplet() throws SscdCVException;
	
	public byte[] selectPKIDF() throws SscdCVException, CardTerminalException;
	
	public byte[] selectSigDF() throws SscdCVException, CardTerminalException;
	
	public byte[] selectEfTokenInfo() throws SscdCVException, CardTerminalException;
	
	public byte[] selectADF() throws SscdCVException, CardTerminalException;
	
	public boolean isSscdActivated() throws SscdCVException, CardTerminalException;
	
	public boolean verifyRadPin(byte[] pin) throws SscdCVException;
	
	public boolean verifyUserPin(byte[] pin, boolean isCvVersion) throws SscdCVException;
	
	public boolean verifyUserPuk(byte[] puk) throws SscdCVException;
	
	public boolean unblockRadPin(byte[] puk) throws SscdCVException;
	
	public boolean verifyAdminPin(byte[] pin) throws SscdCVException;
	
	/**
	 * Declares no checked exception, so the answer cannot report a card failure through one.
	 */
	public boolean isPaceRequired(boolean isActivation);
	
	public boolean activateUserPinSigPinSigKey(byte[] pin, boolean isCvVersion) throws SscdCVException;
	
	public boolean activateFiles() throws SscdCVException;

	public void release() throws SscdCVException;
	
	public boolean verify(byte[] digest, byte mode) throws EgovException;
		
	boolean isCvVersion();
	
	/**
	 * Declares IOException, which also covers SscdCVException since that class extends
	 * IOException.
	 */
	PACEInfo authenticate(String password, String passwordType) throws IOException;
	
}
