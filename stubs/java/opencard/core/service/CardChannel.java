/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/** The channel card services talk to the card through; it can carry a state object. */
public class CardChannel {
	private final SlotChannel slotChannel;
	private Object state;

	CardChannel(SlotChannel slotChannel) {
		this.slotChannel = slotChannel;
	}

	public ResponseAPDU sendCommandAPDU(CommandAPDU command) throws CardTerminalException {
		return slotChannel.sendAPDU(command);
	}

	public Object getState() {
		return state;
	}

	public void setState(Object state) {
		this.state = state;
	}
}
