/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.terminal;

import opencard.core.util.APDUTracer;

/** The line to the card in one reader slot; every command and response passes the tracer. */
public class SlotChannel {
	private final CardTerminal terminal;
	private APDUTracer tracer;

	public SlotChannel(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public void setAPDUTracer(APDUTracer tracer) {
		this.tracer = tracer;
	}

	public void traceAnswerToReset(CardID cardID) {
		if (tracer != null) {
			tracer.traceAnswerToReset(this, cardID);
		}
	}

	public ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException {
		if (tracer != null) {
			tracer.traceCommandAPDU(this, command);
		}
		ResponseAPDU response = terminal.sendAPDU(command);
		if (tracer != null) {
			tracer.traceResponseAPDU(this, response);
		}
		return response;
	}
}
