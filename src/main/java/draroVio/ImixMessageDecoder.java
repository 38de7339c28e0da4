/*
 * Frames tag=value messages out of the MINA byte stream for the demux codec. decodable accepts a
 * buffer only when it begins with "8=". decode uses the number after "9=" to find where the
 * message ends, checks that "10=" and a closing SOH sit exactly there, and writes the whole
 * message, header to checksum, as one String in CharsetUtil's charset. Partial input waits for
 * more bytes until it exceeds the buffer limit.
 */
package draroVio;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * Decodes one tag=value message, 8=...SOH 9=length SOH ... 10=nnn SOH, into its text.
 */
public class ImixMessageDecoder implements MessageDecoder
{
   private static final int INCOMPLETE = -1;
   private static final int MALFORMED = -2;

   public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
   {
      if (in.remaining() < 2)
      {
         // Fewer than two bytes cannot show whether the buffer starts with "8=".
         return NEED_DATA;
      }
      int start = in.position();
      return in.get(start) == '8' && in.get(start + 1) == '=' ? OK : NOT_OK;
   }

   /**
    * Fails, which closes the connection, on a malformed message and on an unfinished one that
    * holds more than BufferConfig.maxConnectionBufferSize bytes.
    */
   public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
      throws Exception
   {
      int length = messageLength(in);
      if (length == MALFORMED)
      {
         return NOT_OK;
      }
      if (length == INCOMPLETE)
      {
         return in.remaining() > BufferConfig.maxConnectionBufferSize ? NOT_OK : NEED_DATA;
      }
      byte[] message = new byte[length];
      in.get(message);
      out.write(new String(message, CharsetUtil.getCharset()));
      return OK;
   }

   public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
   {
   }

   /**
    * The bytes of the whole message at the buffer's position, INCOMPLETE or MALFORMED.
    */
   private static int messageLength(ByteBuffer in)
   {
      int start = in.position();
      int limit = in.limit();
      int lengthStart = -1;
      // The search for SOH followed by "9=" finds the length field wherever it follows the first
      // field.
      for (int i = start; i + 2 < limit; i++)
      {
         if (in.get(i) == '\001' && in.get(i + 1) == '9' && in.get(i + 2) == '=')
         {
            lengthStart = i + 3;
            break;
         }
      }
      if (lengthStart < 0)
      {
         return INCOMPLETE;
      }
      int bodyLength = 0;
      int i = lengthStart;
      for (; i < limit && in.get(i) != '\001'; i++)
      {
         byte digit = in.get(i);
         // A non-digit or an eleventh digit makes the message malformed; SOH right after "9="
         // leaves bodyLength 0.
         if (digit < '0' || digit > '9' || i - lengthStart > 9)
         {
            return MALFORMED;
         }
         bodyLength = bodyLength * 10 + digit - '0';
      }
      if (i >= limit)
      {
         return INCOMPLETE;
      }
      // The body starts after the SOH that ends the length field, and "10=nnn" plus its SOH is 7
      // bytes. For 8=FIX.4.4|9=5|35=0|10=123| at position 0: lengthStart is 12, i stops at 13,
      // checkSum is 19, end is 26, and 26 bytes are returned.
      int checkSum = i + 1 + bodyLength;
      int end = checkSum + 7;
      if (end > limit)
      {
         return INCOMPLETE;
      }
      // Anything other than "10=" at the computed offset means the body length disagrees with the
      // data; the three checksum digits are not verified.
      if (in.get(checkSum) != '1' || in.get(checkSum + 1) != '0' || in.get(checkSum + 2) != '='
         || in.get(end - 1) != '\001')
      {
         return MALFORMED;
      }
      return end - start;
   }
}
