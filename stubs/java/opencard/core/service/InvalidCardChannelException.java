/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

/** A card channel was used without being allocated. */
public class InvalidCardChannelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidCardChannelException(String message) {
		super(message);
	}
}
