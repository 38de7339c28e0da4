/*
 * Turns outgoing iMIX traffic into bytes for a MINA demultiplexing codec. getMessageTypes tells
 * the codec that this encoder handles String and Message objects. encode sends strings as they are
 * and uses a Message's toString text otherwise. It encodes that text in the charset chosen at
 * construction, copies it into a buffer of exactly that size, flips the buffer and writes it to
 * the session output.
 */
package draroVio;

import imix.Message;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecException;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * Encodes an iMIX message for transmission.
 */
public class ImixMessageEncoder implements MessageEncoder
{
   /**
    * Read-only set, built once for all instances, that the demultiplexing factory uses to pick
    * this encoder by message class.
    */
   private static final Set messageTypes;
   static
   {
      Set types = new HashSet();
      types.add(Message.class);
      types.add(String.class);
      
      messageTypes = Collections.unmodifiableSet(types);
   }
   
   /**
    * Read once per encoder; an unsupported charset name only shows up at encode time, as a
    * ProtocolCodecException.
    */
   private final String charset = CharsetUtil.getCharset();
   
   /* (non-Javadoc)
    * @see org.apache.mina.filter.codec.demux.MessageEncoder#getMessageTypes()
    */
   public Set getMessageTypes() {
      return messageTypes;
   }

   /* (non-Javadoc)
    * @see org.apache.mina.filter.codec.demux.MessageEncoder#encode(org.apache.mina.common.IoSession, java.lang.Object, org.apache.mina.filter.codec.ProtocolEncoderOutput)
    */
   public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
      throws ProtocolCodecException
   {
      String messageText;
      if (message instanceof String)
      {
         messageText = (String) message;
      }
      else
      {
         try
         {
            Message imixMessage = (Message) message;
            
            messageText = imixMessage.toString();
         }
         catch (ClassCastException e)
         {
            // Any object that is neither a String nor a Message fails the cast and is reported
            // with its class name.
            throw new ProtocolCodecException(
               "Invalid iMIX message object type: " + message.getClass(), e);
         }
      }
      
      ByteBuffer buf;
      try
      {
         byte[] messageBytes = messageText.getBytes(this.charset);
         
         // The buffer is sized to the encoded bytes, not the characters, so a 5-character text in
         // a one-byte-per-character charset gives 5 bytes.
         buf = ByteBuffer.allocate(messageBytes.length);
         buf.put(messageBytes);
      }
      catch (UnsupportedEncodingException e)
      {
         throw new ProtocolCodecException(e);
      }
      // Flip sets the limit to the bytes written and the position to zero; without it the written
      // buffer would appear empty.
      buf.flip();
      
      out.write(buf);
   }

}
