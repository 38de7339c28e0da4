/*
 * Stand-in for the imix protocol library (not available here): a tag=value message with a
 * header, read from and written to wire text; the text carries BodyLength(9) and CheckSum(10).
 */
package imix;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import quickfix.InvalidMessage;

public class Message extends FieldMap
{
	private static final long serialVersionUID = 1L;

	private static final char SOH = '\001';

	/** The standard header tags; every other tag read from wire text goes into the body. */
	private static final Set<Integer> HEADER_TAGS = new HashSet<Integer>(Arrays.asList(8, 9, 35, 49,
			56, 115, 128, 90, 91, 34, 50, 142, 57, 143, 116, 144, 129, 145, 43, 97, 52, 122, 212,
			213, 347, 369, 627, 1128, 1129, 1156));

	public static class Header extends FieldMap
	{
		private static final long serialVersionUID = 1L;
	}

	private final Header header = new Header();

	public final Header getHeader()
	{
		return header;
	}

	/**
	 * Replaces every field with those of the wire text. BodyLength and CheckSum are not kept, as
	 * toString computes them.
	 */
	public void fromString(String text) throws InvalidMessage
	{
		header.fields.clear();
		fields.clear();
		for (String token : text.split(String.valueOf(SOH)))
		{
			int eq = token.indexOf('=');
			int tag;
			try
			{
				tag = Integer.parseInt(token.substring(0, Math.max(eq, 0)));
			}
			catch (NumberFormatException e)
			{
				throw new InvalidMessage("Bad field <" + token + "> in " + text);
			}
			if (tag == 9 || tag == 10)
			{
				continue;
			}
			StringField field = new StringField(tag, token.substring(eq + 1));
			if (HEADER_TAGS.contains(tag))
			{
				header.fields.add(field);
			}
			else
			{
				fields.add(field);
			}
		}
		if (!header.isSetField(8) || !header.isSetField(35))
		{
			throw new InvalidMessage("BeginString or MsgType missing in " + text);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder body = new StringBuilder();
		append(body, header, 35);
		for (StringField f : header.fields)
		{
			if (f.getTag() != 8 && f.getTag() != 9 && f.getTag() != 35)
			{
				append(body, f);
			}
		}
		for (StringField f : fields)
		{
			append(body, f);
		}
		StringBuilder text = new StringBuilder();
		append(text, header, 8);
		text.append("9=").append(bytes(body.toString()).length).append(SOH).append(body);
		int sum = 0;
		for (byte b : bytes(text.toString()))
		{
			sum += b & 0xFF;
		}
		return text.append("10=").append(String.format("%03d", sum % 256)).append(SOH).toString();
	}

	private static void append(StringBuilder text, FieldMap map, int tag)
	{
		for (StringField f : map.fields)
		{
			if (f.getTag() == tag)
			{
				append(text, f);
				return;
			}
		}
	}

	private static void append(StringBuilder text, StringField f)
	{
		text.append(f.getTag()).append('=').append(f.getValue()).append(SOH);
	}

	private static byte[] bytes(String text)
	{
		try
		{
			return text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
