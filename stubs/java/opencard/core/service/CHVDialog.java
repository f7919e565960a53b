/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

/** Asks the user for a card holder verification value. */
public interface CHVDialog {
	String getCHV(int chvNumber);
}
