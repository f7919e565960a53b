/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.terminal;

import java.io.IOException;

/** A reader or the card in it failed. */
public class CardTerminalException extends IOException {
	private static final long serialVersionUID = 1L;

	public CardTerminalException(String message) {
		super(message);
	}
}
