/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.terminal;

import java.util.Arrays;

/** A command APDU built up in a buffer; the buffer grows past its first capacity when needed. */
public class CommandAPDU {
	private byte[] buffer;
	private int length;

	public CommandAPDU(int capacity) {
		buffer = new byte[capacity];
	}

	public void append(byte b) {
		if (length == buffer.length) {
			buffer = Arrays.copyOf(buffer, Math.max(16, 2 * length));
		}
		buffer[length++] = b;
	}

	public void append(byte[] bytes) {
		for (byte b : bytes) {
			append(b);
		}
	}

	public void clear() {
		length = 0;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	public byte[] getBytes() {
		return Arrays.copyOf(buffer, length);
	}
}
