package imix.client.core;

/**
 * Checked exception declared by the ImixSession constructors.
 */
public class ImixSessionExistingException
	extends Exception
{

	/**
	 * Default constructor.
	 */
	public ImixSessionExistingException ()
	{
		super ();
	}

	/**
	 * Constructor.
	 * @param message exception message
	 */
	public ImixSessionExistingException (String message)
	{
		super (message);
	}
}
