/*
 * Registers the eGov card service with the OpenCard Framework. getCardType probes a newly inserted
 * card by sending a SELECT with EGOV_AID over the scheduler's slot channel. A 9000 answer yields
 * CARDTYPE_EGOV; any other answer yields UNSUPPORTED, which gives no services. getClasses then
 * supplies the static service_classes list, from which the framework creates the service.
 */
package de.zaltevik.customers.mne.mw.activation.egov.ifc;

import de.zaltevik.customers.mne.mw.activation.egov.impl.EgovCardService;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.bouncycastle.util.encoders.Hex;

public class EgovCardServiceFactory extends CardServiceFactory {

	byte[] EGOV_AID = Hex.decode("F0496173456363526F6F74");

	private static final Vector<Class<EgovCardService>> service_classes = new Vector<Class<EgovCardService>>();

	static {
		service_classes.addElement(EgovCardService.class);
	}

	public static final int CARDTYPE_EGOV = 8;

	public EgovCardServiceFactory() {
	}

	protected CardType getCardType(CardID cid, CardServiceScheduler scheduler) throws CardTerminalException {

		CommandAPDU capdu;
		ResponseAPDU rsp;

		// ISO 7816 SELECT by name (CLA 00, INS A4, P1 04) with P2 0C, so the card returns no
		// response data; the APDU buffer is sized to 50 bytes.
		capdu = new CommandAPDU(0x32);
		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x04);
		capdu.append((byte) 0x0C);
		capdu.append((byte) EGOV_AID.length);
		capdu.append(EGOV_AID);

		rsp = scheduler.getSlotChannel().sendAPDU(capdu);
		if (rsp.sw() == 0x9000) {
			if (!service_classes.contains(EgovCardService.class)) {
				service_classes.addElement(EgovCardService.class);
			}
			return new CardType(CARDTYPE_EGOV);
		}

		// If the card type has not been detected, return UNSUPPORTED as type
		// which results in no services.
		return CardType.UNSUPPORTED;
	}

	/**
	 * Ignores the type argument and returns the same shared list for every card.
	 */
	protected Enumeration<Class<EgovCardService>> getClasses(CardType type) {
		return service_classes.elements();
	}

}
