/*
 * Public session handle that wraps an ISession obtained from the ClientLauncher singleton at
 * construction, passing itself along to the launcher. Nearly every instance method forwards
 * directly to that implementation. The start and stop overloads are synchronized on the wrapper,
 * so they run one at a time per handle, while isStarted, send and the getters are not. The static
 * lookups ask the launcher to resolve a wrapper from a session ID or a message and return null on
 * any failure.
 */
package imix.client.core;

import draroVio.ClientLauncher;

import imix.ConfigError;
import imix.DataDictionary;
import imix.Message;
import imix.SessionID;

public final class ImixSession
{
	public final Object getLock ()
	{
		return impl.getLock ();
	}

	public final DataDictionary getDataDictionary ()
	{
		return impl.getDataDictionary ();
	}

	public final void setEnabled (final boolean enabled)
	{
		impl.setEnabled (enabled);
	}

	public static ImixSession lookupIMIXSession (final SessionID sessionID)
	{
		try
		{
			return (ImixSession) ClientLauncher.getInstance().invoke("imix.client.core.ImixSession", "lookupIMIXSession", new Class<?>[]{SessionID.class}, new Object[]{sessionID});
		}
		catch (Throwable e)
		{
			ImixApplication.getLogger().error("Fail to lookupIMIXSession: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Same as the SessionID lookup but keyed by a message; the parameter type array selects the
	 * Message overload.
	 */
	public static ImixSession lookupIMIXSession (final Message message)
	{
		try
		{
			return (ImixSession) ClientLauncher.getInstance().invoke("imix.client.core.ImixSession", "lookupIMIXSession", new Class<?>[]{Message.class}, new Object[]{message});
		}
		catch (Throwable e)
		{
			ImixApplication.getLogger().error("Fail to lookupIMIXSession: " + e.getMessage());
			return null;
		}
	}

	public ImixSession (String userName, String password)
		throws ImixSessionExistingException, ConfigError
	{
		// Delegates with an empty market string.
		this (userName, password, "");
	}

	public ImixSession (String userName, String password,
		String market)
		throws ImixSessionExistingException, ConfigError
	{
		impl = ClientLauncher.getInstance().createSession (userName, password, market, this);
	}
	public ImixSession (String userName, String password,
            String senderCompID, String targetCompID)
            throws ConfigError, ImixSessionExistingException 
	{
	    // Unlike the market constructor, this one names the sender and target comp IDs explicitly.
	    impl = ClientLauncher.getInstance().createSession (userName, password, senderCompID, targetCompID, this);
    }

	public final synchronized boolean start ()
		throws ConfigError
	{
		return impl.start ();
	}

	public final synchronized boolean start (boolean resetOnLogon)
		throws ConfigError
	{
		return impl.start (resetOnLogon);
	}

	public final synchronized boolean start (int logonTimeout)
		throws ConfigError
	{
		return impl.start (logonTimeout);
	}

	public final synchronized boolean start (String newPassword)
		throws ConfigError
	{
		return impl.start (newPassword);
	}

	public final synchronized boolean start (int logonTimeout, boolean resetOnLogon)
		throws ConfigError
	{
		return impl.start (logonTimeout, resetOnLogon);
	}

    public final synchronized boolean start (int logonTimeout, boolean resetOnLogon, String newPassword)
		throws ConfigError
	{
		return impl.start (logonTimeout, resetOnLogon, newPassword);
	}

	public final boolean isStarted ()
	{
		return impl.isStarted ();
	}

	public final synchronized void stop ()
	{
		impl.stop ();
	}

	public final synchronized void stop (boolean skipDisconnect)
	{
		impl.stop (skipDisconnect);
	}

    public final boolean send (Message msg)
	{
		return impl.send (msg);
	}

    @Override
    public final String toString ()
    {
        return impl.toString();
    }
    
    public final ISession getImpl()
    {
        return impl;
    }
    
	/**
	 * Its null initializer runs before any constructor body, so the assignment in the constructors
	 * is not overwritten even though the field is declared last. Every forwarding method assumes
	 * it has been set.
	 */
	private ISession impl = null;
}
