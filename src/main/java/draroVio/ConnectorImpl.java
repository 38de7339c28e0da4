/*
 * Runs the transport side of every configured session. The constructor builds one SessionHandler
 * per non-template section and schedules its timer every second. addDynamicSession clones a
 * matching template for a session that has no section. startInitiator opens a MINA socket whose
 * Connection hands open, receive and close events to the handler as tasks on
 * ThreadManager.executor. handlers holds every created session and is never emptied, while
 * connections holds only the current socket of each session and is replaced on each start. stop
 * logs out, waits, closes sockets, then closes queues.
 */
package draroVio;

import imix.ConfigError;
import imix.FieldConvertError;
import imix.MessageFactory;
import imix.SessionID;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.quickfixj.CharsetSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quickfix.Responder;

/**
 * Creates a SessionHandler for every section that is not a template, and connects a session to
 * its server over MINA when it starts. Received messages are processed in order on
 * ThreadManager.executor, where each session's timer also runs every second.
 */
public final class ConnectorImpl implements Connector {

	private static final Logger logger = LoggerFactory.getLogger(ConnectorImpl.class);

	private final SessionSettings settings;
	private final ConnectionConfig connectionConfig;
	private final TransportConfig transportConfig;
	private final SessionFactory factory;
	/**
	 * One I/O processor, with its worker threads drawn from a cached pool built with
	 * ThreadManager.daemonThreads.
	 */
	private final SocketConnector connector = new SocketConnector(1, Executors.newCachedThreadPool(ThreadManager.daemonThreads));
	private final ImixCodecFactory codecFactory = new ImixCodecFactory();
	private final Map<SessionID, SessionHandler> handlers = new ConcurrentHashMap<SessionID, SessionHandler>();
	private final Map<SessionID, Connection> connections = new ConcurrentHashMap<SessionID, Connection>();

	public ConnectorImpl(ApplicationCallback application, ConnectionConfig connectionConfig,
			RollingQueueFactory queueFactory, SessionSettings settings,
			TransportConfig transportConfig, MessageFactory messageFactory) throws ConfigError {
		this.settings = settings;
		this.connectionConfig = connectionConfig;
		this.transportConfig = transportConfig;
		// QuickFIX/J counts BodyLength and CheckSum in the charset that the codec uses.
		try {
			CharsetSupport.setCharset(CharsetUtil.getCharset());
		} catch (UnsupportedEncodingException e) {
			throw new ConfigError(e.toString());
		}
		this.factory = new SessionFactory(application, new MessageStoreFactory(settings), queueFactory,
				new LogFactory(), messageFactory);
		Iterator<SessionID> sections = settings.sectionIterator();
		while (sections.hasNext()) {
			SessionID sessionID = sections.next();
			// Template sections only seed dynamic sessions, so they get no handler or timer of
			// their own.
			if (!isTemplate(sessionID)) {
				create(sessionID);
			}
		}
	}

	private boolean isTemplate(SessionID sessionID) throws ConfigError {
		try {
			// isSetting is checked first because getBool throws ConfigError on a missing key; an
			// unset key counts as not a template.
			return settings.isSetting(sessionID, "InitiatorTemplate") && settings.getBool(sessionID, "InitiatorTemplate");
		} catch (FieldConvertError e) {
			throw new ConfigError(e.getMessage());
		}
	}

	private void create(SessionID sessionID) throws ConfigError {
		final SessionHandler handler = factory.createSession(sessionID, settings);
		handlers.put(sessionID, handler);
		// The first tick comes after one second, then one every second; nothing in this class
		// cancels the schedule.
		ThreadManager.executor.scheduleAtFixedRate(handler.timer(), 1, 1, TimeUnit.SECONDS);
	}

	@Override
	public synchronized void addDynamicSession(SessionID sessionID) throws ConfigError {
		// An existing handler, from a section or from an earlier dynamic call, makes the call
		// return without change.
		if (SessionHandler.lookupSession(sessionID) != null) {
			return;
		}
		Iterator<SessionID> sections = settings.sectionIterator();
		while (sections.hasNext()) {
			SessionID template = sections.next();
			// The first template whose BeginString, SenderCompID, TargetCompID and TargetSubID
			// equal the session's is used; SenderSubID is not compared because addSession
			// overwrites it with the session's own.
			if (isTemplate(template) && template.getBeginString().equals(sessionID.getBeginString())
					&& template.getSenderCompID().equals(sessionID.getSenderCompID())
					&& template.getTargetCompID().equals(sessionID.getTargetCompID())
					&& template.getTargetSubID().equals(sessionID.getTargetSubID())) {
				settings.addSession(sessionID, template);
				create(sessionID);
				return;
			}
		}
		throw new ConfigError("No template section for " + sessionID);
	}

	@Override
	public synchronized void startInitiator(SessionID sessionID, String user, String password) throws ConfigError {
		SessionHandler handler = SessionHandler.lookupSession(sessionID);
		if (handler == null) {
			throw new ConfigError("No session " + sessionID);
		}
		// Closing and removing the previous connection first keeps at most one Connection per
		// session in connections; its late close still reaches disconnected, which ignores a
		// responder that is no longer current.
		releaseSession(sessionID);
		SocketConnectorConfig config = new SocketConnectorConfig();
		// MANUAL adds no executor filter, so message order rests on Connection's own hand-off to
		// ThreadManager.executor.
		config.setThreadModel(ThreadModel.MANUAL);
		SSLFilter sslFilter = transportConfig.createSslFilter(sessionID);
		if (sslFilter != null) {
			// Added before the codec, so the codec works on decrypted bytes.
			config.getFilterChain().addLast("ssl", sslFilter);
		}
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		// Credentials are stored and the session enabled before connecting, so the Logon triggered
		// by connected() already carries them.
		handler.prepareLogon(user, password);
		Connection connection = new Connection(handler);
		connections.put(sessionID, connection);
		final InetSocketAddress address = connectionConfig.getAddress(sessionID);
		final SessionID id = sessionID;
		connector.connect(address, connection, config).addListener(new IoFutureListener() {
			public void operationComplete(IoFuture future) {
				// A failed connect is only logged; its Connection stays in connections until the
				// next start or stop for that session.
				if (!((ConnectFuture) future).isConnected()) {
					logger.error(id + " can not connect to " + address);
				}
			}
		});
	}

	@Override
	public void releaseSession(SessionID sessionID) {
		// remove makes a second release of the same session find nothing and return.
		Connection connection = connections.remove(sessionID);
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Logs out every logged on session, waits up to 5 seconds for the logouts, then closes all
	 * connections and queues.
	 */
	@Override
	public void stop() {
		for (SessionHandler handler : handlers.values()) {
			if (handler.isLoggedOn()) {
				handler.logout();
			}
		}
		// Polls every 100 ms at most 50 times, bounding the wait at about 5 seconds; an interrupt
		// ends the wait early.
		for (int i = 0; i < 50 && anyLoggedOn(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		// The keySet of a ConcurrentHashMap tolerates the removals releaseSession makes during the
		// loop.
		for (SessionID sessionID : connections.keySet()) {
			releaseSession(sessionID);
		}
		for (SessionHandler handler : handlers.values()) {
			handler.closeQueue();
		}
	}

	private boolean anyLoggedOn() {
		for (SessionHandler handler : handlers.values()) {
			if (handler.isLoggedOn()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Once the executor is shut down, tasks from late network events are dropped with a debug line
	 * instead of throwing into MINA's thread.
	 */
	private static void execute(Runnable task) {
		try {
			ThreadManager.executor.execute(task);
		} catch (RejectedExecutionException e) {
			logger.debug("Executor stopped, task dropped");
		}
	}

	/**
	 * One connection of a session, and the responder through which its session writes.
	 */
	private static final class Connection extends IoHandlerAdapter implements Responder {

		private final SessionHandler handler;
		/**
		 * Each received message is put here before a task is queued, and each task polls the
		 * oldest one, so the handler sees messages in arrival order. When the buffer is full, put
		 * blocks the network thread until processing catches up.
		 */
		private final BlockingQueue<String> received = new ArrayBlockingQueue<String>(QueueConfig.receiveQueueSize);
		private volatile IoSession ioSession;
		/**
		 * Set by disconnect; a socket that opens after that is closed at once instead of being
		 * handed to the session.
		 */
		private volatile boolean closed;

		Connection(SessionHandler handler) {
			this.handler = handler;
		}

		@Override
		public void sessionOpened(IoSession session) {
			// The IoSession is published before the closed check, so a disconnect racing this call
			// still finds it to close.
			ioSession = session;
			if (closed) {
				session.close();
				return;
			}
			execute(new Runnable() {
				public void run() {
					handler.connected(Connection.this);
				}
			});
		}

		@Override
		public void messageReceived(IoSession session, Object message) throws InterruptedException {
			received.put((String) message);
			execute(new Runnable() {
				public void run() {
					handler.received(received.poll());
				}
			});
		}

		@Override
		public void sessionClosed(IoSession session) {
			execute(new Runnable() {
				public void run() {
					// The handler compares this Connection with its current responder, so closing
					// a replaced connection does not disconnect the session.
					handler.disconnected(Connection.this);
				}
			});
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) {
			logger.error("Connection " + session + " failed, closing it", cause);
			session.close();
		}

		@Override
		public boolean send(String data) {
			IoSession session = ioSession;
			// Before the socket opens, or after it closes, send writes nothing and reports false.
			if (session == null || !session.isConnected()) {
				return false;
			}
			session.write(data);
			return true;
		}

		@Override
		public void disconnect() {
			closed = true;
			IoSession session = ioSession;
			if (session != null) {
				session.close();
			}
		}

		@Override
		public String getRemoteAddress() {
			IoSession session = ioSession;
			return session == null ? null : session.getRemoteAddress().toString();
		}
	}
}
