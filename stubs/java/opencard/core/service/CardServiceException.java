/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

import java.io.IOException;

/** No card service could be had for a request. */
public class CardServiceException extends IOException {
	private static final long serialVersionUID = 1L;

	public CardServiceException(String message) {
		super(message);
	}
}
