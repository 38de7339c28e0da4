/*
 * Stand-in for the imix protocol library (not available here): a QuickFIX/J RuntimeError.
 */
package imix;

public class RuntimeError extends quickfix.RuntimeError
{
	public RuntimeError()
	{
		super();
	}
}
