/*
 * Recognises the CV variant of the SSCD card for the OpenCard framework, in the same way as
 * SscdCardServiceFactory. getCardType sends one SELECT by name for the CV application and reports
 * CARDTYPE_CV on status 9000, UNSUPPORTED otherwise. getClasses returns the shared static list
 * holding SscdCVCardService.
 */
package de.zaltevik.customers.mne.mw.activation.sscd2.ifc;

import de.zaltevik.customers.mne.mw.activation.sscd2.impl.SscdCVCardService;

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

/** This class implements a factory used for creation of objects representing 
 * {@link SscdCVCardService} service instances.
 *
 * 
 */

public class SscdCVCardServiceFactory extends CardServiceFactory {

	byte[] SSCD_ADF_CV = Hex.decode("D276000098535343447631");	
	
	byte[] DS_DF = Hex.decode("DF01");
	
	private static final Vector<Class<SscdCVCardService>> service_classes;
	
	static {
		service_classes = new Vector<Class<SscdCVCardService>>();
		service_classes.addElement(SscdCVCardService.class);
	}
	
	/**
	 * Numerically equal to SscdCardServiceFactory.CARDTYPE_EGOV, so the card type value alone does
	 * not tell which factory recognised the card.
	 */
	public static final int CARDTYPE_CV = 0x08;

	protected CardType getCardType(CardID cid, CardServiceScheduler scheduler)
			throws CardTerminalException {

		// send select SSCD CV application
		CommandAPDU capdu = new CommandAPDU(50);
		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x04);
		capdu.append((byte) 0x0C);
		// Lc is the AID length, 11 bytes here, following the SELECT-by-name header whose P2 0C
		// requests no response data.
		capdu.append((byte) SSCD_ADF_CV.length);
		capdu.append(SSCD_ADF_CV);
		ResponseAPDU rsp = scheduler.getSlotChannel().sendAPDU(capdu);

		if (rsp.sw() == 0x9000) {
			if (!service_classes.contains(SscdCVCardService.class)) {
				service_classes.addElement(SscdCVCardService.class);
			}
			return new CardType(CARDTYPE_CV);
		}

		return CardType.UNSUPPORTED;
	}

	@Override
	protected Enumeration<Class<SscdCVCardService>> getClasses(CardType cardType) {
		return service_classes.elements();
	}

}
