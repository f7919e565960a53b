/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.terminal;

/** The answer to reset of the card in a reader. */
public class CardID {
	private final byte[] atr;

	public CardID(byte[] atr) {
		this.atr = atr;
	}

	public byte[] getATR() {
		return atr;
	}
}
