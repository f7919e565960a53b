/*
 * Describes an elliptic-curve domain for chip authentication, together with a public key, its key
 * ID and the protocol OID. The constructor turns the raw curve values into a java.security
 * ECParameterSpec, splitting the encoded base point into its two coordinates. getKeyAlgorithm
 * derives a symmetric algorithm name from the OID. The static getIndexOfBestProtocol picks the
 * highest-ranked OID from a list.
 */
package de.zaltevik.customers.mne.mw.activation.protocol.container;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.HashMap;

public class ChipAuthenticationDomainParameter {

	private boolean 			isECC;
	private String 				caOID;
	private BigInteger 			ecA;
	private BigInteger 			ecB;
	private BigInteger 			ecP;
	private ECPoint 			ecBase;
	private BigInteger 			ecOrder;
	private int 				ecCoFactor;
	private byte[] 				publicKey;
	private ECParameterSpec 	ecParamSpec;
	private int 				keyID 			= -1;


	public ChipAuthenticationDomainParameter(String pOID, BigInteger pA, BigInteger pB, BigInteger pP, byte[] pBase,
			BigInteger pOrder, int pCofactor, byte[] pPublicKey, int pKeyID) {

		this.caOID 			= pOID;
		this.ecP 			= pP;
		this.ecA 			= pA;
		this.ecB 			= pB;
		this.ecOrder 		= pOrder;
		this.ecCoFactor 	= pCofactor;
		this.publicKey 		= pPublicKey;
		this.keyID 			= pKeyID;

		// pBase is read as one prefix byte followed by equal-length X and Y. For a 65-byte point,
		// 65/2 = 32, so X is bytes 1 to 32 and Y is bytes 33 to 64; the prefix byte is skipped.
		byte ecXByte[] 		= new byte[pBase.length / 2];
		byte ecYByte[] 		= new byte[pBase.length / 2];

		// Copy the x coordinate
		System.arraycopy(pBase, 1, ecXByte, 0, (pBase.length / 2));
		// Copy the y coordinate
		System.arraycopy(pBase, (1 + (pBase.length / 2)), ecYByte, 0, (pBase.length / 2));

        ECField
        	ecField 		= new ECFieldFp(ecP);

        // Coordinates are read as unsigned big-endian, so a high first bit does not make them
        // negative.
        ecBase = new ECPoint(new BigInteger(1, ecXByte), new BigInteger(1, ecYByte));

        EllipticCurve
        	ecCurve 		= new EllipticCurve(ecField, this.ecA, this.ecB);

        ecParamSpec 		= new ECParameterSpec(ecCurve, this.ecBase, this.ecOrder, this.ecCoFactor);

        // The constructor always sets isECC to true; only setECC can clear it.
        this.isECC 			= true;
	}

	public boolean isECC() {
		return isECC;
	}
	public void setECC(boolean isECC) {
		this.isECC = isECC;
	}
	public String getCaOID() {
		return caOID;
	}
	public void setCaOID(String caOID) {
		this.caOID = caOID;
	}
	public BigInteger getEcA() {
		return ecA;
	}
	public void setEcA(BigInteger ecA) {
		this.ecA = ecA;
	}
	public BigInteger getEcB() {
		return ecB;
	}
	public void setEcB(BigInteger ecB) {
		this.ecB = ecB;
	}
	public BigInteger getEcP() {
		return ecP;
	}
	public void setEcP(BigInteger ecP) {
		this.ecP = ecP;
	}
	public ECPoint getEcBase() {
		return ecBase;
	}
	public void setEcBase(ECPoint ecBase) {
		this.ecBase = ecBase;
	}
	public BigInteger getEcOrder() {
		return ecOrder;
	}
	public void setEcOrder(BigInteger ecOrder) {
		this.ecOrder = ecOrder;
	}
	public int getEcCoFactor() {
		return ecCoFactor;
	}
	public void setEcCoFactor(int ecCoFactor) {
		this.ecCoFactor = ecCoFactor;
	}
	public byte[] getPublicKey() {
		return publicKey;
	}
	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
	public ECParameterSpec getEcParamSpec() {
		return ecParamSpec;
	}
	public void setEcParamSpec(ECParameterSpec ecParamSpec) {
		this.ecParamSpec = ecParamSpec;
	}

	// Returns the Shared Key algorithm
	public String getKeyAlgorithm() {
		String
			sharedKeyAlgorithm = null;

		// A readable name with AES, or a dotted id-CA-DH/ECDH OID whose last arc is 2, 3 or 4
		// (AES 128, 192, 256), maps to AES. Every other value maps to DESede, and a null caOID
		// throws NullPointerException.
		if (this.caOID.contains("AES") || this.caOID.matches("0\\.4\\.0\\.127\\.0\\.7\\.2\\.2\\.3\\.[12]\\.[234]")) {
			sharedKeyAlgorithm = "AES";
		} else {
			sharedKeyAlgorithm = "DESede";
		}

		return sharedKeyAlgorithm;
	}

	// Returns the index of the best supported protocol within the advertised ones.
	public static int getIndexOfBestProtocol(String caOID[]) {

		int
			currentIndex 					= -1;

		int
			currentValue					= 99;

		Integer
			tmpInt							= null;

		// Lower value means higher preference
		HashMap<String, Integer> preferedProtocolList 	= new HashMap<>();

		preferedProtocolList.put("0.4.0.127.0.7.2.2.3.2.4", 1);

		preferedProtocolList.put("0.4.0.127.0.7.2.2.3.2.3", 2);

		preferedProtocolList.put("0.4.0.127.0.7.2.2.3.2.2", 3);

		preferedProtocolList.put("0.4.0.127.0.7.2.2.3.2.1", 7);


		// Keeps the entry with the lowest rank, using strict < so ties keep the earlier index. For
		// {...3.2.1, unknown, ...3.2.3} the ranks are 7, skipped and 2, giving index 2. An empty
		// array, or one with no ranked OID, returns -1.
		for (int i = 0; i < caOID.length ; ++i) {
			tmpInt = preferedProtocolList.get(caOID[i]);
			if(tmpInt == null)
				continue;

			if (tmpInt < currentValue){
				currentIndex = i;
				currentValue = tmpInt;
			}
		}

		return currentIndex;
	}
	public int getKeyID() {
		return keyID;
	}

	public void setKeyID(int keyID) {
		this.keyID = keyID;
	}
}
