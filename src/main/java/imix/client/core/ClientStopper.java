/*
 * Stops the application at most once. The static lock and flag are shared by all instances, so
 * later runs return at once.
 */
package imix.client.core;

public class ClientStopper extends Thread
{
	private static Object lock = new Object ();
	private static boolean stopped = false;

	@Override
	public void run ()
	{
		synchronized (lock)
		{
			if (stopped)
				return;
			System.err.println ("===================start stopping........");
			ImixApplication.getLogger ().error ("===================start stopping........");
			ImixApplication.stop ();
			System.err.println ("===================stopped........");
			ImixApplication.getLogger ().error ("===================stopped........");
			// Set only after stop returns, so a run that throws leaves a later run free to retry.
			stopped = true;
		}
	}
}
