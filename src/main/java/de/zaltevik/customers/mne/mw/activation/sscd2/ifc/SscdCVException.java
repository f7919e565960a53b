/*
 * Mirrors SscdException for the CV service: an IOException that may carry a card status word, with
 * the message taken from StatusWordTable when only the word is given.
 */
package de.zaltevik.customers.mne.mw.activation.sscd2.ifc;

import de.cardcontact.opencard.service.StatusWordTable;

import java.io.IOException;

public class SscdCVException extends IOException {

	private static final long serialVersionUID = 4900677342275639071L;

	/**
	 * 0 unless set by a constructor that takes sw.
	 */
	private int sw;
	
	public SscdCVException() {
		super();
	}

	public SscdCVException(Exception e) {
		super(e);
	}
	
	public SscdCVException(int sw) {
		super(StatusWordTable.StringForSW(sw));
		this.sw = sw;
	}

	public SscdCVException(String message) {
		super(message);
	}

	public SscdCVException(String message, int sw) {
		super(message);
		this.sw = sw;
	}

	public int getSw() {
		return sw;
	}

	public String getSwHex() {		
		return Integer.toHexString(sw);
	}

}
