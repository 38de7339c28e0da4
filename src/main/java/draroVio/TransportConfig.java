package draroVio;

import imix.ConfigError;
import imix.FieldConvertError;
import imix.SessionID;

import javax.net.ssl.SSLContext;

import org.apache.mina.filter.SSLFilter;

/**
 * The SSL settings of each session: SocketUseSSL, SocketKeyStore, SocketKeyStorePassword,
 * SocketTrustStore and SocketTrustStorePassword.
 */
public final class TransportConfig {

	private final SessionSettings settings;

	public TransportConfig(SessionSettings settings) {
		this.settings = settings;
	}

	/**
	 * Returns the client mode SSL filter of the session, or null when it does not use SSL.
	 */
	SSLFilter createSslFilter(SessionID sessionID) throws ConfigError {
		try {
			if (!settings.isSetting(sessionID, "SocketUseSSL") || !settings.getBool(sessionID, "SocketUseSSL")) {
				return null;
			}
		} catch (FieldConvertError e) {
			throw new ConfigError(e.getMessage());
		}
		String keyStore = get(sessionID, "SocketKeyStore");
		SSLContext context = SslContextCache.createSslContext(keyStore, get(sessionID, "SocketKeyStorePassword"),
				get(sessionID, "SocketTrustStore"), get(sessionID, "SocketTrustStorePassword"));
		if (context == null) {
			throw new ConfigError("Can not create the SSL context from key store " + keyStore);
		}
		SSLFilter filter = new SSLFilter(context);
		filter.setUseClientMode(true);
		return filter;
	}

	private String get(SessionID sessionID, String key) throws ConfigError {
		return settings.isSetting(sessionID, key) ? settings.getString(sessionID, key) : null;
	}
}
