/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.util;

/** The OpenCard configuration could not be loaded or names nothing usable. */
public class OpenCardPropertyLoadingException extends Exception {
	private static final long serialVersionUID = 1L;

	public OpenCardPropertyLoadingException(String message) {
		super(message);
	}
}
