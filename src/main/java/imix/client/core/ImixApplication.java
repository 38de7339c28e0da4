/*
 * Static front for application-wide actions. Except for getLogger and initialize, each call asks
 * the ClientLauncher singleton to invoke the same-named method under this class name, with
 * matching parameter types and arguments. initialize instead hands the listener and config file
 * straight to the launcher. Failures in getParser, stop and update are logged rather than thrown;
 * only isOpenMsgQueue rethrows ConfigError.
 */
package imix.client.core;

import draroVio.ClientLauncher;

import imix.ConfigError;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImixApplication
{
	private static final Logger logger = LoggerFactory.getLogger("Client");
	public static final Logger getLogger()
	{
		return logger;
	}
	public static ParseLogoutReason getParser()
	{
		try
		{
			return (ParseLogoutReason) ClientLauncher.getInstance().invoke("imix.client.core.ImixApplication", "getParser", new Class[]{}, new Object[]{});
		}
		catch (Throwable e)
		{
			ImixApplication.getLogger().error("Fail to get getParser: " + e.getMessage());
			// Any failure, including a result of the wrong type failing the cast, yields null, so
			// callers must check for it.
			return null;
		}
	}

	private ImixApplication ()
		{}

	public static void initialize (Listener listener, String configFile) throws ConfigError
	{
		ClientLauncher.initialize (listener, configFile);
	}
	public static boolean isOpenMsgQueue() throws ConfigError
	{
		try
		{
			// A null result fails on unboxing inside the try, so it falls through to the Throwable
			// branch and returns false.
			return (Boolean) ClientLauncher.getInstance().invoke("imix.client.core.ImixApplication", "isOpenMsgQueue", new Class[]{}, new Object[]{});
		}
		catch (ConfigError e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			ImixApplication.getLogger().error("Fail to get isOpenMsgQueue: " + e.getMessage());
			return false;
		}
	}
	
	public static void stop ()
	{
		try
		{
			ClientLauncher.getInstance().invoke("imix.client.core.ImixApplication", "stop", new Class[]{}, new Object[]{});
		}
		catch (Throwable e)
		{
			ImixApplication.getLogger().error("Fail to stop application: " + e.getMessage());
		}
		
		// Reached even when the invoke failed, so the monitor is stopped in either case.
		IMonitor monitor = ClientLauncher.getInstance().getMonitor();
		if (monitor != null)
		{
			monitor.stop();
		}
	}
	
	public static void update (Properties sessionProperties, Properties globalProperties)
	{
		Class<?>[] paramTypes = new Class<?>[]{Properties.class, Properties.class};
		Object[] params = new Object[]{sessionProperties, globalProperties};
		try
		{
			ClientLauncher.getInstance().invoke("imix.client.core.ImixApplication", "update", paramTypes, params);
		}
		catch (Throwable e)
		{
			ImixApplication.getLogger().error("Fail to stop application: " + e.getMessage());
		}
	}
	
}
