/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.terminal;

/**
 * A card reader with one slot. SmartCard.start creates the readers named under OpenCard.terminals
 * through their (String name) constructor.
 */
public abstract class CardTerminal {
	private final String name;

	protected CardTerminal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract boolean isCardPresent();

	/** The answer to reset of the card in the reader. */
	public abstract CardID getCardID() throws CardTerminalException;

	public abstract void reset() throws CardTerminalException;

	public abstract ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException;
}
