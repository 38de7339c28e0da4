/*
 * Stand-in for the imix protocol library (not available here): the fields of a message part in
 * the order they were set or read, repeated tags kept.
 */
package imix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	final List<StringField> fields = new ArrayList<StringField>();

	/**
	 * Replaces the value of the first field with the same tag, or appends the field.
	 */
	public void setField(StringField field)
	{
		for (StringField f : fields)
		{
			if (f.getTag() == field.getTag())
			{
				f.setValue(field.getValue());
				return;
			}
		}
		fields.add(new StringField(field.getTag(), field.getValue()));
	}

	public String getString(int tag) throws FieldNotFound
	{
		for (StringField f : fields)
		{
			if (f.getTag() == tag)
			{
				return f.getValue();
			}
		}
		throw new FieldNotFound(tag);
	}

	public boolean isSetField(int tag)
	{
		for (StringField f : fields)
		{
			if (f.getTag() == tag)
			{
				return true;
			}
		}
		return false;
	}
}
