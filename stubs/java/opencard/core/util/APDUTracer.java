/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.util;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/** Is shown every reset, command and response on a slot. */
public interface APDUTracer {
	void traceAnswerToReset(SlotChannel channel, CardID cardID);

	void traceCommandAPDU(SlotChannel channel, CommandAPDU command);

	void traceResponseAPDU(SlotChannel channel, ResponseAPDU response);
}
