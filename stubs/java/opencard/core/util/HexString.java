/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.util;

import org.bouncycastle.util.encoders.Hex;

/** Hex text to bytes and back. */
public class HexString {
	/** Reads hex digits; spaces and colons between them are skipped. */
	public static byte[] parseHexString(String hex) {
		return Hex.decode(hex.replaceAll("[\\s:]", ""));
	}

	/** Upper-case hex with a space between bytes. */
	public static String hexify(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
