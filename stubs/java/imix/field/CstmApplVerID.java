/*
 * Stand-in for the imix protocol library (not available here): the CstmApplVerID field, tag 1129.
 */
package imix.field;

import imix.StringField;

public class CstmApplVerID extends StringField
{
	private static final long serialVersionUID = 1L;

	public static final int FIELD = 1129;

	public CstmApplVerID(String value)
	{
		super(FIELD, value);
	}
}
