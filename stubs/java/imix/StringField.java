/*
 * Stand-in for the imix protocol library (not available here): one tag=value field.
 */
package imix;

import java.io.Serializable;

public class StringField implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int tag;
	private String value;

	public StringField(int tag, String value)
	{
		this.tag = tag;
		this.value = value;
	}

	public final int getTag()
	{
		return tag;
	}

	public final String getValue()
	{
		return value;
	}

	final void setValue(String value)
	{
		this.value = value;
	}
}
