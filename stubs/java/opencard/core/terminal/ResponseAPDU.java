/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.terminal;

import java.util.Arrays;

/** A response APDU: the data, if any, followed by the two status bytes. */
public class ResponseAPDU {
	private final byte[] apdu;

	public ResponseAPDU(byte[] apdu) {
		this.apdu = apdu.clone();
	}

	public int sw1() {
		return apdu[apdu.length - 2] & 0xFF;
	}

	public int sw2() {
		return apdu[apdu.length - 1] & 0xFF;
	}

	public int sw() {
		return (sw1() << 8) | sw2();
	}

	/** The data without the status word, or null when only the status word came back. */
	public byte[] data() {
		return apdu.length > 2 ? Arrays.copyOf(apdu, apdu.length - 2) : null;
	}

	public byte[] getBytes() {
		return apdu.clone();
	}

	/** Data and status word. */
	public byte[] getBuffer() {
		return apdu.clone();
	}

	public int getLength() {
		return apdu.length;
	}
}
