/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.opt.service;

import opencard.core.service.CardServiceException;

/** The card has no such file or application. */
public class CardServiceObjectNotAvailableException extends CardServiceException {
	private static final long serialVersionUID = 1L;

	public CardServiceObjectNotAvailableException(String message) {
		super(message);
	}
}
