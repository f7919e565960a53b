/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

/**
 * What a caller waits for. SmartCard.getSmartCard takes the card of the event it is given, so
 * nothing of the request is read.
 */
public class CardRequest {
	public CardRequest(int waitBehavior, CardTerminal terminal, Class<?> cardServiceClass) {
	}
}
