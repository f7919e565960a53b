/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

/**
 * Base of the card services. SmartCard.getCardService creates a service with its no-argument
 * constructor and then initializes it, so getCardChannel is null inside that constructor.
 */
public class CardService {
	private CardServiceScheduler scheduler;
	private CardChannel channel;
	private CHVDialog chvDialog;

	void initialize(CardServiceScheduler scheduler) {
		this.scheduler = scheduler;
	}

	protected void allocateCardChannel() {
		if (scheduler == null) {
			throw new InvalidCardChannelException("card service is not initialized");
		}
		channel = scheduler.getCardChannel();
	}

	/** The allocated channel, or null while none is held. */
	protected CardChannel getCardChannel() {
		return channel;
	}

	/** Does nothing when no channel is held. */
	protected void releaseCardChannel() {
		channel = null;
	}

	public CHVDialog getCHVDialog() {
		return chvDialog;
	}

	public void setCHVDialog(CHVDialog dialog) {
		this.chvDialog = dialog;
	}
}
