/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package de.cardcontact.opencard.service;

import java.util.HashMap;
import java.util.Map;

/** Readable text for ISO 7816 status words. */
public class StatusWordTable {
	private static final Map<Integer, String> TEXTS = new HashMap<>();

	static {
		TEXTS.put(0x9000, "Normal processing");
		TEXTS.put(0x6283, "Selected file deactivated");
		TEXTS.put(0x6300, "Authentication failed");
		TEXTS.put(0x6700, "Wrong length");
		TEXTS.put(0x6982, "Security status not satisfied");
		TEXTS.put(0x6983, "Authentication method blocked");
		TEXTS.put(0x6985, "Conditions of use not satisfied");
		TEXTS.put(0x6988, "Incorrect secure messaging data objects");
		TEXTS.put(0x6A80, "Incorrect parameters in the data field");
		TEXTS.put(0x6A82, "File or application not found");
		TEXTS.put(0x6A86, "Incorrect parameters P1-P2");
		TEXTS.put(0x6A88, "Referenced data not found");
		TEXTS.put(0x6B00, "Wrong parameters P1-P2");
		TEXTS.put(0x6D00, "Instruction not supported");
		TEXTS.put(0x6E00, "Class not supported");
	}

	public static String StringForSW(int sw) {
		if ((sw & 0xFFF0) == 0x63C0) {
			return "Verification failed, " + (sw & 0x0F) + " tries left (" + Integer.toHexString(sw).toUpperCase() + ")";
		}
		String text = TEXTS.get(sw);
		String hex = String.format("%04X", sw & 0xFFFF);
		return text == null ? "SW " + hex : text + " (" + hex + ")";
	}
}
