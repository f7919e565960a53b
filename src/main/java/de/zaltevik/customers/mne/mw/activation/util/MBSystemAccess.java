/*
 * Answers OpenCard system property lookups from MBPropertyFileLoader's static property set, so
 * every instance sees the same values.
 */
package de.zaltevik.customers.mne.mw.activation.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import opencard.core.util.SystemAccess;

public class MBSystemAccess extends SystemAccess {
	private final MBPropertyFileLoader pfl = new MBPropertyFileLoader ();

	public boolean getBoolean(String key) {
		boolean flag = false;
		try {
		    // A missing key gives null, which parseBoolean turns into false; only "true", ignoring
		    // case, gives true.
		    flag = Boolean.parseBoolean(this.getProperty(key));
		} catch (IllegalArgumentException | NullPointerException e) {}
		
		return flag;
	    }

	    public Properties getProperties() {
			return pfl.getProperties();
		}
	    public String getProperty(String key) {
		return pfl.getProperties().getProperty(key);
	    }
	    public String getProperty(String key, String def) {
			return pfl.getProperties().getProperty(key, def);
		    }

		@Override
		public Properties loadProperties(String filename) throws FileNotFoundException, IOException {
			// The filename is ignored; every call returns the one shared property set.
			return pfl.getProperties();
		}
}
