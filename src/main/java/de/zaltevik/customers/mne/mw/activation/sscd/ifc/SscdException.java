/*
 * Signals a failed SSCD card operation as an IOException, optionally carrying the card's status
 * word.
 */
package de.zaltevik.customers.mne.mw.activation.sscd.ifc;

import de.cardcontact.opencard.service.StatusWordTable;

import java.io.IOException;

/**
 * This class represents an exceptional condition occured in the SSCD Card
 * Service implementation {@link de.zaltevik.customers.mne.mw.activation.sscd.impl.SscdCardService}.
 * 
 * 
 */
public class SscdException extends IOException {

	private static final long serialVersionUID = 4900677242275639071L;

	/**
	 * Stays 0 when a constructor without an sw argument is used, so getSw returning 0 means no
	 * status word was given.
	 */
	private int sw;
	
	/** Creates a new SscdException without a detailed error description. */
	public SscdException() {
		super();
	}

	public SscdException(Exception e) {
		super(e);
	}
	
	/**
	 * Creates a new SscdException containing an SW as error description
	 * 
	 * @param sw
	 *            The status word.
	 */
	public SscdException(int sw) {
		// The message is the table's text for the status word, not a string supplied by the
		// caller.
		super(StatusWordTable.StringForSW(sw));
		this.sw = sw;
	}

	/**
	 * Creates a new SscdException containing a textual error description.
	 * 
	 * @param message
	 *            The textual error description.
	 */
	public SscdException(String message) {
		super(message);
	}

	public SscdException(String message, int sw) {
		super(message);
		this.sw = sw;
	}

	public int getSw() {
		return sw;
	}

	/**
	 * Integer.toHexString gives lowercase with no padding: 0x6a82 yields "6a82", and the default 0
	 * yields "0".
	 */
	public String getSwHex() {		
		return Integer.toHexString(sw);
	}

}
