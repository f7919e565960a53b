/*
 * Wraps a smart card's eGov card service in one object: a constructor either takes the service
 * directly or registers the eGov factory and asks the card for it, storing null when that lookup
 * fails. Every later call checks that stored reference, so a missing service shows up as no listed
 * applet or as an exception from SAC authentication. The active secure channel protocol comes from
 * the shared MBSecureChannel instance instead.
 */
package de.zaltevik.customers.mne.mw.activation.util;

import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovCardServiceFactory;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovCardServiceInterface;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.EgovException;
import de.zaltevik.customers.mne.mw.activation.protocol.container.PACEInfo;
import de.zaltevik.customers.mne.mw.activation.egov.ifc.DataGroup;
import de.zaltevik.customers.mne.mw.activation.util.securechannel.MBSecureChannel;
import de.zaltevik.customers.mne.mw.activation.util.securechannel.SecureChannelProtocol;

import java.io.IOException;
import java.util.Vector;

import opencard.core.service.CHVDialog;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

/**
 * Simple handling of repetitive functionalities like
 * checking for available applets and storing references.
 */
public class MBMiddleware {
	
	private EgovCardServiceInterface egovifc = null;
	
	public MBMiddleware(EgovCardServiceInterface egovifc) {
		this.egovifc = egovifc;
	}

	/**
	 * The factory is added to the global registry before getCardService is called, so the registry
	 * can offer it for the eGov interface; each construction adds another factory instance.
	 */
	public MBMiddleware(SmartCard sc) {
		/*
		 * Add the eGov CardService to the
	     * CardServiceRegistry
	     */
	    CardServiceRegistry.getRegistry().add(new EgovCardServiceFactory());

		EgovCardServiceInterface egovifc;
			try {
				egovifc = (EgovCardServiceInterface) sc.getCardService(
		                EgovCardServiceInterface.class, true);
			} catch (Exception e) {
				// Any failure, including a failed cast, is swallowed here, so hasEgovApplet then
				// reports false.
				egovifc = null;
			}

		this.egovifc = egovifc;
	}
	
	public boolean hasEgovApplet() {
		return (egovifc != null);
	}

	
	/**
	 * Returns a well known prefix of available applets.
	 * 
	 * @return
	 */
	public String[] getPresentApps() {
		Vector<String> presentApps = new Vector<String>();
		
		if(hasEgovApplet()) {
			presentApps.add("eGov");
		}
		
		
		// The array holds at most one entry; without a service it is empty, never null.
		return presentApps.toArray(new String[presentApps.size()]);
	}
	
	public String getAID(String appletName) {
		String result = "";
		// Matching ignores case, so the "eGov" of getPresentApps finds its entry; a null name
		// throws NullPointerException.
		switch(appletName.toUpperCase()) {
			case "EGOV": result = "XXXXX"; break;
			default: result = "F000000003"; break;
		}
		return result;
	}
	
	public EgovCardServiceInterface getEgovInterface() {
		return egovifc;
	}
	
	public void updateBinary(DataGroup dg, byte[] contents) throws EgovException {
		if(this.egovifc != null) {
			egovifc.writeDataGroup(new byte[] { (byte) (dg.getFid() >> 8), (byte) dg.getFid() }, contents);
		}
	}
	
	public void disconnect() throws IOException {
		if(this.egovifc != null) {
			egovifc.release();
		}
	}

	public void verify(String pin, int keyId) throws IOException {
		// The service reports a wrong PIN with its EgovException and status word; a false answer
		// becomes an exception here.
		if(this.egovifc != null && !egovifc.verify(pin.getBytes(), (byte) keyId)) {
			throw new EgovException("PIN verification failed.");
		}
	}

	public void setCHVDialog(CHVDialog dialog) {
		if(this.egovifc != null) {
			((CardService) egovifc).setCHVDialog(dialog);
		}
	}

	public PACEInfo authenticateSAC(String input, String keyIdentifier) throws IOException {
		if(this.egovifc != null) {
			// Delegates straight to the card service and returns its result unchanged.
			return egovifc.authenticate(input, keyIdentifier);
		} else {
			// With no service this fails with EgovException instead of returning null.
			throw new EgovException("MF Interface not found.");
		}
	}

	public SecureChannelProtocol getActiveProtocol() {
		// Reads the process-wide MBSecureChannel singleton, not this object's service, so all
		// instances report the same protocol.
		return MBSecureChannel.getInstance().getProtocol();
	}
}
