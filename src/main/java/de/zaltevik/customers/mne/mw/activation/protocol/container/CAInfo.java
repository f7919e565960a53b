/*
 * Mutable holder for one chip-authentication exchange: the chip's and the terminal's ephemeral
 * public keys as raw bytes, the resulting shared secret and the domain parameters used. Fields
 * start null until set. Arrays are stored and returned as given, without copying, so later changes
 * by a caller show through.
 */
package de.zaltevik.customers.mne.mw.activation.protocol.container;

public class CAInfo {

	private byte[]	ephPubPicc							= null;
	private byte[] 	ephPubTerm;
	private byte[] 	sharedSecret						= null;
	private ChipAuthenticationDomainParameter caDomainParameter = null;

	public byte[] getEphPubPicc() {
		return ephPubPicc;
	}
	public void setEphPubPicc(byte[] ephPubPicc) {
		this.ephPubPicc = ephPubPicc;
	}
	public byte[] getSharedSecret() {
		return sharedSecret;
	}
	public void setSharedSecret(byte[] sharedSecret) {
		this.sharedSecret = sharedSecret;
	}
	public ChipAuthenticationDomainParameter getCaDomainParameter() {
		return caDomainParameter;
	}
	public void setCaDomainParameter(
			ChipAuthenticationDomainParameter caDomainParameter) {
		this.caDomainParameter = caDomainParameter;
	}
	public byte[] getEphPubTerm() {
		return ephPubTerm;
	}
	public void setEphPubTerm(byte[] ephPubTerm) {
		this.ephPubTerm = ephPubTerm;
	}


}
