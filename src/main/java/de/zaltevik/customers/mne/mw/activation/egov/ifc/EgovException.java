/*
 * IOException for card errors; the status-word constructor fills the message from StatusWordTable
 * and keeps the code.
 */
package de.zaltevik.customers.mne.mw.activation.egov.ifc;

import de.cardcontact.opencard.service.StatusWordTable;

import java.io.IOException;

public class EgovException extends IOException {

	private static final long serialVersionUID = 4900677242275639071L;

	private int sw;

	public EgovException() {
		super();
	}

	public EgovException(Exception e) {
		super(e);
	}

	public EgovException(int sw) {
		super(StatusWordTable.StringForSW(sw));
		this.sw = sw;
	}

	public EgovException(String message) {
		super(message);
	}

	/**
	 * Returns 0 unless the instance was built with the int constructor.
	 */
	public int getSw() {
		return sw;
	}

}
