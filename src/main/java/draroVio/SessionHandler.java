/*
 * Wraps one QuickFIX/J Session per imix SessionID and registers it in a static map that
 * lookupSession and sendToTarget read. ConnectorImpl drives it: prepareLogon enables the session,
 * connected installs the socket responder and runs the timer once, and received feeds each parsed
 * message in. The scheduled timer calls next. The inner Callbacks turn each QuickFIX/J callback
 * into imix messages for ApplicationCallback, and copy the application's edits back into outgoing
 * messages. With a queue factory, incoming application messages go into a per-session queue and
 * are delivered from the executor.
 */
package draroVio;

import imix.ConfigError;
import imix.DataDictionary;
import imix.Message;
import imix.MessageFactory;
import imix.SessionID;
import imix.StringField;
import imix.client.core.ImixSession;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quickfix.Application;
import quickfix.DefaultSessionFactory;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.InvalidMessage;
import quickfix.MessageUtils;
import quickfix.RejectLogon;
import quickfix.Responder;
import quickfix.Session;
import quickfix.SessionNotFound;
import quickfix.UnsupportedMessageType;

/**
 * One session: a QuickFIX/J session built from the section's settings, whose callbacks reach the
 * ApplicationCallback as imix messages. With a queue factory, received application messages go
 * through the session's persisted queue before they are delivered.
 */
public final class SessionHandler {

	private static final Logger logger = LoggerFactory.getLogger(SessionHandler.class);

	/**
	 * Static, so a handler can be reached by id from any thread; entries are never removed, and a
	 * later handler with the same id replaces the earlier one.
	 */
	private static final Map<quickfix.SessionID, SessionHandler> handlers = new ConcurrentHashMap<quickfix.SessionID, SessionHandler>();

	/** Whether the session logs on again by itself after its connection is lost. */
	public final boolean reconnectEnabled;

	/** Seconds between two reconnection attempts. */
	public final int reconnectInterval;

	final State state = new State();

	private final ApplicationCallback application;
	private final RollingQueueFactory queueFactory;
	private final SessionID sessionID;
	private final DataDictionary dataDictionary;
	private final MessageFactory messageFactory;
	private final Session session;
	/**
	 * Opened lazily by queue() on first use and cleared by closeQueue.
	 */
	private volatile MultiDayQueue queue;

	private volatile String user;
	private volatile String password;
	/**
	 * The logon options are volatile because setLogonOptions and prepareLogon write them from the
	 * caller's thread, while toAdmin reads them when the Logon is built; empty means no
	 * NewPassword.
	 */
	private volatile String newPassword = "";
	private volatile boolean usePassword = true;
	private volatile boolean resetOnLogon = false;

	SessionHandler(ApplicationCallback application, MessageStoreFactory storeFactory,
			RollingQueueFactory queueFactory, SessionID sessionID, DataDictionary dataDictionary,
			SessionConfig config, LogFactory logFactory, MessageFactory messageFactory,
			int heartbeatInterval, boolean checkLatency, int maxLatency,
			boolean millisecondsInTimeStamp, boolean resetOnLogon, boolean resetOnLogout,
			boolean resetOnDisconnect, boolean refreshOnLogon, boolean checkCompId,
			boolean redundantResendRequestAllowed, boolean persistMessages,
			boolean shouldCheckMessage, int autoConnect) throws ConfigError {
		this.application = application;
		this.queueFactory = queueFactory;
		this.sessionID = sessionID;
		this.dataDictionary = dataDictionary;
		this.messageFactory = messageFactory;
		// autoConnect is both switch and interval: 0 or less disables reconnection, and 30 enables
		// it with 30 seconds between tries.
		this.reconnectEnabled = autoConnect > 0;
		this.reconnectInterval = autoConnect;
		// These override any value the section set for the same keys, since config was filled from
		// the section beforehand.
		config.setLong(sessionID, "HeartBtInt", heartbeatInterval);
		config.setBool(sessionID, "CheckLatency", checkLatency);
		config.setLong(sessionID, "MaxLatency", maxLatency);
		config.setString(sessionID, "TimeStampPrecision", millisecondsInTimeStamp ? "MILLIS" : "SECONDS");
		config.setBool(sessionID, "ResetOnLogon", resetOnLogon);
		config.setBool(sessionID, "ResetOnLogout", resetOnLogout);
		config.setBool(sessionID, "ResetOnDisconnect", resetOnDisconnect);
		config.setBool(sessionID, "RefreshOnLogon", refreshOnLogon);
		config.setBool(sessionID, "CheckCompID", checkCompId);
		config.setBool(sessionID, "SendRedundantResendRequests", redundantResendRequestAllowed);
		config.setBool(sessionID, "PersistMessages", persistMessages);
		config.setBool(sessionID, "ValidateIncomingMessage", shouldCheckMessage);
		// UseDataDictionary follows whether a dictionary was given, and the three Validate keys
		// below are set only then.
		config.setBool(sessionID, "UseDataDictionary", dataDictionary != null);
		// The connector paces the connections, so a logon goes out as soon as one opens.
		config.setLong(sessionID, "ReconnectInterval", 0);
		if (dataDictionary != null) {
			config.setBool(sessionID, "ValidateFieldsOutOfOrder", dataDictionary.isCheckFieldsOutOfOrder());
			config.setBool(sessionID, "ValidateFieldsHaveValues", dataDictionary.isCheckFieldsHaveValues());
			config.setBool(sessionID, "ValidateUserDefinedFields", dataDictionary.isCheckUserDefinedFields());
		}
		try {
			// Callbacks is an inner class that reads this handler's fields, so the session is
			// created only after they are assigned.
			this.session = new DefaultSessionFactory(new Callbacks(), storeFactory, logFactory).create(sessionID, config);
		} catch (quickfix.ConfigError e) {
			throw new ConfigError(e.getMessage());
		}
		// Registered last, so lookupSession cannot return a handler whose session is not yet
		// built.
		handlers.put(sessionID, this);
	}

	public static SessionHandler lookupSession(SessionID sessionID) {
		return handlers.get(sessionID);
	}

	/**
	 * @return false when the message can not be read or sent
	 * @throws SessionNotFound
	 *             when no session has the id
	 */
	public static boolean sendToTarget(Message message, SessionID sessionID) throws SessionNotFound {
		SessionHandler handler = handlers.get(sessionID);
		if (handler == null) {
			throw new SessionNotFound("No session " + sessionID);
		}
		// QuickFIX/J parsing needs BeginString, so a message built without one gets the session's.
		if (!message.getHeader().isSetField(8)) {
			message.getHeader().setField(new StringField(8, sessionID.getBeginString()));
		}
		try {
			// The message is re-parsed from its text against the session; a parse failure is
			// logged and reported as false instead of thrown.
			return handler.session.send(MessageUtils.parse(handler.session, message.toString()));
		} catch (InvalidMessage e) {
			logger.error("Can not send " + message + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Shapes the next Logon: Password only when usePassword, NewPassword when not empty, and
	 * ResetSeqNumFlag=Y with the sequence numbers reset when resetOnLogon.
	 */
	public void setLogonOptions(String newPassword, boolean usePassword, boolean resetOnLogon) {
		this.newPassword = newPassword;
		this.usePassword = usePassword;
		this.resetOnLogon = resetOnLogon;
	}

	public boolean isLoggedOn() {
		return session.isLoggedOn();
	}

	/**
	 * Disables the session; a logged on session sends its Logout.
	 */
	public void logout() {
		// Running the timer at once sends the Logout now instead of at the next tick, up to a
		// second later.
		session.logout();
		ThreadManager.executor.execute(timer());
	}

	/**
	 * Sends a Logout whose Text is the reason.
	 */
	public void requestStop(String reason) {
		session.logout(reason);
		ThreadManager.executor.execute(timer());
	}

	public void disconnect() throws IOException {
		session.disconnect("ImixSession disconnected", false);
	}

	/**
	 * Enables the session for a logon with these credentials.
	 */
	void prepareLogon(String user, String password) {
		this.user = user;
		this.password = password;
		// logon() only enables the session; the Logon itself goes out from next() once a responder
		// is connected.
		session.logon();
	}

	void connected(Responder responder) {
		session.setResponder(responder);
		next();
	}

	void disconnected(Responder responder) {
		// Only the current responder may disconnect the session; a close from a connection that
		// startInitiator already replaced is ignored.
		if (session.getResponder() == responder) {
			try {
				session.disconnect("Connection closed", false);
			} catch (IOException e) {
				logger.error(sessionID + " disconnect failed", e);
			}
		}
	}

	void received(String text) {
		session.getLog().onIncoming(text);
		try {
			// A parse or processing error is logged and that message dropped, so the connection's
			// later messages are still handled.
			session.next(MessageUtils.parse(session, text));
		} catch (Exception e) {
			session.getLog().onErrorEvent("Can not process " + text + ": " + e);
		}
	}

	/**
	 * The session's timer: heartbeats, logon and logout.
	 */
	void next() {
		try {
			session.next();
		} catch (Exception e) {
			session.getLog().onErrorEvent("Timer failed: " + e);
		}
	}

	Runnable timer() {
		return new Runnable() {
			public void run() {
				next();
			}
		};
	}

	private MultiDayQueue queue() {
		if (queue == null) {
			// Each '/' in the session id's text becomes '_' in the queue name.
			queue = queueFactory.getQueue(sessionID.toString().replace('/', '_'));
		}
		return queue;
	}

	/**
	 * Hands the queued messages to fromApp in order, each removed once fromApp returns; one
	 * peeked before, or the same as the one before, arrives with PossDupFlag=Y.
	 */
	private Runnable delivery() {
		return new Runnable() {
			public void run() {
				// pollWithFlag reports through this buffer whether the head was handed out before;
				// "1" adds PossDupFlag so fromApp can tell a redelivery.
				StringBuffer flag = new StringBuffer();
				try {
					Object text;
					while ((text = queue().pollWithFlag(flag)) != null) {
						Message message = toImix((String) text);
						if ("1".equals(flag.toString())) {
							message.getHeader().setField(new StringField(43, "Y"));
						}
						application.fromApp(message, sessionID);
						// Removed only after fromApp returns, so an exception in fromApp leaves
						// the message at the head, to be redelivered flagged on the next run.
						queue().poll();
					}
				} catch (Exception e) {
					logger.error(sessionID + " delivery of the queued messages stopped", e);
				}
			}
		};
	}

	/**
	 * Closes the session's queue, which releases its files.
	 */
	void closeQueue() {
		if (queue != null) {
			try {
				queue.close();
				// Cleared so a later queue() call opens the queue again instead of reusing the
				// closed one.
				queue = null;
			} catch (IOException e) {
				logger.error(sessionID + " queue close failed", e);
			}
		}
	}

	private Message toImix(String text) {
		try {
			// The imix factory picks the message class from the BeginString and the MsgType read
			// from the text; fromString then fills it.
			Message message = messageFactory.create(sessionID.getBeginString(), MessageUtils.getMessageType(text));
			message.fromString(text);
			return message;
		} catch (InvalidMessage e) {
			throw new quickfix.RuntimeError(e);
		}
	}

	private void copyBack(Message from, quickfix.Message to) {
		to.clear();
		try {
			// Rebuilding from text carries the application's edits to the imix copy into the
			// QuickFIX/J message, with validation off.
			to.fromString(from.toString(), dataDictionary, false);
		} catch (InvalidMessage e) {
			throw new quickfix.RuntimeError(e);
		}
	}

	/**
	 * Sets the logon timeout and the logout timeout, given in milliseconds.
	 */
	final class State {

		void setLogonTimeout(long millis) {
			// Integer division truncates: 2500 ms becomes 2 seconds, and anything under 1000 ms
			// becomes 0.
			session.setLogonTimeout((int) (millis / 1000));
		}

		void setLogoutTimeout(long millis) {
			session.setLogoutTimeout((int) (millis / 1000));
		}
	}

	private final class Callbacks implements Application {

		@Override
		public void onCreate(quickfix.SessionID id) {
			// SessionFactory tells the application once the handler is built.
		}

		@Override
		public void onLogon(quickfix.SessionID id) {
			application.onLogon(sessionID);
			// Messages still queued from before are delivered right after logon, on the thread
			// that reports the logon.
			if (queueFactory != null) {
				delivery().run();
			}
			// notifyAll wakes any thread waiting on the owning ImixSession's lock once the logon
			// completes.
			ImixSession owner = ImixSession.lookupIMIXSession(sessionID);
			if (owner != null) {
				synchronized (owner.getLock()) {
					owner.getLock().notifyAll();
				}
			}
		}

		@Override
		public void onLogout(quickfix.SessionID id) {
			application.onLogout(sessionID);
		}

		@Override
		public void toAdmin(quickfix.Message message, quickfix.SessionID id) {
			String text = message.toString();
			// Credentials are added only when the Logon is sent, so the latest logon options and
			// prepareLogon values apply.
			if (MessageUtils.isLogon(text)) {
				if (user != null) {
					message.setString(553, user);
				}
				if (usePassword && password != null) {
					message.setString(554, password);
				}
				if (newPassword != null && newPassword.length() > 0) {
					message.setString(925, newPassword);
				}
				if (resetOnLogon) {
					message.setBoolean(141, true);
				}
				// Rebuilt so the application's toAdmin sees the added fields.
				text = message.toString();
			}
			Message imixMessage = toImix(text);
			application.toAdmin(imixMessage, sessionID);
			copyBack(imixMessage, message);
		}

		@Override
		public void fromAdmin(quickfix.Message message, quickfix.SessionID id)
				throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, RejectLogon {
			application.fromAdmin(toImix(message.toString()), sessionID);
		}

		@Override
		public void toApp(quickfix.Message message, quickfix.SessionID id) throws DoNotSend {
			Message imixMessage = toImix(message.toString());
			application.toApp(imixMessage, sessionID);
			copyBack(imixMessage, message);
		}

		@Override
		public void fromApp(quickfix.Message message, quickfix.SessionID id)
				throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {
			// Without a queue factory, delivery is direct and happens inside this callback.
			if (queueFactory == null) {
				application.fromApp(toImix(message.toString()), sessionID);
				return;
			}
			try {
				// The message is stored before delivery is scheduled; a store failure is rethrown
				// and nothing is delivered.
				queue().offer(message.toString());
			} catch (IOException e) {
				throw new quickfix.RuntimeError(e);
			}
			// Delivery runs on the executor after this callback returns, taking every message
			// queued so far.
			ThreadManager.executor.execute(delivery());
		}
	}
}
