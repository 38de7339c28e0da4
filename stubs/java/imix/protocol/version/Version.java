/*
 * Stand-in for the imix protocol library (not available here): the protocol library's version.
 */
package imix.protocol.version;

public class Version
{
	public static String getVersion()
	{
		return "1.0";
	}
}
