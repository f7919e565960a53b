/*
 * Receives Tool's progress: an event code from ToolEventConstants, a message and, for failed
 * verifications, the card's status word in hex.
 */
package de.zaltevik.sscd;

public interface ToolEventListener {

	void eventOccured(int eventCode, String message, String sw);
}
