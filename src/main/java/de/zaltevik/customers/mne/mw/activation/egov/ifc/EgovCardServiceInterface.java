/*
 * Declares the card operations the rest of the program uses: reading and writing elementary files
 * by path, PIN verification against a reference, applet selection, PACE authentication and
 * release. Card-level failures surface as EgovException, an IOException subtype, so callers can
 * handle them with ordinary I/O error handling.
 */
package de.zaltevik.customers.mne.mw.activation.egov.ifc;

import de.cardcontact.opencard.service.isocard.IsoConstants;
import de.zaltevik.customers.mne.mw.activation.protocol.container.PACEInfo;

import java.io.IOException;

import opencard.core.service.CardChannel;

public interface EgovCardServiceInterface extends IsoConstants {

	public void useExtendedLengthAPDUs(boolean extended);

	public byte[] readDataGroup(byte[] efPath) throws EgovException;

	/**
	 * Same read as above, but sent over the given channel.
	 */
	public byte[] readDataGroup(CardChannel cChannel, byte[] efPath) throws EgovException;

	public void writeDataGroup(byte[] efPath, byte[] baToWrite) throws EgovException;

	/**
	 * Verifies the PIN against the given verification reference.
	 */
	public boolean verify(byte[] pin, byte verificationReference) throws EgovException;

	public boolean selectApplet() throws EgovException;

	public void release() throws EgovException;

	/**
	 * Performs PACE authentication.
	 * @return the PACE information of the established session
	 */
	public PACEInfo authenticate(String can, String encodedChat) throws IOException;

}
