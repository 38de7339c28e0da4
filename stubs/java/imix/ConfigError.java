/*
 * Stand-in for the imix protocol library (not available here): the configuration error,
 * a QuickFIX/J ConfigError.
 */
package imix;

public class ConfigError extends quickfix.ConfigError
{
	public ConfigError()
	{
		super();
	}

	public ConfigError(String message)
	{
		super(message);
	}
}
