/*
 * Binds a user to one configured or template-derived session, keeps a process-wide registry of
 * sessions keyed by session id, and drives logon, logoff and reconnection for that session. A
 * constructor validates the user name, resolves the session id from the loaded settings (by user
 * name alone, or together with sender and target ids), loads the data dictionary and registers the
 * caller's ImixSession. A start overload records logon options, then doStart launches the
 * initiator and waits on the shared lock for logon, while a daemon timer may repeat doStart
 * periodically. stop cancels that timer, requests logout, and releases and unregisters the
 * session.
 */
package imix.client.impl;

import draroVio.Connector;
import draroVio.SessionHandler;
import draroVio.SessionSettings;

import imix.ConfigError;
import imix.DataDictionary;
import imix.FieldConvertError;
import imix.FieldNotFound;
import imix.Message;
import imix.SessionID;
import imix.client.core.ISession;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;
import imix.client.core.ImixSessionExistingException;
import imix.client.core.ParseLogoutReason;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import quickfix.SessionNotFound;

/**
 * Instance state is guarded by the instance monitor in start, doStart and the body of stop, by
 * timerLock for the reconnect timer, and by the registry monitor for constructor and removal
 * updates of the shared map.
 */
public final class ImixSessionImpl implements ISession {
	
	//not-null when registered.
	private final String userName, password, market;
	/**
	 * Set only by the constructor that takes both ids; matchesSettings compares them
	 * case-insensitively against each settings section.
	 */
	private String senderCompId,targetCompId;
	//must initialized before logon(send message). then we can use senderCompId etc.
	private SessionID sessionId=null;
	
	
	private SessionHandler sessionHandler=null;

	private ImixSession session = null;
	
	/**
	 * Looks the handler up lazily and caches it; a null result is not cached, so the next call
	 * repeats the lookup.
	 */
	private SessionHandler getSessionHandler(){
		if(sessionHandler!=null) return sessionHandler;
		
		sessionHandler=SessionHandler.lookupSession(sessionId);
		return sessionHandler;
	}
	
	/**
	 * Handed out by getLock; doStart waits on it for at most the logon timeout, so a notify on
	 * this object elsewhere ends that wait early.
	 */
	private final Object lock = new Object();


	@Override
	public final Object getLock()
	{
		return lock;
	}
	
	
	/**
	 * Shared by every instance; an entry is put by a constructor or re-put by doStart, and removed
	 * by a failed doStart or by stop.
	 */
	private static Map<SessionID, ImixSession> sessionRegistry = new ConcurrentHashMap<>();

	private  String senderSubId = null;

	private DataDictionary dataDictionary=null;
	
	@Override
	public final DataDictionary getDataDictionary() {
		return dataDictionary;
	}

	
	boolean enabled = false;

	@Override
	public final void setEnabled(boolean isEnabled) {
	
		this.enabled = isEnabled;
	}

	boolean stopRequested = false;
	


	/**
	 * Returns the map's live values view, so later iteration sees later changes; the lock covers
	 * only obtaining the view.
	 */
	static Collection getSessions() {
		synchronized (sessionRegistry) {
			return sessionRegistry.values();
		}
	}

	public static ImixSession lookupIMIXSession(SessionID sid)
	{
		return sessionRegistry.get(sid);
	}
	/**
	 * Builds the key from the header's begin string, target, sender and target-sub fields, passing
	 * the target id before the sender id; if any of the four fields is absent it returns null
	 * instead of throwing.
	 */
	public static ImixSession lookupIMIXSession(Message message) {
	
		String beginString;
		String targetCompID;
		String senderCompID;
		String targetSubID;

		try {
			beginString = message.getHeader().getString(8);
			targetCompID = message.getHeader().getString(56);
			senderCompID =  message.getHeader().getString(49);
			targetSubID = message.getHeader().getString(57);
		} catch (FieldNotFound e) {
			return null;
		}

		SessionID id = new SessionID(beginString, targetCompID, senderCompID,
				targetSubID, "", "");
		return lookupIMIXSession(id);

	}

	/**
	 * Empties the registry for all instances without stopping or releasing any session.
	 */
	static void clearSessions()
	{
		synchronized(sessionRegistry)
		{
		sessionRegistry.clear();
		}
	}
	
	
	private void removeSession(){
		synchronized (sessionRegistry) {
			sessionRegistry.remove(sessionId);
		}
	}
	
	/**
	 * Takes the dictionary settings from the given section, so a dynamic session reads them from
	 * its template section.
	 */
	private void loadDataDictionary(SessionID sid,SessionSettings settings) throws ConfigError{
		String dd;
		try{
		boolean useDD=true;
		if(settings.has(sid,
			"UseDataDictionary"))
		{
			useDD=settings.getBool(sid,
			"UseDataDictionary");
		}
		
		// UseDataDictionary defaults to true; with it set false the method returns early and
		// dataDictionary stays null.
		if(!useDD) return;
		
		if (settings.has(sid,
				"DataDictionary"))
		{
			dd=settings.getString(sid,
					"DataDictionary");
		}
		else
		{
			String beginString = settings.getString(sid,
					"BeginString");
			// The fallback file name is the begin string with its dots removed, e.g. "FIX.4.4"
			// becomes "FIX44.xml".
			beginString = beginString.replaceAll("\\.", "");
			dd=beginString+".xml";
		}
		
		dataDictionary =new  DataDictionary(dd);
		
		// Each validation flag is changed only when its key is present; otherwise the dictionary
		// keeps its own default.
		if (settings.has(sid,
				"ValidateFieldsOutOfOrder")) {
			dataDictionary.setCheckFieldsOutOfOrder(settings.getBool(sid,
					"ValidateFieldsOutOfOrder"));
		}

		if (settings.has(sid,
				"ValidateFieldsHaveValues")) {
			dataDictionary.setCheckFieldsHaveValues(settings.getBool(sid,
					"ValidateFieldsHaveValues"));
		}

		if (settings.has(sid,
				"ValidateUserDefinedFields")) {
			dataDictionary.setCheckUserDefinedFields(settings.getBool(sid,
					"ValidateUserDefinedFields"));
		}
		
		}catch(FieldConvertError e)
		{
			// A value that cannot be converted is logged and rethrown as ConfigError, so callers
			// see one error type.
			ImixApplication.getLogger().error("ConfigError happens:"+e.getMessage());
			throw new ConfigError(e.getMessage());
		}

	}

	public ImixSessionImpl(String userName, String passWord,
			ImixSession session)
			throws ImixSessionExistingException, ConfigError {
		this(userName, passWord, "", session);
	}

	/**
	 * The market value is stored as given and only appears in toString; session resolution uses
	 * the user name alone.
	 */
	public ImixSessionImpl(String userName, String passWord, String mkt,
			ImixSession session)
			throws ImixSessionExistingException, ConfigError {
		if (userName == null || userName.equals("") || userName.equals("*"))
			throw new ConfigError("UserName can't be empty or \"*\"!");
		this.userName = userName;
		password = passWord;
		market=mkt;
		initSessionByUserName();
		// The check and put run under the registry monitor, so an instance resolving to an id
		// already registered throws ImixSessionExistingException and is not registered.
		synchronized (sessionRegistry) {
			if (sessionRegistry.containsKey(sessionId)) {
				throw new ImixSessionExistingException();
			}
			this.session = session;
			sessionRegistry.put(sessionId, session);
		}
	}

	public ImixSessionImpl(String userName, String passWord,
			String senderCompID, String targetCompID, ImixSession session)
			throws ConfigError, ImixSessionExistingException {
		if (userName == null || userName.equals("") || userName.equals("*"))
			throw new ConfigError("UserName can't be empty or \"*\"!");
		if (senderCompID == null || senderCompID.equals("")
				|| senderCompID.equals("*"))
			throw new ConfigError("senderCompId can't be empty or \"*\"!");

		if (targetCompID == null || targetCompID.equals("")
				|| targetCompID.equals("*"))
			throw new ConfigError("targetCompId can't be empty or \"*\"!");
		this.userName = userName;
		password = passWord;
		this.senderCompId=senderCompID;
		this.targetCompId=targetCompID;
		market="";
		initSessionByCompIds();
		synchronized (sessionRegistry) {
			if (sessionRegistry.containsKey(sessionId)) {
				throw new ImixSessionExistingException();
			}
			this.session = session;
			sessionRegistry.put(sessionId, session);
		}
	}
	
	/**
	 * Two passes over the settings sections: first a fixed section matching user, sender and
	 * target, then a template section matching sender and target; the first hit wins and anything
	 * else ends in ConfigError.
	 */
	private void initSessionByCompIds() throws ConfigError{
		// 此session是根据sendercompid和targetcompid已存在的session模板创建起来的
		// 非动态级即动态级的（通过InitiatorTemplate=Y来指定） p1+t1+u1==p2+t2
		SessionSettings settings = ImixApplicationImpl.getSessionSettings();
		Iterator iterator = settings.sectionIterator();
		// 第一种类型：（p1+t1==p2+t2,u1+u2）
		//是非动态，无market之分
		while (iterator.hasNext()) {
			SessionID sid = (SessionID) iterator.next();
			// “非动态”判断条件:
			// p2== “非动态”，且value是true
			// u1 is set to true, u2 is null
			// 下面的p1==p2包含了t1==t2的前提
			try {

				if (!matchesSettings(settings,sid,false))
					continue;
				
				// 如果找到,session id就按照configuration设置
				// senderSubID的值设定为user_name
				sessionId = sid;
				senderSubId = userName;
				// data dictionary && validation properties are set base on
				// this template.
				loadDataDictionary(sessionId,settings);
				return;

			} catch (FieldConvertError e) {
				// A section whose values cannot be converted is skipped rather than failing the
				// whole search.
				continue;
			} catch (ConfigError cce)
			{
				ImixApplication.getLogger().error("can not initiatize the ImixSession according the username,senderCompID and targetCompID!"+cce.getMessage());
				throw cce;
			}
		}
		
		
		iterator = settings.sectionIterator();
		//第二种类型(p1+t1==p2+t2,u2+u1==Y)
		while (iterator.hasNext()) {
			SessionID sid = (SessionID) iterator.next();
			// “非动态”判断条件:
			// p2== “非动态”，且value是true
			// u2 is set
			// 下面的p1==p2包含了t1==t2的前提
			try {

				if (!matchesSettings(settings,sid,true))
					continue;
				
				// 如果找到,session id就按照configuration设置
				// session 动态（senderSubID）的值设定为user_name
				sessionId =new SessionID(sid.getBeginString(),sid.getSenderCompID(),sid.getTargetCompID(),userName,sid.getTargetSubID());
				senderSubId = userName;
				ImixApplicationImpl.getConnector().addDynamicSession(sessionId);
				ImixApplication.getLogger().info(sessionId+" is Dynamic session:");
				// data dictionary && validation properties are set base on
				// this template.
				loadDataDictionary(sid,settings);
				return;

			} catch (FieldConvertError e) {
				continue;
			}catch (ConfigError cce)
			{
				ImixApplication.getLogger().error("can not initiatize the ImixSession according the username,senderCompID and targetCompID!"+cce.getMessage());
				throw cce;
			}
		}
		ImixApplication.getLogger().error("can not initiatize the ImixSession according the username,senderCompID and targetCompID!");
		throw new ConfigError("can not initiatize the ImixSession according the username,senderCompID and targetCompID!");
	}
	
	/**
	 * With matchesUsername true the section must be a template (InitiatorTemplate true and
	 * SenderSubID "*"); with false its SenderSubID must equal the user name ignoring case. Sender
	 * and target must match in both cases.
	 */
	private boolean matchesSettings(SessionSettings settings,SessionID sid,boolean matchesUsername) throws ConfigError, FieldConvertError
	{
		// “非动态”判断条件:
		// p2== “非动态”，且value是true
		// 下面的p1==p2包含了t1==t2的前提
		boolean nonDynamicSession =false;
		// E.g. InitiatorTemplate=Y and SenderSubID=* satisfy the first branch for any user, while
		// SenderSubID=Trader1 satisfies the second only for user "trader1".
		if (matchesUsername)nonDynamicSession =(settings.has(sid,
				"InitiatorTemplate") && settings.getBool(sid,
				"InitiatorTemplate")) &&(settings.has(sid,
				"SenderSubID"))&&("*".equalsIgnoreCase(settings.getString(sid,
				"SenderSubID")));
		else nonDynamicSession=settings.has(sid,
				"SenderSubID") && this.userName.equalsIgnoreCase(settings.getString(sid,
				"SenderSubID"));
		
		boolean sender =settings.has(sid,
				"SenderCompID")&& this.senderCompId.equalsIgnoreCase(settings.getString(sid,
				"SenderCompID"));
		
		// the target matches either "ServiceID" or "TargetCompID".
		boolean target =(settings.has(sid,
				"ServiceID")&& this.targetCompId.equalsIgnoreCase(settings.getString(sid,
				"ServiceID")))||(settings.has(sid,
						"TargetCompID")&& this.targetCompId.equalsIgnoreCase(settings.getString(sid,
						"TargetCompID")));
		
		if (!nonDynamicSession || !sender || !target)
			return false;
		else return true;
	}
	
	
	/**
	 * Same two-pass search as initSessionByCompIds, but sender and target ids are not compared, so
	 * the first section whose SenderSubID equals the user name, or else the first template
	 * section, is used.
	 */
	private void initSessionByUserName() throws ConfigError {
		// 此session是根据username已存在的session模板创建起来的
		// 非动态级即动态级的（通过InitiatorTemplate=Y来指定） p1+t1+u1==p2+t2
		SessionSettings settings = ImixApplicationImpl.getSessionSettings();
		Iterator iterator = settings.sectionIterator();
		// 第一种类型：（p1+t1==p2+t2,u1+u2）
		//是非动态，无market之分
		while (iterator.hasNext()) {
			SessionID sid = (SessionID) iterator.next();
			// “非动态”判断条件:
			// p2== “非动态”，且value是true
			// u1 is set to true, u2 is null
			// 下面的p1==p2包含了t1==t2的前提
			try {
				// E.g. user "alice" matches a section with SenderSubID=ALICE, because the
				// comparison ignores case.
				boolean nonDynamicSession =settings.has(sid,
						"SenderSubID") && this.userName.equalsIgnoreCase(settings.getString(sid,
						"SenderSubID"));
			
				//sessions in configuration is non-dynamic.
				if (!nonDynamicSession)
					continue;
				
				// 如果找到,session id就按照configuration设置
				// senderSubID的值设定为user_name
				sessionId = sid;
				senderSubId = userName;
				// data dictionary && validation properties are set base on
				// this template.
				loadDataDictionary(sessionId,settings);
				return;

			} catch (FieldConvertError e) {
				continue;
			} catch (ConfigError cce)
			{
				ImixApplication.getLogger().error("can not initiatize the ImixSession according the username!"+cce.getMessage());
				throw cce;
			}
		}
		
		
		iterator = settings.sectionIterator();
		//第二种类型(p1+t1==p2+t2,u2+u1==Y)
		while (iterator.hasNext()) {
			SessionID sid = (SessionID) iterator.next();
			// “非动态”判断条件:
			// p2== “非动态”，且value是true
			// u2 is set
			// 下面的p1==p2包含了t1==t2的前提
			try {
				// Only reached when no section names this user; a template needs InitiatorTemplate
				// true and SenderSubID exactly "*".
				boolean nonDynamicSession =(settings.has(sid,
						"InitiatorTemplate") && settings.getBool(sid,
						"InitiatorTemplate")) &&(settings.has(sid,
						"SenderSubID"))&&("*".equalsIgnoreCase(settings.getString(sid,
						"SenderSubID")));
			
				if (!nonDynamicSession)
					continue;
				
				// 如果找到,session id就按照configuration设置
				// session 动态（senderSubID）的值设定为user_name
				sessionId =new SessionID(sid.getBeginString(),sid.getSenderCompID(),sid.getTargetCompID(),userName,sid.getTargetSubID());
				senderSubId = userName;
				ImixApplicationImpl.getConnector().addDynamicSession(sessionId);
				ImixApplication.getLogger().info(sessionId+" is Dynamic session:");
				// data dictionary && validation properties are set base on
				// this template.
				loadDataDictionary(sid,settings);
				return;

			} catch (FieldConvertError e) {
				continue;
			}catch (ConfigError cce)
			{
				ImixApplication.getLogger().error("can not initiatize the ImixSession according the username!"+cce.getMessage());
				throw cce;
			}
		}
		ImixApplication.getLogger().error("can not initiatize the ImixSession according the username!");
		throw new ConfigError("can not initiatize the ImixSession according the username!");
	}


	/**
	 * Logon options, overwritten by every start overload and read again by each doStart, including
	 * reconnect attempts.
	 */
	private int logonTimeout = 30; // seconds

	private boolean resetOnLogon = false;
	private String newPassword = "";
	private boolean usePassword=true;

	/**
	 * Each overload resets all four options before doStart, so values from an earlier call never
	 * carry over; scheduleReconnect runs in finally, arming the timer even when logon times out or
	 * the initiator throws.
	 */
	@Override
	public final synchronized boolean start() throws ConfigError {
		    logonTimeout = 30; // seconds

			resetOnLogon = false;
			newPassword = "";
			usePassword= true;
			
			try{
				return doStart();
			}finally{
				scheduleReconnect();
			}
	}

	/**
	 * The overloads taking resetOnLogon set usePassword false; the others set it true.
	 */
	@Override
	public final synchronized boolean start(boolean resetOnLogon)
			throws ConfigError {
		 logonTimeout = 30; // seconds
			this.resetOnLogon = resetOnLogon;
			newPassword = "";
			usePassword=false;
			try{
				return doStart();
			}finally{
				scheduleReconnect();
			}

	}

	@Override
	public final synchronized boolean start(int logonTimeout)
			throws ConfigError {
		this.logonTimeout = logonTimeout;
			resetOnLogon = false;
			newPassword = "";
			usePassword=true;
			try{
				return doStart();
			}finally{
				scheduleReconnect();
			}

	}

	/**
	 * An empty or null new password is rejected before any option is changed.
	 */
	@Override
	public final synchronized boolean start(String newPassword)
			throws ConfigError {
		if (newPassword == null || newPassword.equals(""))
			throw new IllegalArgumentException("The newPassword cann't be"
					+ newPassword);
			logonTimeout = 30; // seconds

			resetOnLogon = false;
			this.newPassword = newPassword;
			usePassword=true;
			try{
				return doStart();
			}finally{
				scheduleReconnect();
			}
	}

	@Override
	public final synchronized boolean start(int logonTimeout,
			boolean resetOnLogon) throws ConfigError {
		this.logonTimeout = logonTimeout; // seconds

			this.resetOnLogon = resetOnLogon;
			newPassword = "";
			usePassword=false;
			try{
				return doStart();
			}finally{
				scheduleReconnect();
			}
	}

	@Override
	public final synchronized boolean start(int logonTimeout,
			boolean resetOnLogon, String newPassword) throws ConfigError {
		if (newPassword == null || newPassword.equals(""))
			throw new IllegalArgumentException("The newPassword cann't be"
					+ newPassword);
		this.logonTimeout = logonTimeout; // seconds

			this.resetOnLogon = resetOnLogon;

			this.newPassword = newPassword;
			usePassword=false;
			try{
				return doStart();
			}finally{
				scheduleReconnect();
			}
	}

	/**
	 * Synchronized on the instance, so a reconnect run and a start or stop never overlap.
	 */
	private synchronized boolean doStart() throws ConfigError {
		if (isStarted())
			return true;

		// A non-positive logonTimeout falls back to 30 seconds, e.g. 0 gives a 30000 ms wait and 5
		// gives 5000 ms.
		int timeout = 30;
		if (logonTimeout > 0)
			timeout = logonTimeout;
		
		// Re-registers an id removed by an earlier stop or failed start, so lookups find the
		// session again.
		if(!sessionRegistry.containsKey(sessionId)){
		       sessionRegistry.put(sessionId, session);
	        }
	    
		
		stopRequested = false;

		
		this.getSessionHandler().setLogonOptions(newPassword,usePassword, resetOnLogon);
		

		Connector connector = ImixApplicationImpl.getConnector();
		try{
		connector.startInitiator(sessionId,userName,password);
		}catch(ConfigError e)
		{
			ImixApplication.getLogger().error(this+" initiatorStart()"+e.getMessage());
			throw e;
		}

		// waiting session to be started.
		synchronized (lock) {
			try {
				// An interrupt ends the wait early and is ignored; the logon state is then checked
				// as after a timeout.
				lock.wait(timeout * 1000);
			} catch (InterruptedException e) {
				// IGNORE
			}
		}

		// Success is judged only by the handler's logged-on state after the wait, not by the
		// wait's outcome.
		if (isStarted()) {
			enabled = true;
			ImixApplication.getLogger().info("ImixSession:< "+this+">  is started.");
			
			return true;
		} else {
			// session start failed: release it at the connector.
			releaseSession(sessionId);
			
			//logoff at client side.
			getSessionHandler().logout();
			try {
				getSessionHandler().disconnect();
			} catch (IOException e) {

			}
			
			
			// Unregistering on failure is undone by the registry check at the top of the next
			// doStart.
			removeSession();
			ImixApplication.getLogger().info("ImixSession:< "+this+">  can't be started.");
			return false;
		}
	}

	/**
	 * Delegates to the handler, so the logged-on state decides both start's result and send's
	 * gate.
	 */
	@Override
	public final boolean isStarted() {
		
		return getSessionHandler().isLoggedOn();
	}

	@Override
	public final void stop() {
			stop(false);
	}

	/**
	 * The timer is cancelled first, so no new reconnect run begins once this method has taken the
	 * instance monitor.
	 */
	@Override
	public final void stop(boolean skipDisconnect) {
		

		synchronized (timerLock) {
			// cancel the timer task if it's running.
			if (getSessionHandler().reconnectEnabled && reconnectTimer != null) {
				reconnectTimer.cancel();
				// so that the next start schedules the reconnection again.
				reconnectTimer = null;
			}
		}
		// A reconnection attempt under way holds this lock until it ends.
		synchronized (this) {
		getSessionHandler()
				.requestStop(ParseLogoutReason.LOGOUTREASON_ELEVEN);

		enabled = false;

		// Polls the logged-on state once per second, giving up after ten checks, roughly ten
		// seconds.
		if (!skipDisconnect) {
			// wait up to 10 seconds for the session to go down.
			for (int i = 0; i < 10 && isStarted(); i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// IGNORE
				}
			}
		}

			// The session is released and unregistered whether or not it actually went down within
			// the wait.
			releaseSession(sessionId);
			removeSession();
		ImixApplication.getLogger().info("ImixSession:< "+this+">  is stopped.");
		}
		
	}

	/**
	 * Static so it needs only the id; it hands the id to the application's connector.
	 */
	private static void releaseSession(SessionID sessionIDKey) {
		Connector connector = ImixApplicationImpl.getConnector();
		connector.releaseSession(sessionIDKey);
	}
	
	/**
	 * Returns false without sending when not logged on or when the handler reports the session
	 * unknown; otherwise it returns sendToTarget's result.
	 */
	@Override
	public final boolean send(final Message message) {
		if (!isStarted())
			return false;
		
		try{
		return SessionHandler.sendToTarget(message, sessionId);
		}catch(SessionNotFound e)
		{
			ImixApplication.getLogger().error(
			   "can't send message"+message+"; Reason:"+e.getMessage());
			
			return false;
		}
	}
	
	
	@Override
	public final String toString()
	{

		// Used in the start and stop log lines to identify the session.
		return "userName:"+userName+";senderSubID:"+senderSubId+";market:"+market;
	}
	
	
	//////////////////STUFF relates to reconnection/////////////////////////////////
	private final Object timerLock = new Object();

	/**
	 * Guarded by timerLock; null means no reconnect schedule is active.
	 */
	private java.util.Timer reconnectTimer = null;
	/**
	 * 
	 * Schedules periodic reconnection attempts when the session handler has reconnection enabled.
	 * 
	 */
	private void scheduleReconnect() {
		// Only one timer per instance is created; a later start returns here while one is active,
		// and stop's reset to null allows a new one.
		synchronized (timerLock) {
			if (!this.sessionHandler.reconnectEnabled)
				return;

			// if timer task is already running, don't run a new one!
			if (reconnectTimer != null)
				return;

			// A daemon timer, so it does not keep the JVM running.
			reconnectTimer = new java.util.Timer(true);

			// First attempt after one second, then every reconnectInterval seconds, e.g. 5 gives
			// attempts at 1 s, 6 s, 11 s.
			reconnectTimer.schedule(new ReconnectTask(this), 1000, // in ms.
					this.sessionHandler.reconnectInterval * 1000);
		}
	}

	/**
	 * Timer task that tries to log the owner on again whenever it is found logged off.
	 */
	final class ReconnectTask extends java.util.TimerTask {
		private ImixSessionImpl owner = null;

		public ReconnectTask(ImixSessionImpl owner) {
		
			this.owner = owner;
		}

		@Override
		public final void run() {
			if(owner==null) return;
			
			// doStart reuses the options of the last start call; a ConfigError from it is
			// swallowed so the timer keeps running.
			if (!owner.isStarted()) {
				try {
					owner.doStart(); // session might be started when run the method                
				} catch (ConfigError e) {
				}
			}
		}

	}
}
