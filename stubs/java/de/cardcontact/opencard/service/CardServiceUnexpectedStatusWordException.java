/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package de.cardcontact.opencard.service;

import opencard.core.service.CardServiceException;

/** The card answered with a status word the caller did not expect. */
public class CardServiceUnexpectedStatusWordException extends CardServiceException {
	private static final long serialVersionUID = 1L;

	public CardServiceUnexpectedStatusWordException(String message) {
		super(message);
	}
}
