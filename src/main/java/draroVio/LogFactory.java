/*
 * Gives each QuickFIX/J session a log whose lines start with the session id and go to one slf4j
 * logger named after Log. Incoming and outgoing messages and plain events pass through
 * FilteredLogger's logMessage and logEvent, and the overridden write methods log at info. Error
 * events skip that path and log at error level.
 */
package draroVio;

import quickfix.SessionID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives each session a log that writes its messages and events through slf4j.
 */
public final class LogFactory implements quickfix.LogFactory {

	@Override
	public Log create(SessionID sessionID) {
		return new Slf4jLog(sessionID);
	}

	private static final class Slf4jLog extends FilteredLogger {

		private static final Logger logger = LoggerFactory.getLogger(Log.class);

		private final String prefix;

		Slf4jLog(SessionID sessionID) {
			this.prefix = sessionID + " ";
		}

		@Override
		public void clear() {
		}

		@Override
		public void onIncoming(String message) {
			logMessage("incoming: " + message);
		}

		@Override
		public void onOutgoing(String message) {
			logMessage("outgoing: " + message);
		}

		@Override
		public void onEvent(String text) {
			logEvent(text);
		}

		@Override
		public void onErrorEvent(String text) {
			// Errors skip logEvent and go straight to error level.
			logger.error(prefix + text);
		}

		@Override
		protected void writeMessage(String text) {
			logger.info(prefix + text);
		}

		@Override
		protected void writeEvent(String text) {
			logger.info(prefix + text);
		}
	}
}
