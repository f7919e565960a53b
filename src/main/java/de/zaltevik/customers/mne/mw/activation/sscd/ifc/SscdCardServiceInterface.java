/*
 * Declares the operations a client uses to drive an SSCD card: choosing the APDU length mode,
 * selecting the applet, ADF, DS DF and token info file, and reading the serial number. It also
 * covers checking activation, verifying and unblocking PINs, activating a file, verifying a digest
 * and releasing the service. Card failures are reported as SscdException, and terminal failures on
 * the select and read calls as CardTerminalException. Extending IsoConstants gives implementors
 * and callers the ISO constants without qualification.
 */
package de.zaltevik.customers.mne.mw.activation.sscd.ifc;

import de.cardcontact.opencard.service.isocard.IsoConstants;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;

import opencard.core.terminal.CardTerminalException;

/**
 * This class interface defines all the interface methods available for
 * {@link de.zaltevik.customers.mne.mw.activation.sscd.impl.SscdCardService}
 * instances.
 * 
 * 
 */
public interface SscdCardServiceInterface extends IsoConstants {
	
	public void useExtendedLengthAPDUs(boolean useExtendedLength);

	public boolean selectApplet() throws SscdException;
	
	public byte[] selectDsDf() throws SscdException, CardTerminalException;
	
	public byte[] selectEfTokenInfo() throws SscdException, CardTerminalException;
	
	public byte[] selectADF() throws SscdException, CardTerminalException;
	
	public byte[] readSerialNumber() throws SscdException, CardTerminalException;
	
	public boolean isSscdActivated() throws SscdException, CardTerminalException;
	
	public boolean authIasEcc() throws SscdException;
	
	public boolean verifyRadPin(byte[] pin) throws SscdException;
	
	public boolean verifyUserPin(byte[] pin) throws SscdException;
	
	public boolean verifyUserPuk(byte[] puk) throws SscdException;
	
	public boolean unblockRadPin(byte[] puk) throws SscdException;
	
	public boolean verifyAdminPin(byte[] pin) throws SscdException;
	
	public boolean activateFile() throws SscdException;

	/**
	 * A high level application card service call to release the card service
	 * interface. See the documentation of
	 * {@link opencard.core.service.CardService#releaseService()}
	 * 
	 * @throws SscdException
	 */
	public void release() throws SscdException;
	
	/**
	 * Unlike the other calls, it declares EgovException, so callers need a separate catch for it.
	 */
	public boolean verify(byte[] digest, byte mode) throws EgovException;
	
}
