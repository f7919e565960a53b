/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.event;

import opencard.core.terminal.CardTerminalException;

/** Told when a card comes into a reader or leaves it. */
public interface CTListener {
	void cardInserted(CardTerminalEvent event) throws CardTerminalException;

	void cardRemoved(CardTerminalEvent event) throws CardTerminalException;
}
