package draroVio;

import imix.ConfigError;
import imix.FieldConvertError;
import imix.SessionID;
import imix.field.converter.BooleanConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The settings file: one [DEFAULT] section and one [SESSION] section per session, each line
 * key=value, lines starting with # ignored. A session value not set in its section falls back to
 * [DEFAULT]. Each section is known by the SessionID made of its BeginString, SenderCompID,
 * TargetCompID, SenderSubID, TargetSubID and SessionQualifier.
 */
public final class SessionSettings {

	private final Properties defaults = new Properties();

	private final Map<SessionID, Properties> sections = new LinkedHashMap<SessionID, Properties>();

	/**
	 * @throws ConfigError
	 *             when a line is neither a section header nor key=value, or a section lacks
	 *             BeginString, SenderCompID or TargetCompID
	 */
	public SessionSettings(InputStream stream) throws ConfigError {
		List<Properties> read = new ArrayList<Properties>();
		Properties current = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				if (line.equalsIgnoreCase("[DEFAULT]")) {
					current = defaults;
				} else if (line.equalsIgnoreCase("[SESSION]")) {
					current = new Properties(defaults);
					read.add(current);
				} else {
					int index = line.indexOf('=');
					if (index <= 0 || current == null) {
						throw new ConfigError("Malformed line in settings: " + line);
					}
					current.setProperty(line.substring(0, index).trim(), line.substring(index + 1).trim());
				}
			}
		} catch (IOException e) {
			throw new ConfigError(e.getMessage());
		}
		for (Properties section : read) {
			sections.put(new SessionID(required(section, "BeginString"), required(section, "SenderCompID"),
					required(section, "TargetCompID"), section.getProperty("SenderSubID"),
					section.getProperty("TargetSubID"), section.getProperty("SessionQualifier")), section);
		}
	}

	private static String required(Properties section, String key) throws ConfigError {
		String value = section.getProperty(key);
		if (value == null) {
			throw new ConfigError(key + " is missing in a session section");
		}
		return value;
	}

	/**
	 * Adds a section for a dynamic session: the template's values with the session's SenderSubID,
	 * no longer a template.
	 */
	public void addSession(SessionID sessionID, SessionID templateID) throws ConfigError {
		Properties section = new Properties(defaults);
		section.putAll(getSessionProperties(templateID));
		section.setProperty("SenderSubID", sessionID.getSenderSubID());
		section.remove("InitiatorTemplate");
		synchronized (sections) {
			sections.put(sessionID, section);
		}
	}

	/**
	 * The [DEFAULT] section.
	 */
	public Properties getProperties() {
		return defaults;
	}

	public Properties getDefaultProperties() {
		return defaults;
	}

	/**
	 * The section itself, not a copy, so a change to it applies to the session; values it lacks
	 * are read from [DEFAULT].
	 */
	public Properties getSessionProperties(SessionID sessionID) throws ConfigError {
		Properties section;
		synchronized (sections) {
			section = sections.get(sessionID);
		}
		if (section == null) {
			throw new ConfigError("No section for session " + sessionID);
		}
		return section;
	}

	public Iterator<SessionID> getSessionIDs() {
		synchronized (sections) {
			return new ArrayList<SessionID>(sections.keySet()).iterator();
		}
	}

	public Iterator<SessionID> sectionIterator() {
		return getSessionIDs();
	}

	public boolean isSetting(SessionID sessionID, String key) {
		synchronized (sections) {
			Properties section = sections.get(sessionID);
			return section != null && section.getProperty(key) != null;
		}
	}

	/**
	 * isSetting, declared with the errors of the getters that follow it.
	 */
	public boolean has(SessionID sessionID, String key) throws ConfigError, FieldConvertError {
		return isSetting(sessionID, key);
	}

	public String getString(SessionID sessionID, String key) throws ConfigError {
		String value = getSessionProperties(sessionID).getProperty(key);
		if (value == null) {
			throw new ConfigError(key + " is not set for session " + sessionID);
		}
		return value;
	}

	public boolean getBool(SessionID sessionID, String key) throws ConfigError, FieldConvertError {
		return BooleanConverter.convert(getString(sessionID, key));
	}

	public long getLong(SessionID sessionID, String key) throws ConfigError, FieldConvertError {
		String value = getString(sessionID, key);
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new FieldConvertError(key + " is not a number: " + value);
		}
	}
}
