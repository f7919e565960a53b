/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.event;

import opencard.core.terminal.CardTerminal;

/** A card came into or left the reader. */
public class CardTerminalEvent {
	private final CardTerminal terminal;

	public CardTerminalEvent(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public CardTerminal getCardTerminal() {
		return terminal;
	}

	@Override
	public String toString() {
		return "CardTerminalEvent[" + terminal.getName() + "]";
	}
}
