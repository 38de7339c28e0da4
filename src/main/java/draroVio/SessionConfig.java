package draroVio;

import imix.ConfigError;
import imix.SessionID;

import java.util.Properties;

/**
 * One session's settings as QuickFIX/J settings, from which SessionHandler builds its
 * QuickFIX/J session. A section without a StartTime runs as a non-stop session.
 */
final class SessionConfig extends quickfix.SessionSettings {

	SessionConfig(SessionSettings settings, SessionID sessionID) throws ConfigError {
		Properties section = settings.getSessionProperties(sessionID);
		for (String key : section.stringPropertyNames()) {
			setString(sessionID, key, section.getProperty(key));
		}
		if (section.getProperty("StartTime") == null) {
			setString(sessionID, "NonStopSession", "Y");
		}
	}
}
