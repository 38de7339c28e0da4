/*
 * Sets up the client from a single config file and keeps the shared state in static fields.
 * initialize runs in a fixed order: it configures log4j, loads the session settings, applies queue
 * and buffer sizes, stores the listener and logout-reason parser, builds the connector, and then
 * starts a daemon thread that watches the sessions. isOpenMsgQueue, update, stop and the getters
 * all read the settings or the connector assigned there, so they need initialize to have completed
 * first.
 */
package imix.client.impl;

import draroVio.BufferConfig;
import draroVio.Connector;
import draroVio.ConnectorImpl;
import draroVio.ConnectionConfig;
import draroVio.QueueConfig;
import draroVio.RollingQueueFactory;
import draroVio.SessionSettings;
import draroVio.ThreadManager;
import draroVio.TransportConfig;

import imix.ConfigError;
import imix.DefaultMessageFactory;
import imix.FieldConvertError;
import imix.SessionID;
import imix.client.core.IApplication;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;
import imix.client.core.Listener;
import imix.client.core.ParseLogoutReason;
import imix.client.core.QfjApplication;
import imix.field.converter.BooleanConverter;
import imix.field.converter.IntConverter;
import imix.imixclientapi.version.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IApplication}.
 */

public final class ImixApplicationImpl implements IApplication {

	/**
	 * Assigned once by initialize; stop calls it, so stop before initialize fails on a null
	 * connector.
	 */
	private static Connector connector = null;

	/**
	 * Loaded from the config file in initialize and read by isOpenMsgQueue, update and the other
	 * setup steps.
	 */
	private static SessionSettings sessionSettings = null;

	/**
	 * Receives the connection-failure callbacks from the watcher thread; initialize rejects null.
	 */
	private static Listener listener = null;

	private static Thread sessionThread = null;

	private static final Logger logger = LoggerFactory
	.getLogger("Client");

	public static final Logger getLogger() {
		return logger;
	}

	/**
	 * Built from LogoutReasonFilePath, or from the default path when that key is absent.
	 */
	private static ParseLogoutReason parser = null;

	public static ParseLogoutReason getParser() {
		return parser;
	}

	/**
	 * Used only as the watcher thread's wait monitor; nothing in this class notifies it, so each
	 * wait runs the full timeout.
	 */
	private static Object lock = new Object();

	private ImixApplicationImpl() {

	}

	/**
	 * Initial iMIX client, during initial, it will initial Log4j firstly, and
	 * then will check and set some important properties'value. After this, it
	 * will create the connector and launch the thread that watches the
	 * sessions.
	 * 
	 * @param listener
	 *            A Listener which receives the callbacks of the sessions.
	 * 
	 * @param configFile
	 *            Please refer to {@link SessionSettings}.
	 * 
	 * @throws ConfigError
	 *             if any error happens.
	 */
	public static void initialize(Listener listener, String configFile)

	throws ConfigError {
		BufferedReader br = null;
		try {
			String log4j = "";
			br = new BufferedReader(new FileReader(new File(configFile)));
			String in = null;
			while ((in = br.readLine()) != null) {
				// The key only counts at the start of a line, because index must be 0. For
				// "SLF4JLogPropertiesFilePath=cfg/log4j.properties", the 27 skipped characters are
				// exactly the key, which leaves "cfg/log4j.properties".
				int index = in.indexOf("SLF4JLogPropertiesFilePath=");
				if (index == 0) {
					log4j = in.substring(index + 27, in.length());
					if (!new File(log4j).exists()) {
						logger.error("can not find " + log4j);
						throw new ConfigError("can not find " + log4j);
					}
					break;
				}
			}
			br.close();
			// With no key, log4j.properties in the working directory is used if it exists;
			// otherwise log4j is left unconfigured.
			if (log4j.equals("")) {
				if (new File("log4j.properties").exists()) {
					log4j = "log4j.properties";
					PropertyConfigurator.configure(log4j);
				}
			} else {
				PropertyConfigurator.configure(log4j);

			}
		} catch (IOException e) {
			// Read errors, including a missing config file, are only logged here; the missing file
			// is reported as a ConfigError by the next block.
			logger.error("error during initialize Log", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		logger.info("Client API Version is: " + Version.VERSION);

		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(configFile);
			sessionSettings = new SessionSettings(inputStream);
		} catch (FileNotFoundException fnfe) {
			ImixApplication.getLogger().error(
					"The config file does not exist!");
			throw new ConfigError("The config file does not exist!");
		} catch (ConfigError ce) {
			ImixApplication.getLogger().error(
					"ConfigError happens:" + ce.getMessage());
			throw ce;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					ImixApplication.getLogger().error(
							"Error happens during close the config file!");
					throw new ConfigError(
							"Error happens during close the config file!");
				}
			}
		}

		// Absent keys keep the static defaults in QueueConfig and BufferConfig; a value that is
		// not an integer becomes a ConfigError.
		if (sessionSettings.getProperties().containsKey(
				"ImixReceiveQueueSize")) {
			try {
				QueueConfig.receiveQueueSize = IntConverter
				.convert(sessionSettings
						.getProperties()
						.getProperty("ImixReceiveQueueSize"));

			} catch (FieldConvertError e) {
				ImixApplication.getLogger().error(
						"ConfigError happens:" + e.getMessage());
				throw new ConfigError(e.getMessage());
			}
		}
		if (sessionSettings.getProperties().containsKey(
				"ImixMaximumConnectionBufferSize")) {
			try {
				BufferConfig.maxConnectionBufferSize = IntConverter
				.convert(sessionSettings
						.getProperties()
						.getProperty(
								"ImixMaximumConnectionBufferSize"));

			} catch (FieldConvertError e) {
				ImixApplication.getLogger().error(
						"ConfigError happens:" + e.getMessage());
				throw new ConfigError(e.getMessage());
			}
		}

		// This check comes after the settings and the static queue and buffer sizes have already
		// been assigned, so a null listener still leaves those changed.
		if (listener == null) {
			ImixApplication
			.getLogger()
			.error(
					"During Client initializing: The specified listener can't be null!");
			throw new ConfigError("The specified listener can't be null!");
		}
		ImixApplicationImpl.listener = listener;

		String fileName = null;
		if (ImixApplicationImpl.sessionSettings.getProperties().containsKey(
				"LogoutReasonFilePath")) {
			fileName = (String) ImixApplicationImpl.sessionSettings
			.getProperties().get("LogoutReasonFilePath");
			parser = new ParseLogoutReason(fileName);
		} else {
			// Relative path, resolved against the working directory.
			fileName = "cfg/logoutReasons-cstp.cfg";
			parser = new ParseLogoutReason(fileName);
		}

		ConnectionConfig connectionConfig = new ConnectionConfig(
				ImixApplicationImpl.sessionSettings);

		// Stays null when OpenMsgQueue is absent or false, and the connector receives that null.
		RollingQueueFactory msgQueueFactory = null;
		if (isOpenMsgQueue()) {
			msgQueueFactory = new RollingQueueFactory(
					ImixApplicationImpl.sessionSettings);
		}
		TransportConfig transport = new TransportConfig(
				ImixApplicationImpl.sessionSettings);
		DefaultMessageFactory dmf = new DefaultMessageFactory();
		QfjApplication qfjApplication = new QfjApplication(listener);
		try {
			connector = new ConnectorImpl(qfjApplication, connectionConfig,
					msgQueueFactory, ImixApplicationImpl.sessionSettings,
					transport, dmf);
		} catch (ConfigError e) {
			ImixApplication.getLogger().error(
					"ConfigError happens: " + e.getMessage());
			throw e;
		}

		// Reports enabled sessions that are not started, once per session.
		sessionThread = new Thread() {
			@Override
			public final void run() {
				while (true) {
					Iterator<ImixSession> sessionsIter = ImixSessionImpl
					.getSessions().iterator();
					if (sessionsIter != null) {
						while (sessionsIter.hasNext()) {
							ImixSession tempSession = sessionsIter.next();
							final ImixSessionImpl tempSessionImpl = (ImixSessionImpl) tempSession
							.getImpl();

							if (tempSessionImpl.enabled
									&& !tempSessionImpl.isStarted()
									&& !tempSessionImpl.stopRequested) {
								ImixApplicationImpl.listener.onError(
										tempSession,
										Listener.CONNECTION_FAILURE);
								tempSessionImpl.stopRequested = true;
							}
						}
					}
					synchronized (lock) {
						try {
							// Interruption is swallowed and the loop continues; as a daemon thread
							// it does not keep the JVM alive.
							lock.wait(2000L);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		};
		sessionThread.setDaemon(true);
		sessionThread.start();

		ImixApplication.getLogger().info(
		"Application implementation initialized.");
	}

	/**
	 * Whether the message queue is enabled by the OpenMsgQueue setting.
	 * 
	 * @return Return true if it is open.
	 * 
	 * @throws ConfigError
	 *             if any error happens.
	 */
	public static boolean isOpenMsgQueue() throws ConfigError {
		// A missing key means false, and a value the converter rejects becomes a ConfigError.
		if (sessionSettings.getProperties().containsKey("OpenMsgQueue")) {
			try {
				return BooleanConverter.convert(sessionSettings.getProperties()
						.getProperty("OpenMsgQueue"));
			} catch (FieldConvertError e) {
				ImixApplication.getLogger().error(
						"ConfigError happens:" + e.getMessage());
				throw new ConfigError(e.getMessage());
			}
		} else
			return false;
	}

	/**
	 * Stop iMIX client. Stop the Connector and all Sessions and executor.
	 */
	public static void stop() {
		// The connector is stopped before the sessions are cleared and the shared executor is shut
		// down.
		connector.stop();
		ImixSessionImpl.clearSessions();
		ThreadManager.executor.shutdown();
		ImixApplication.getLogger().info(
				"Client application stopped.\tAll ImixSessions are stopped.");
	}

	static Connector getConnector() {
		return connector;
	}

	public static SessionSettings getSessionSettings() {
		return sessionSettings;
	}

	/**
	 * Adds the global properties to every session whose settings match all
	 * of the given session properties.
	 */
	public static void update(Properties sessionProperties,
			Properties globalProperties) {
		Iterator<SessionID> sessionIter = sessionSettings.getSessionIDs();
		sessions: while (sessionIter.hasNext()) {
			SessionID ID = sessionIter.next();
			try {
				Properties properties = sessionSettings
				.getSessionProperties(ID);
				Iterator<?> iter = sessionProperties.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// For example, sessionProperties {SenderCompID=abc} matches a session whose
					// SenderCompID is "ABC", because the comparison ignores case, but not one
					// where the key is missing.
					if (sessionProperties.getProperty(key) == null
							|| !sessionProperties.getProperty(key)
							.equalsIgnoreCase(
									properties.getProperty(key))) {
						// A single mismatched key skips the whole session.
						continue sessions;
					}
				}
				// Global values overwrite any same-named keys in that session's properties.
				properties.putAll(globalProperties);

			} catch (ConfigError e) {
				// Sessions whose properties cannot be read are skipped silently.
				continue;
			}
		}

	}



}
