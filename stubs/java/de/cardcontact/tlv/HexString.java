/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package de.cardcontact.tlv;

import org.bouncycastle.util.encoders.Hex;

/** Hex text to bytes and back. */
public class HexString {
	public static byte[] parseHexString(String hex) {
		return Hex.decode(hex.replaceAll("\\s", ""));
	}

	/** Upper-case hex without spaces, so the first ten characters are an APDU header and Lc. */
	public static String hexifyByteArray(byte[] data) {
		return Hex.toHexString(data).toUpperCase();
	}
}
