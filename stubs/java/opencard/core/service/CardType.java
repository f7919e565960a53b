/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

/** What a factory recognised a card as. */
public class CardType {
	public static final CardType UNSUPPORTED = new CardType(0);

	private final int type;

	public CardType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
