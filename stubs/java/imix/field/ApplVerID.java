/*
 * Stand-in for the imix protocol library (not available here): the ApplVerID field, tag 1128.
 */
package imix.field;

import imix.StringField;

public class ApplVerID extends StringField
{
	private static final long serialVersionUID = 1L;

	public static final int FIELD = 1128;

	public ApplVerID(String value)
	{
		super(FIELD, value);
	}
}
