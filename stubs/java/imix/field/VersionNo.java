/*
 * Stand-in for the imix protocol library (not available here): the VersionNo field, tag 9100 of the user-defined range.
 */
package imix.field;

import imix.StringField;

public class VersionNo extends StringField
{
	private static final long serialVersionUID = 1L;

	public static final int FIELD = 9100;

	public VersionNo(String value)
	{
		super(FIELD, value);
	}
}
