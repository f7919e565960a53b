/*
 * Carries the state of one PACE session: firstPKICC/secondPKICC and firstPKID/secondPKID, the
 * compressed second keys, the encryption and MAC keys, and the algorithm names used with them.
 * setOID is the only setter with side effects. From the OID it looks up a readable name in
 * OIDTable, stores the OID's byte encoding, and chooses the cipher, MAC and key-agreement
 * algorithms. So it must run before the algorithm getters are read, unless those values are set
 * one by one.
 */
package de.zaltevik.customers.mne.mw.activation.protocol.container;

import de.zaltevik.customers.mne.mw.activation.util.OIDTable;

import java.security.PublicKey;

import javax.crypto.SecretKey;

public class PACEInfo
{
	private PublicKey firstPKICC = null;
	private PublicKey secondPKICC = null;

	private PublicKey firstPKID = null;
	private PublicKey secondPKID = null;

	private String cipherAlgorithm = null;
	private String macAlgorithm = null;
	private String dhAlgorithm = null;
	private String OID = null;
	private String readableOID = null;
	private byte[] OIDBytes = null;

	private byte[] compressedSecondPKICC = null;
	private byte[] compressedSecondPKTerm = null;

	private SecretKey kEnc = null;
	private SecretKey kMac = null;

	/**
	 * isPaceCAM defaults to false. isPaceCAMAuthenticated is a Boolean that stays null until its
	 * setter runs, so an unset result differs from false.
	 */
	private boolean isPaceCAM 						= false;
	private Boolean isPaceCAMAuthenticated 			= null;

	public PublicKey getFirstPKICC() {
		return this.firstPKICC;
	}

	public void setFirstPKICC(PublicKey initialEphemeralPublicKey) {
		this.firstPKICC = initialEphemeralPublicKey;
	}

	public PublicKey getSecondPKICC() {
		return this.secondPKICC;
	}

	public void setSecondPKICC(PublicKey secondEphemeralPublicKey) {
		this.secondPKICC = secondEphemeralPublicKey;
	}

	public PublicKey getFirstPKID() {
		return this.firstPKID;
	}

	public void setFirstPKID(PublicKey initialEphemeralPublicKey) {
		this.firstPKID = initialEphemeralPublicKey;
	}

	public PublicKey getSecondPKID() {
		return this.secondPKID;
	}

	public void setSecondPKID(PublicKey secondEphemeralPublicKey) {
		this.secondPKID = secondEphemeralPublicKey;
	}

	public String getCipherAlgorithm() {
		return this.cipherAlgorithm;
	}

	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	public String getMacAlgorithm() {
		return this.macAlgorithm;
	}

	public void setMacAlgorithm(String macAlgorithm) {
		this.macAlgorithm = macAlgorithm;
	}

	public String getDhAlgorithm() {
		return  this.dhAlgorithm;
	}

	public void setDhAlgorithm(String dhAlgorithm) {
		this.dhAlgorithm = dhAlgorithm;
	}

	public String getOID() {
		return this.OID;
	}

	public void setOID(String oID) {
		OID = oID;
		// readableOID must be non-null for the checks below; if the table yields no name for the
		// OID, the contains calls throw NullPointerException.
		this.readableOID = OIDTable.getOIDTableMap().get(this.OID);
		this.OIDBytes = OIDTable.OID2Byte(this.OID);
		// The choices depend on substrings of the readable name. A name containing 3DES gets
		// DESede/CBC/NoPadding and a DESede MAC; any other name gets AES/ECB/NoPadding and AES.
		// ECDH anywhere in the name selects ECDH, otherwise DH. These values overwrite any set
		// earlier through the individual setters.
		this.cipherAlgorithm = readableOID.contains("3DES") ? "DESede/CBC/NoPadding" : "AES/ECB/NoPadding";
		this.macAlgorithm = readableOID.contains("3DES") ? "DESede" : "AES";
		this.dhAlgorithm = readableOID.contains("ECDH") ? "ECDH": "DH";
	}

	public byte[] getOIDBytes() {
		return this.OIDBytes;
	}

	public void setOIDBytes(byte[] oIDBytes) {
		this.OIDBytes = oIDBytes;
	}

	public String getReadableOID() {
		return this.readableOID;
	}
	public void setReadableOID(String readableOID) {
		this.readableOID = readableOID;
	}

	public SecretKey getkEnc() {
		return this.kEnc;
	}

	public void setkEnc(SecretKey kEnc) {
		this.kEnc = kEnc;
	}

	public SecretKey getkMac() {
		return this.kMac;
	}

	public void setkMac(SecretKey kMac) {
		this.kMac = kMac;
	}

	public byte[] getCompressedSecondPKICC() {
		return compressedSecondPKICC;
	}

	public void setCompressedSecondPKICC(byte[] compressedSecondPKICC) {
		this.compressedSecondPKICC = compressedSecondPKICC;
	}

	public byte[] getCompressedSecondPKTerm() {
		return compressedSecondPKTerm;
	}

	public void setCompressedSecondPKTerm(byte[] compressedSecondPKTerm) {
		this.compressedSecondPKTerm = compressedSecondPKTerm;
	}

	public boolean isPaceCAM() {
		return isPaceCAM;
	}

	public void setPaceCAM(boolean isPaceCAM) {
		this.isPaceCAM = isPaceCAM;
	}

	public Boolean isPaceCAMAuthenticated() {
		return isPaceCAMAuthenticated;
	}

	public void setPaceCAMAuthenticated(boolean isPaceCAMAuthenticated) {
		this.isPaceCAMAuthenticated = isPaceCAMAuthenticated;
	}
}
