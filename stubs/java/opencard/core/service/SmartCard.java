/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.SlotChannel;
import opencard.core.util.APDUTracer;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

/**
 * The card in a reader, and the start of OpenCard: start creates the readers that the setting
 * OpenCard.terminals names (entries "className" or "className|readerName", separated by white
 * space) and starts the event generator.
 */
public class SmartCard {
	private static boolean started;

	private final CardTerminal terminal;
	private final SlotChannel slotChannel;
	private final CardServiceScheduler scheduler;

	private SmartCard(CardTerminal terminal) {
		this.terminal = terminal;
		this.slotChannel = new SlotChannel(terminal);
		this.scheduler = new CardServiceScheduler(slotChannel);
	}

	/**
	 * @throws OpenCardPropertyLoadingException no reader is configured
	 * @throws ClassNotFoundException a configured reader class does not exist
	 * @throws CardTerminalException a configured class is no reader or cannot be created
	 * @throws CardServiceException declared for callers that also handle service failures here
	 */
	public static synchronized void start() throws OpenCardPropertyLoadingException, ClassNotFoundException,
			CardServiceException, CardTerminalException {
		String config = SystemAccess.getSystemAccess().getProperty("OpenCard.terminals");
		if (config == null || config.trim().isEmpty()) {
			throw new OpenCardPropertyLoadingException("OpenCard.terminals is not set");
		}
		List<CardTerminal> terminals = new ArrayList<>();
		for (String entry : config.trim().split("\\s+")) {
			String[] parts = entry.split("\\|");
			Class<?> terminalClass = Class.forName(parts[0]);
			try {
				terminals.add((CardTerminal) terminalClass.getConstructor(String.class)
						.newInstance(parts.length > 1 ? parts[1] : parts[0]));
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new CardTerminalException("Cannot create card terminal " + entry + ": " + e);
			}
		}
		EventGenerator.getGenerator().startPolling(terminals);
		started = true;
	}

	public static boolean isStarted() {
		return started;
	}

	/** The card in the reader of the event. */
	public static SmartCard getSmartCard(CardTerminalEvent event, CardRequest request) throws CardTerminalException {
		CardTerminal terminal = event.getCardTerminal();
		if (!terminal.isCardPresent()) {
			throw new CardTerminalException("No card in " + terminal.getName());
		}
		return new SmartCard(terminal);
	}

	/**
	 * Asks each registered factory in order for the card type and takes the first class it names
	 * that implements the requested interface, created with its no-argument constructor and then
	 * given the card's scheduler. The card is in the reader, so nothing blocks.
	 */
	public Object getCardService(Class<?> serviceInterface, boolean block)
			throws CardServiceException, CardTerminalException {
		Enumeration<CardServiceFactory> factories = CardServiceRegistry.getRegistry().getCardServiceFactories();
		while (factories.hasMoreElements()) {
			CardServiceFactory factory = factories.nextElement();
			CardType type = factory.getCardType(terminal.getCardID(), scheduler);
			if (type.getType() == CardType.UNSUPPORTED.getType()) {
				continue;
			}
			Enumeration<? extends Class<?>> classes = factory.getClasses(type);
			while (classes.hasMoreElements()) {
				Class<?> serviceClass = classes.nextElement();
				if (serviceInterface.isAssignableFrom(serviceClass)) {
					try {
						CardService service = (CardService) serviceClass.getConstructor().newInstance();
						service.initialize(scheduler);
						return service;
					} catch (ReflectiveOperationException e) {
						throw new CardServiceException("Cannot create " + serviceClass.getName() + ": " + e);
					}
				}
			}
		}
		throw new CardServiceException("No card service for " + serviceInterface.getName());
	}

	/** Resets the card in the reader. */
	public void reset(boolean warm) throws CardTerminalException {
		terminal.reset();
		slotChannel.traceAnswerToReset(terminal.getCardID());
	}

	public void setAPDUTracer(APDUTracer tracer) {
		slotChannel.setAPDUTracer(tracer);
	}
}
