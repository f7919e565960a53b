/*
 * Stand-in for the OpenCard Framework (no registry serves it): only the members this project
 * calls, written from its callers.
 */
package opencard.core.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where OpenCard reads its settings. The default answers from the system properties; an
 * application installs its own with setSystemAccess before SmartCard.start.
 */
public class SystemAccess {
	private static SystemAccess systemAccess = new SystemAccess();

	public static void setSystemAccess(SystemAccess access) {
		systemAccess = access;
	}

	public static SystemAccess getSystemAccess() {
		return systemAccess;
	}

	public String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	public String getProperty(String key, String def) {
		return getProperties().getProperty(key, def);
	}

	public Properties getProperties() {
		return System.getProperties();
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getProperty(key));
	}

	public Properties loadProperties(String filename) throws FileNotFoundException, IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(filename)) {
			properties.load(in);
		}
		return properties;
	}
}
