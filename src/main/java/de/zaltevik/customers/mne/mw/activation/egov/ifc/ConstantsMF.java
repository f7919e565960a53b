/*
 * Groups fixed values for one card application: its AID, label, default path, signature algorithm
 * name, and the integer references used to pick certificates, private keys and PINs. All are
 * compile-time constants, so callers inline them.
 */
package de.zaltevik.customers.mne.mw.activation.egov.ifc;

public interface ConstantsMF {

	// AID
	public static final String APP_AID = "F000000003";

	// Application label
	public static final String APP_LABEL = "MF Gibraltar";
	
	// Default application path
	public static final String APP_PATH = ":3F00";

	public static final String ALG_SIGNATURE = "SHA256withRSA";
	
	// Reference numbers for certificates and keys
	public static final int CERT_ELECTRONIC_SIGNATURE		= 1;
	public static final int CERT_AUTHENTICATION				= 2;
	public static final int CERT_ENCRYPTION					= 3;
	
	public static final int CERT_ELECTRONIC_SIGNATURE_CA	= 11;
	public static final int CERT_AUTHENTICATION_CA			= 12;
	
	public static final int CERT_AUTHENTICATION_IAS			= 30;
	
	public static final int DATA_BACKEYS					= 20;
	
	public static final int PRK_ELECTRONIC_SIGNATURE		= 1;
	public static final int PRK_AUTHENTICATION				= 2;
	public static final int PRK_ENCRYPTION					= 3;
	
	public static final int PRK_AUTHENTICATION_IAS			= 30;
	
	// Pin references
	public static final int PIN_SIGNATURE = 1;

	/**
	 * References are scoped per kind, so values repeat across groups: MRZ equals PIN_SIGNATURE,
	 * and each PRK value matches the CERT value of the same role.
	 */
	public static final int MRZ = 1;
	public static final int CAN_PIN = 2;

	public static final int PIN_CARD = 3;  // card pin

	public static final int PUK = 4;

	public static final int ADMIN_PIN = 8;	// administrative pin
}
