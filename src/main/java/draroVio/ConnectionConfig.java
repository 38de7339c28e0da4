package draroVio;

import imix.ConfigError;
import imix.FieldConvertError;
import imix.SessionID;

import java.net.InetSocketAddress;

/**
 * The address of each session's server: SocketConnectHost and SocketConnectPort, read when the
 * session connects.
 */
public final class ConnectionConfig {

	private final SessionSettings settings;

	public ConnectionConfig(SessionSettings settings) {
		this.settings = settings;
	}

	InetSocketAddress getAddress(SessionID sessionID) throws ConfigError {
		String host = settings.getString(sessionID, "SocketConnectHost");
		try {
			return new InetSocketAddress(host, (int) settings.getLong(sessionID, "SocketConnectPort"));
		} catch (FieldConvertError e) {
			throw new ConfigError(e.getMessage());
		}
	}
}
