/*
 * Stand-in for the imix protocol library (not available here): a QuickFIX/J DataDictionary read
 * from a file or a class path resource such as FIX44.xml.
 */
package imix;

public class DataDictionary extends quickfix.DataDictionary
{
	private boolean checkFieldValues = true;

	public DataDictionary(String location) throws ConfigError
	{
		super(load(location));
	}

	private static quickfix.DataDictionary load(String location) throws ConfigError
	{
		try
		{
			return new quickfix.DataDictionary(location);
		}
		catch (quickfix.ConfigError e)
		{
			throw new ConfigError(e.getMessage());
		}
	}

	public void setCheckFieldValues(boolean flag)
	{
		checkFieldValues = flag;
	}
}
