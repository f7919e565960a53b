/*
 * Holds the identifiers for the CV variant of the SSCD card. It has its own AID and label. Path,
 * DS DF and token info file ids, signature algorithm, and certificate, key and PIN reference
 * numbers match ConstantsSscd. The PKI and signature DF ids and the transport and sampler PIN
 * references are left out.
 */
package de.zaltevik.customers.mne.mw.activation.sscd2.ifc;

import org.bouncycastle.util.encoders.Hex;

public interface ConstantsSscdCv {
	
	/**
	 * Same hex string as SSCD_ADF_CV in SscdCVCardServiceFactory, so a change to one must also be
	 * made in the other.
	 */
	public static final String APP_AID = "D276000098535343447631";	
	public static final String APP_LABEL = "MF Montenegro CV";	
	public static final String APP_PATH = ":3F00";	
	
	public static final byte[] DS_DF = Hex.decode("DF01");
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
	public static final int MRZ = 0x01;
	public static final int CAN_PIN = 0x02;

	public static final byte PIN_RAD = (byte) 0x82;
	public static final byte PUK_USER = (byte) 0x82;
	public static final byte PIN_USER = (byte) 0x81;
	public static final int PUK = 0x04;
		
	public static final byte PIN_ADMIN = (byte) 0x83;
	public static final int ADMIN_PIN = 0x08;
	
}
