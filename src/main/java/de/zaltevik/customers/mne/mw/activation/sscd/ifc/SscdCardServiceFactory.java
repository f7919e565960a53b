/*
 * Lets the OpenCard framework recognise an SSCD card. The framework calls getCardType with a
 * scheduler for the card's slot. getCardType sends one SELECT by name over the slot channel and
 * reports CARDTYPE_EGOV only on status 9000, otherwise UNSUPPORTED. getClasses then hands back the
 * list of service classes, which holds SscdCardService, for the framework to instantiate. The list
 * is static, so every factory instance shares it.
 */
package de.zaltevik.customers.mne.mw.activation.sscd.ifc;

import de.zaltevik.customers.mne.mw.activation.sscd.impl.SscdCardService;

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

/**
 * This class implements a factory used for creation of objects representing
 * {@link de.zaltevik.customers.mne.mw.activation.sscd.impl.SscdCardService}
 * service instances.
 * 
 * See the documentation of opencard.core.service.CardServiceFactory for further
 * information.
 * 
 */
public class SscdCardServiceFactory extends CardServiceFactory {

	/**
	 * Application name sent as the SELECT data; its 14 bytes also give the Lc value below.
	 */
	byte[] SSCD_ADF = Hex.decode("E828BD080FD2504543432D654944");	
	byte[] DS_DF = Hex.decode("DF01");
	
	/** Vector class objects representing card service classes. */
	private static final Vector<Class<SscdCardService>> service_classes;
	
	// add SscdCardService class to service_classes
	static {
		// Filled once at class load, so getClasses returns a non-empty list even before any card
		// has been detected.
		service_classes = new Vector<Class<SscdCardService>>();
		service_classes.addElement(SscdCardService.class);
	}

	/** Card type code reported for a recognized SSCD card. */
	public static final int CARDTYPE_EGOV = 8;

	/**
	 * Method used to identify an MNE SSCD card.
	 * 
	 * Selects the SSCD application by its AID and, if the card answers with
	 * 9000, returns a CardType object representing the card by which the
	 * CardService objects for the SSCD drivers are derived. 
	 * 
	 * @param cid The card id
	 * @param scheduler The scheduler for this terminal
	 * @return The card type
	 * @throws CardTerminalException 
	 * @see opencard.core.service.CardServiceFactory#getCardType(opencard.core.terminal.CardID,
	 *			opencard.core.service.CardServiceScheduler)
	 */
	protected CardType getCardType(CardID cid, CardServiceScheduler scheduler)
			throws CardTerminalException {

		// send select SSCD application
		CommandAPDU capdu = new CommandAPDU(50);
		// ISO 7816-4 SELECT header: CLA 00, INS A4, P1 04 selects by DF name, P2 0C asks for no
		// response data, so only the status word is checked.
		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x04);
		capdu.append((byte) 0x0C);
		// Lc is the AID length, 14 here, cast to one byte; header, Lc and data come to 19 bytes,
		// well inside the 50-byte buffer.
		capdu.append((byte) SSCD_ADF.length);
		capdu.append(SSCD_ADF);
		// A CardTerminalException from the terminal propagates to the framework instead of being
		// turned into UNSUPPORTED.
		ResponseAPDU rsp = scheduler.getSlotChannel().sendAPDU(capdu);

		// Any other status word falls through to UNSUPPORTED, so a card without this application
		// is not claimed by this factory.
		if (rsp.sw() == 0x9000) {
			if (!service_classes.contains(SscdCardService.class)) {
				service_classes.addElement(SscdCardService.class);
			}
			return new CardType(CARDTYPE_EGOV);
		}

		return CardType.UNSUPPORTED;
	}

	/**
	 * Returns an Enumeration of Class objects. These class objects represent
	 * the classes that can be used to open an instance of a particular
	 * CardService for this terminal.
	 * 
	 * @param type The card type
	 * @return the enumeration of permissible card service classes
	 * @see opencard.core.service.CardServiceFactory#getClasses(opencard.core.service.CardType)
	 */
	protected Enumeration<Class<SscdCardService>> getClasses(CardType type) {
		// The type argument is ignored; every caller gets an enumeration over the same shared
		// vector.
		return service_classes.elements();
	}

}
