/*
 * Builds a SessionHandler from the settings of one session. It checks the required keys
 * ConnectionType and SenderSubID and turns the optional keys into values, using defaults when a
 * key is absent. It loads or reuses a DataDictionary and passes these values, along with the
 * store, queue, log and message factories, to the handler constructor. The callback's onCreate
 * runs only after the handler is built and its timeouts are set. Settings and conversion failures,
 * and runtime errors from construction, all reach the caller as ConfigError.
 */
package draroVio;

import imix.ConfigError;
import imix.DataDictionary;
import imix.FieldConvertError;
import imix.MessageFactory;
import imix.SessionID;
import imix.client.core.ImixApplication;

import java.util.Hashtable;
import java.util.Map;

public final class SessionFactory implements SessionCreator {
	/**
	 * Static cache keyed by dictionary name and shared by all factories. Sessions that use the
	 * same name get the same instance, so the Validate* and CheckFieldValues settings of a later
	 * session change that shared dictionary for the earlier ones too.
	 */
	private static Map dictionaryCache = new Hashtable();
	private final ApplicationCallback application;
	private final MessageStoreFactory storeFactory;
	private final RollingQueueFactory queueFactory;
	private final LogFactory logFactory;
	private final MessageFactory messageFactory;

	public SessionFactory( ApplicationCallback application, MessageStoreFactory storeFactory,
			RollingQueueFactory queueFactory, LogFactory logFactory
			, MessageFactory messageFactory ) {
		this.application = application;
		this.storeFactory = storeFactory;
		this.queueFactory = queueFactory;
		this.logFactory = logFactory;
		this.messageFactory = messageFactory;
	}

	/**
	 * Create a session based on a configuration settings.
	 * 
	 * @param sessionID
	 *            session identifier
	 * @param settings
	 *            session configuation settings
	 * @return configured session
	 * @throws ConfigError
	 *             on configuration errors
	 */
	@Override
	public final SessionHandler createSession(SessionID sessionID, SessionSettings settings) throws ConfigError {
		try {
			// ConnectionType must be "acceptor" or "initiator". An acceptor may not set
			// SessionQualifier.
			String connectionType = null;
			if (!settings.isSetting(sessionID, "ConnectionType")) 
				connectionType=null;
	        else{		         
	    	  connectionType = settings.getString(sessionID, "ConnectionType");
	        }
			if (connectionType == null)
				throw new ConfigError("Missing ConnectionType");
			if (!connectionType.equals("acceptor")
					&& !connectionType.equals("initiator"))
				throw new ConfigError("Invalid ConnectionType");
			if (connectionType.equals("acceptor")){
				boolean hasQualifier=settings.isSetting(sessionID, "SessionQualifier");
				if (hasQualifier) 
					throw new ConfigError("SessionQualifier cannot be used with acceptor." );
			}
			
			// SenderSubID is required; a missing key gives ConfigError.
			String senderSubId=null;
			if(!settings.isSetting(sessionID, "SenderSubID"))
			  senderSubId=null;
			else
			 senderSubId=settings.getString(sessionID, "SenderSubID");
			if (senderSubId==null) throw new ConfigError("Misssing SenderSubID");
			
			boolean shouldCheckMessage=true;
			if(settings.isSetting(sessionID, "ShouldCheckMessage"))
			   shouldCheckMessage=settings.getBool(sessionID, "ShouldCheckMessage");
			
			boolean useDataDictionary = true;
			if(settings.isSetting(sessionID, "UseDataDictionary"))
				useDataDictionary = settings.getBool(sessionID, "UseDataDictionary");
			DataDictionary dataDictionary = null;
			if (useDataDictionary) {
				// Without a DataDictionary key, the name comes from BeginString with its dots
				// removed. For example, "FIX.4.4" becomes "FIX44.xml".
				String dataDictionaryName = "";
				if (settings.isSetting(sessionID, "DataDictionary"))
					dataDictionaryName = settings.getString(sessionID, "DataDictionary");
				else {
					String beginString = settings.getString(sessionID, "BeginString");
					dataDictionaryName = beginString.replaceAll("\\.", "") + ".xml";
				}
				dataDictionary = (DataDictionary) dictionaryCache.get(dataDictionaryName);
				if (dataDictionary == null) {
					dataDictionary = new DataDictionary(dataDictionaryName);
					dictionaryCache.put(dataDictionaryName, dataDictionary);
				}
				if(settings.isSetting(sessionID, "ValidateFieldsOutOfOrder"))
				    dataDictionary.setCheckFieldsOutOfOrder( settings.getBool(
						sessionID, "ValidateFieldsOutOfOrder" ) );
				
				if(settings.isSetting(sessionID, "ValidateFieldsHaveValues"))
				  dataDictionary.setCheckFieldsHaveValues( settings.getBool( sessionID
						, "ValidateFieldsHaveValues" ) );
				
				if(settings.isSetting(sessionID, "ValidateUserDefinedFields"))
				   dataDictionary.setCheckUserDefinedFields( settings.getBool( sessionID
						, "ValidateUserDefinedFields" ) );
				
				if(settings.isSetting(sessionID, "CheckFieldValues"))
				  dataDictionary.setCheckFieldValues( settings.getBool(
						sessionID, "CheckFieldValues" ) );
			}
			// Only initiators read HeartBtInt, which must be positive. Acceptors pass 0.
			int heartbeatInterval = 0;
			if (connectionType.equals("initiator")) {
				heartbeatInterval = (int) settings.getLong(sessionID,"HeartBtInt");
				if (heartbeatInterval <= 0)
					throw new ConfigError("Heartbeat must be greater than zero");
			}
		
			boolean checkLatency = getBoolean(settings, sessionID, "CheckLatency", true);
			int maxLatency = getInt(settings, sessionID, "MaxLatency", 120);
			boolean millisecondsInTimeStamp = getBoolean(settings, sessionID, "MillisecondsInTimeStamp", true);
			boolean resetOnLogout = getBoolean(settings, sessionID, "ResetOnLogout", false);
			boolean resetOnDisconnect = getBoolean(settings, sessionID, "ResetOnDisconnect", false);
			boolean resetOnLogon = getBoolean(settings, sessionID, "ResetOnLogon", false);
			boolean refreshOnLogon = getBoolean(settings, sessionID, "RefreshOnLogon", false);
			boolean checkCompId = getBoolean(settings, sessionID, "CheckCompID", true);
			boolean redundantResendRequestAllowed = getBoolean(settings, sessionID, "SendRedundantResendRequests", false);
			boolean persistMessages = getBoolean(settings, sessionID, "PersistMessages", true);
			boolean closedResendInterval = getBoolean(settings, sessionID, "ClosedResendInterval", false);
			int logonTimeout = getInt(settings, sessionID, "LogonTimeout", 10);
			int logoutTimeout = getInt(settings, sessionID, "LogoutTimeout", 5);
			// AutoConnect defaults to 5. "Y" maps to 5 and "N" maps to 0, case-insensitive; any
			// other value is read as a number.
			int autoConnect = 5;
			if (!settings.isSetting(sessionID, "AutoConnect"))
			    autoConnect = 5;
			else
			{
				String sautoConnect = settings.getString(sessionID, "AutoConnect");
			            if("Y".equalsIgnoreCase(sautoConnect))
                            autoConnect = 5;
			            else if("N".equalsIgnoreCase(sautoConnect))
			                autoConnect = 0;
			            else
			                autoConnect = (int) settings.getLong(sessionID, "AutoConnect");
			}
			try {
				SessionHandler session = new SessionHandler(this.application, this.storeFactory, this.queueFactory,
						sessionID, dataDictionary, new SessionConfig(settings, sessionID), this.logFactory
						, this.messageFactory, heartbeatInterval, checkLatency
						, maxLatency, millisecondsInTimeStamp, resetOnLogon
						, resetOnLogout, resetOnDisconnect, refreshOnLogon
						, checkCompId, redundantResendRequestAllowed
						, persistMessages, shouldCheckMessage, autoConnect);
				// Timeouts are set in seconds and stored in milliseconds. For example, the default
				// LogonTimeout of 10 becomes 10000.
				session.state.setLogonTimeout(logonTimeout * 1000L);
				session.state.setLogoutTimeout(logoutTimeout * 1000L);
				application.onCreate(sessionID);
				return session;
			} catch (RuntimeException e) {
				// Runtime errors from building the handler are logged and turned into ConfigError,
				// so onCreate is not called.
				ImixApplication.getLogger().error("The creation of Session failed! SessionID:"+sessionID);
				ImixApplication.getLogger().info("reason runtime exception:",e);
				throw new ConfigError("The creation of Session failed! SessionID:" + sessionID + " " + e);
			}
		} catch (ConfigError e) {
			throw e;
		} catch (FieldConvertError e) {
			throw new ConfigError(e.getMessage());
		}
	}

	/**
	 * Returns the boolean value of the key when it is set; otherwise returns the default.
	 */
	private static boolean getBoolean(SessionSettings settings, SessionID s, String key, boolean defaultValue)
			throws ConfigError, FieldConvertError {
		if (settings.isSetting(s, key)) {
			return settings.getBool(s, key);
		} else {
			return defaultValue;
		}
	}
	/**
	 * Returns the key's value as a long cast to int, so values beyond the int range wrap around.
	 * Returns the default when the key is not set.
	 */
	private static int getInt(SessionSettings settings, SessionID s, String key, int defaultValue)
	        throws ConfigError, FieldConvertError
	{
        if (settings.isSetting(s, key))
        {
            return (int) settings.getLong(s, key);
        }
        else
        {
            return defaultValue;
        }
	}

}
