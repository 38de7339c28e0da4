/*
 * Stand-in for the imix protocol library (not available here): hands a message to the
 * subclass's onMessage method that takes the message's class.
 */
package imix;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MessageCracker
{
	protected void crack(Message message)
		throws UnsupportedMessageType, FieldNotFound, IncorrectTagValue
	{
		for (Class<?> c = getClass(); c != MessageCracker.class; c = c.getSuperclass())
		{
			Method method;
			try
			{
				method = c.getDeclaredMethod("onMessage", message.getClass());
			}
			catch (NoSuchMethodException e)
			{
				continue;
			}
			method.setAccessible(true);
			try
			{
				method.invoke(this, message);
				return;
			}
			catch (InvocationTargetException e)
			{
				Throwable t = e.getTargetException();
				if (t instanceof UnsupportedMessageType)
					throw (UnsupportedMessageType) t;
				if (t instanceof FieldNotFound)
					throw (FieldNotFound) t;
				if (t instanceof IncorrectTagValue)
					throw (IncorrectTagValue) t;
				throw new RuntimeException(t);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
		throw new UnsupportedMessageType();
	}
}
