/*
 * Loads the middleware properties from the classpath for OpenCard configuration. Loaded properties
 * are cached in a static field shared by all instances, so once one loader succeeds, every caller
 * reuses the same object. loadProperties fills it in if needed, and getProperties loads on first
 * use.
 */
package de.zaltevik.sscd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;

public class MBPropertyFileLoader
        implements OpenCardConfigurationProvider {
    /**
     * Stays null until a resource loads successfully; the loading loop below uses null as its "not
     * found yet" test.
     */
    static Properties properties = null;


    protected void load(String resourceName) throws OpenCardPropertyLoadingException {

        try (InputStream inputstream = getClass().getClassLoader().getResourceAsStream(resourceName)) {
            Properties props = new Properties();
            // A missing resource leaves properties null, so the caller moves on to the next name.
            if (inputstream == null) return;
            props.load(inputstream);
            properties = props;
            // Records this loader's class name inside the loaded properties.
            properties.setProperty("OpenCard.loaderClassName", getClass().getName());
        } catch (IOException e) {
            // A resource that exists but cannot be read is reported as such, not as missing.
            throw new OpenCardPropertyLoadingException(resourceName + ": " + e.getMessage());
        }
    }

    /**
     * load MW Properties
     *
     * @throws OpenCardPropertyLoadingException
     */
    @Override
    public void loadProperties() throws OpenCardPropertyLoadingException {
        if (properties == null) {
            // Each name is looked up as a class-loader resource, in this order, and the first one
            // found wins.
            String[] paths = {"mw.properties", "resources/mw.properties", "C:\\mw.properties"};
            int i = 0;
            while (i < paths.length && properties == null) {
                load(paths[i]);
                i++;
            }

            if (properties == null) {
                throw new OpenCardPropertyLoadingException("property file not found");
            }
        }
    }

    public Properties getProperties() {
        if (properties == null) {
            try {
                loadProperties();
            } catch (OpenCardPropertyLoadingException e) {
                // Unchecked, so callers of getProperties see a missing file as a RuntimeException.
                throw new RuntimeException(e);
            }

        }
        return properties;
    }

}
