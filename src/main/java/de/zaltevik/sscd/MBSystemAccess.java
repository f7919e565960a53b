/*
 * Routes OpenCard's system-property lookups to the middleware property file. Every lookup goes
 * through one MBPropertyFileLoader, whose static cache loads the file on the first call.
 */
package de.zaltevik.sscd;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import opencard.core.util.SystemAccess;

/**
 * Ueberschrieben von File-Access
 */
public class MBSystemAccess extends SystemAccess {
    private final MBPropertyFileLoader propertyFileLoader = new MBPropertyFileLoader();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean(String key) {
        boolean booleanResult = false;
        try {
            // A missing key gives null, which parseBoolean treats as false, as it does any text
            // other than "true" in any case.
            booleanResult = Boolean.parseBoolean(getProperty(key));
        } catch (IllegalArgumentException | NullPointerException ignore) {
        }
        return booleanResult;
    }


    /**
     * Deklaration der Methode um auf die Property-Datei des MW zugreifen zu koennnen.
     */
    @Override
    public Properties getProperties() {

        return propertyFileLoader.getProperties();

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getProperty(String key) {

        // Throws a RuntimeException when no property file can be found.
        return propertyFileLoader.getProperties().getProperty(key);

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getProperty(String key, String def) {

        return propertyFileLoader.getProperties().getProperty(key, def);


    }

    @Override
    public Properties loadProperties(String filename) throws FileNotFoundException, IOException {
        // Ignores filename and always returns the shared middleware properties.
        return propertyFileLoader.getProperties();
    }
}
