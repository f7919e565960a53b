/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.opt.iso.fs;

/** A path on the card; "#" followed by hex names an application by its AID. */
public class CardFilePath {
	private final String path;

	public CardFilePath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return path;
	}
}
