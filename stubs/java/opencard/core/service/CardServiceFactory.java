/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

/** Recognises cards and names the card service classes for them. */
public abstract class CardServiceFactory {
	/** CardType.UNSUPPORTED when this factory has no services for the card. */
	protected abstract CardType getCardType(CardID cid, CardServiceScheduler scheduler)
			throws CardTerminalException;

	protected abstract Enumeration<? extends Class<?>> getClasses(CardType type);
}
