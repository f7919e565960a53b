/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;

/**
 * Tells the registered listeners when a card comes into a reader or leaves it. SmartCard.start
 * hands it the readers; a daemon thread then looks at them every POLL_MILLIS.
 */
public class EventGenerator {
	private static final EventGenerator GENERATOR = new EventGenerator();
	private static final long POLL_MILLIS = 200;

	private final List<CTListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<CardTerminal, Boolean> cardPresent = new ConcurrentHashMap<>();

	public static EventGenerator getGenerator() {
		return GENERATOR;
	}

	public void addCTListener(CTListener listener) {
		listeners.add(listener);
	}

	public void removeCTListener(CTListener listener) {
		listeners.remove(listener);
	}

	/** Calls the listener at once, on this thread, for every card already in a reader. */
	public void createEventsForPresentCards(CTListener listener) throws CardTerminalException {
		for (CardTerminal terminal : cardPresent.keySet()) {
			if (terminal.isCardPresent()) {
				listener.cardInserted(new CardTerminalEvent(terminal));
			}
		}
	}

	/** Starts watching the readers; a card present now gives no event but a later removal. */
	public void startPolling(List<CardTerminal> terminals) {
		for (CardTerminal terminal : terminals) {
			cardPresent.put(terminal, terminal.isCardPresent());
		}
		Thread poller = new Thread(this::poll, "OpenCard event generator");
		poller.setDaemon(true);
		poller.start();
	}

	private void poll() {
		while (true) {
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			for (Map.Entry<CardTerminal, Boolean> entry : cardPresent.entrySet()) {
				boolean present = entry.getKey().isCardPresent();
				if (present != entry.getValue()) {
					entry.setValue(present);
					CardTerminalEvent event = new CardTerminalEvent(entry.getKey());
					for (CTListener listener : listeners) {
						try {
							if (present) {
								listener.cardInserted(event);
							} else {
								listener.cardRemoved(event);
							}
						} catch (CardTerminalException | RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
