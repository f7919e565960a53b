/*
 * Supplies OpenCard configuration from the classpath resource mw.properties, kept in a static
 * Properties shared by every instance. getProperties triggers loadProperties on first use, which
 * tries each location until one loads, and load stamps this loader's class name into the result.
 */
package de.zaltevik.customers.mne.mw.activation.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;

public class MBPropertyFileLoader implements OpenCardConfigurationProvider {
	static Properties properties;
	
	protected void load(String location) throws OpenCardPropertyLoadingException {
		try (InputStream is = getClass().getClassLoader().getResourceAsStream(
			    location)) {
	
			Properties props = new Properties();
	
			// A missing resource returns before assigning, leaving properties null, so the caller
			// moves on or reports not found.
			if (is == null)
			    return;
	
			props.load(is);
			// Assigned only after a full read, so an IOException during loading keeps properties
			// null and is reported as such.
			properties = props;
	
			// mark it as loaded
			properties.setProperty("OpenCard.loaderClassName", getClass().getName());
		} catch (IOException e) {
			throw new OpenCardPropertyLoadingException(location + ": " + e.getMessage());
		}
	    }

	    public void loadProperties() throws OpenCardPropertyLoadingException {
		if (properties == null) {
		    String[] locations = {
			"mw.properties"
		    };
		    for (int index = 0; index < locations.length && properties == null; index++)
			load(locations[index]);
		    if (properties == null)
			throw new OpenCardPropertyLoadingException("property file not found");
		}
	    }

	    public Properties getProperties() {
		  if (properties == null) {
		      try {
			  loadProperties();
		      }
		      catch (OpenCardPropertyLoadingException e) {
			  // Wraps the checked exception, so callers need no throws clause.
			  throw new RuntimeException(e);
		      }
		  }
		  return properties;
	    }
}
