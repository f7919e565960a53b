/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

import opencard.core.terminal.SlotChannel;

/** Hands the channel of one card to its card services. */
public class CardServiceScheduler {
	private final SlotChannel slotChannel;
	private final CardChannel cardChannel;

	CardServiceScheduler(SlotChannel slotChannel) {
		this.slotChannel = slotChannel;
		this.cardChannel = new CardChannel(slotChannel);
	}

	public SlotChannel getSlotChannel() {
		return slotChannel;
	}

	CardChannel getCardChannel() {
		return cardChannel;
	}
}
