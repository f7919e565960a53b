/*
 * Collects identifiers for the SSCD card: the application AID, label and path, file identifiers
 * decoded from hex into raw bytes, the signature algorithm name, and numeric ids for certificates,
 * private keys and PIN references. The byte arrays are decoded once when the interface is
 * initialised. Every implementor and user then sees the same array instances.
 */
package de.zaltevik.customers.mne.mw.activation.sscd.ifc;

import org.bouncycastle.util.encoders.Hex;

public interface ConstantsSscd {

	public static final String APP_AID = "F000000003";	
	public static final String APP_LABEL = "MF Montenegro";	
	public static final String APP_PATH = ":3F00";	
	
	public static final byte[] DS_DF = Hex.decode("DF01");
	public static final byte[] PKI_DF = Hex.decode("A000000063504B43532D3135");
	public static final byte[] SIG_DF = Hex.decode("A00000006353534344");
	public static final byte[] PKI_DF_ACTIVATE = Hex.decode("5015");
	public static final byte[] SIG_DF_ACTIVATE = Hex.decode("0DF5");		
	public static final byte[] EF_TOKENINFO = Hex.decode("5032");	
	
	public static final String ALG_SIGNATURE = "SHA256withRSA";
	
	public static final int CERT_ELECTRONIC_SIGNATURE = 0x01;
	public static final int CERT_AUTHENTICATION = 0x02;
	public static final int CERT_ENCRYPTION = 0x03;
	
	public static final int CERT_ELECTRONIC_SIGNATURE_CA = 0x0B;
	public static final int CERT_AUTHENTICATION_CA = 0x0C;
	public static final int CERT_AUTHENTICATION_IAS = 0x1E;
	
	public static final int DATA_BACKEYS = 0x14;
	
	public static final int PRK_ELECTRONIC_SIGNATURE = 0x01;
	public static final int PRK_AUTHENTICATION = 0x02;
	public static final int PRK_ENCRYPTION = 0x03;
	public static final int PRK_AUTHENTICATION_IAS = 0x1E;
	
	public static final int PIN_SIGNATURE = 0x01;
	/**
	 * MRZ has the same value 0x01 as PIN_SIGNATURE, and CAN_PIN has the same 0x02 as
	 * PRK_AUTHENTICATION, so these numbers are only distinct within their own group.
	 */
	public static final int MRZ = 0x01;
	public static final int CAN_PIN = 0x02;

	/**
	 * The (byte) cast is needed because 0x82 exceeds 127; Java stores it as -126 with the same bit
	 * pattern. PIN_RAD and PUK_USER hold the same value, so a comparison against one also matches
	 * the other.
	 */
	public static final byte PIN_RAD = (byte) 0x82;
	public static final byte PUK_USER = (byte) 0x82;
	public static final byte PIN_USER = (byte) 0x81;
	public static final byte PIN_TRANSPORT = (byte) 0x19;
	public static final byte PIN_USER_SAMPLER = (byte) 0x11;
	public static final int PUK = 0x04;
		
	public static final byte PIN_ADMIN = (byte) 0x83;
	public static final int ADMIN_PIN = 0x08;
	
}
