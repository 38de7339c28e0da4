package draroVio;

import imix.ConfigError;
import imix.SessionID;

/**
 * Creates the SessionHandler of one section of the settings.
 */
public interface SessionCreator {

	SessionHandler createSession(SessionID sessionID, SessionSettings settings) throws ConfigError;
}
