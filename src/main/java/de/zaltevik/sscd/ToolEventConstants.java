/*
 * Integer event codes passed to ToolEventListener.eventOccured, and printed by Tool when no
 * listener exists. Declaration order does not follow numeric order, and every value must stay
 * distinct because listeners tell events apart by code.
 */
package de.zaltevik.sscd;

/**
 * Provides some incremental event constants
 */
public class ToolEventConstants {

	public static final int SSCD_AVAILABLE = 1000000;
	
	public static final int SSCD_REMOVED = 1000002;
	
	public static final int SSCD_STATUS_ACTIVATED = 1000010;
	
	public static final int SSCD_STATUS_DEACTIVATED = 1000013;

	public static final int SSCD_WITH_PACE = 1000014;

	public static final int SSCD_PROCESS_START = 1000003;
	
	public static final int SSCD_PROCESS_FINISHED = 1000004;

	public static final int SSCD_PROCESS_FAILED = 1000015;
	
	public static final int SSCD_PUK_VERIFICATION_FAILED = 1000005;
	
	public static final int SSCD_PIN_VERIFICATION_FAILED = 1000006;

	public static final int SSCD_PINPUK_VERIFICATION_FAILED = 1000008;

	public static final int SSCD_CAN_VERIFICATION_FAILED = 1000007;


	/**
	 * The card-version codes have eight digits, unlike the seven-digit codes above.
	 */
	public static final int SSCD_CARD_V1 = 10000020;

	public static final int SSCD_CARD_V2 = 10000021;

	public static final int SMARTCARD_INSERTED = 1000700;
	
	public static final int SMARTCARD_REMOVED = 1000701;


	/**
	 * Highest value here.
	 */
	public static final int UNKNOWN_EVENT = 9999999;
	

}
