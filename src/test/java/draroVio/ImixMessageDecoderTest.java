/*
 * Checks how the decoder cuts FIX messages out of MINA byte buffers. decodable says whether the
 * bytes can start a message, and decode writes each whole message as a String to the output while
 * leaving any later bytes in the buffer. The anonymous output records every written message. The
 * one static setting a test changes, the connection buffer limit, is put back after each test.
 */
package draroVio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.junit.After;
import org.junit.Test;

public class ImixMessageDecoderTest
{
	/**
	 * The body length 12 counts "35=A" and its SOH plus "108=30" and its SOH (5 + 7 bytes), so
	 * this string is one complete message.
	 */
	private static final String LOGON = "8=FIX.4.4\0019=12\00135=A\001108=30\00110=123\001";

	private final ImixMessageDecoder decoder = new ImixMessageDecoder();
	private final List<Object> decoded = new ArrayList<Object>();
	/**
	 * Keeps every written message in order, so a test can read them back by index; flush has
	 * nothing to do.
	 */
	private final ProtocolDecoderOutput out = new ProtocolDecoderOutput()
	{
		public void write(Object message)
		{
			decoded.add(message);
		}

		public void flush()
		{
		}
	};

	private static ByteBuffer buffer(String text)
	{
		return ByteBuffer.wrap(text.getBytes());
	}

	@After
	public void restoreLimit()
	{
		// maxConnectionBufferSize is static and shared, so resetting it here keeps the 10-byte
		// limit of the last test from reaching other tests.
		BufferConfig.maxConnectionBufferSize = 1024 * 1024;
	}

	@Test
	public void decodesOneWholeMessage() throws Exception
	{
		ByteBuffer in = buffer(LOGON);
		assertEquals(MessageDecoder.OK, decoder.decodable(null, in));
		assertEquals(MessageDecoder.OK, decoder.decode(null, in, out));
		assertEquals(LOGON, decoded.get(0));
		// Decoding takes exactly the message's bytes and nothing more.
		assertEquals(0, in.remaining());
	}

	@Test
	public void waitsForTheRestOfASplitMessage() throws Exception
	{
		ByteBuffer part = buffer(LOGON.substring(0, 20));
		assertEquals(MessageDecoder.NEED_DATA, decoder.decode(null, part, out));
		// On NEED_DATA the position stays at 0, so the same bytes can be offered again with more
		// appended; the next call passes the whole message in a fresh buffer to stand for that.
		assertEquals(0, part.position());
		assertEquals(MessageDecoder.OK, decoder.decode(null, buffer(LOGON), out));
		assertEquals(LOGON, decoded.get(0));
	}

	@Test
	public void decodesTwoMessagesOfOneRead() throws Exception
	{
		ByteBuffer in = buffer(LOGON + LOGON);
		assertEquals(MessageDecoder.OK, decoder.decode(null, in, out));
		// One decode takes only the first message; the second waits in the buffer for the next
		// call.
		assertEquals(LOGON.length(), in.remaining());
		assertEquals(MessageDecoder.OK, decoder.decode(null, in, out));
		assertEquals(2, decoded.size());
	}

	@Test
	public void refusesDataNotStartingWithBeginString() throws Exception
	{
		assertEquals(MessageDecoder.NOT_OK, decoder.decodable(null, buffer("9=12\001")));
		// A lone "8" could still grow into "8=", so the answer is NEED_DATA rather than NOT_OK.
		assertEquals(MessageDecoder.NEED_DATA, decoder.decodable(null, buffer("8")));
	}

	@Test
	public void failsOnAnUnfinishedMessageOverTheBufferLimit() throws Exception
	{
		BufferConfig.maxConnectionBufferSize = 10;
		// Twenty bytes of an unfinished message exceed a limit of 10, so decode gives NOT_OK
		// instead of waiting for more.
		assertEquals(MessageDecoder.NOT_OK, decoder.decode(null, buffer(LOGON.substring(0, 20)), out));
	}
}
