/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.service;

import java.util.Enumeration;
import java.util.Vector;

/** The factories that SmartCard.getCardService asks, in the order they were added. */
public class CardServiceRegistry {
	private static final CardServiceRegistry REGISTRY = new CardServiceRegistry();

	private final Vector<CardServiceFactory> factories = new Vector<>();

	public static CardServiceRegistry getRegistry() {
		return REGISTRY;
	}

	public void add(CardServiceFactory factory) {
		factories.add(factory);
	}

	public Enumeration<CardServiceFactory> getCardServiceFactories() {
		return factories.elements();
	}
}
