package draroVio;

import imix.ConfigError;
import imix.SessionID;

/**
 * Connects the sessions of the settings to their server; stop logs them out and closes every
 * connection.
 */
public interface Connector extends Stoppable {

	/**
	 * Creates the session of a user that has no section, from the template section, unless it
	 * exists.
	 */
	void addDynamicSession(SessionID sessionID) throws ConfigError;

	/**
	 * Opens the session's connection; the logon that follows carries user and password.
	 */
	void startInitiator(SessionID sessionID, String user, String password) throws ConfigError;

	/**
	 * Closes the session's connection.
	 */
	void releaseSession(SessionID sessionID);
}
