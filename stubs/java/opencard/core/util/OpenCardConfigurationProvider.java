/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.util;

/** Supplies the OpenCard configuration. */
public interface OpenCardConfigurationProvider {
	void loadProperties() throws OpenCardPropertyLoadingException;
}
