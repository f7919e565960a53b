/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package de.cardcontact.opencard.service.isocard;

/** ISO 7816 constants; the project uses none by name. */
public interface IsoConstants {
}
