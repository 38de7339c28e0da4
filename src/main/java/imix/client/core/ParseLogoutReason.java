/*
 * Loads a properties file of logout reasons when constructed and answers key lookups from it. A
 * missing or unreadable file logs an error and throws RuntimeError, so no instance exists without
 * loaded reasons.
 */
package imix.client.core;

import imix.RuntimeError;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ParseLogoutReason
{
	private Properties reasons = new Properties();
	public static final String LOGOUTREASON_ELEVEN = "11";
    public static final String LOGOUTREASON_TWENTY = "bad CompID";    
    public static final String LOGOUTREASON_TWENTYTWO = "schedule is overtime";
	
	public ParseLogoutReason()
	{
		// Relative path, resolved against the process working directory.
		this("./logoutReasons-cstp.cfg");
	}
	
	public ParseLogoutReason(String filePath)
	{
		InputStream stream = null;
		try
		{
			stream = new FileInputStream(filePath);
			reasons.load(stream);
		}
		catch (FileNotFoundException e)
		{
			ImixApplication.getLogger().error("file: " + filePath + " does not exist!");
			throw new RuntimeError();
		}
		catch (IOException e)
		{
			ImixApplication.getLogger().error("IOException when reading logoutReasons");
			throw new RuntimeError();
		}
		finally
		{
			try
			{
				// Null when FileInputStream itself failed, so only an opened stream is closed.
				if(stream != null)
					stream.close();
			}
			catch (IOException e)
			{
				ImixApplication.getLogger().error("error happens when closing InputStream.");
			}
		}
	}
	
	public String getLogoutReason(String key)
	{
		// Returns null for a key the file does not define.
		return reasons.getProperty(key);
	}
	
	@Override
	public String toString()
	{
		return reasons.toString();
	}
}
