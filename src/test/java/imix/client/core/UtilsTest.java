/*
 * Checks the Utils helpers and CharsetUtil.validate. The first test runs Utils as a program of its
 * own in a child JVM and reads what it prints; the others call static methods directly with fixed
 * inputs and compare exact results.
 */
package imix.client.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import draroVio.CharsetUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

public class UtilsTest
{
	@Test
	public void theProbeReachesLoopbackThroughTheStandInRouteTable() throws Exception
	{
		File output = Files.createTempFile("probe", ".txt").toFile();
		ProcessBuilder probe = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), Utils.class.getName(), "127.0.0.1");
		// Puts stubs/bin ahead of the inherited PATH, so any command the child runs by name is
		// found there first.
		probe.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		// Merges the child's error stream into the file, so the checks below see all it printed;
		// exit code 0 is required.
		assertEquals(0, probe.redirectErrorStream(true).redirectOutput(output).start().waitFor());
		String printed = new String(Files.readAllBytes(output.toPath()));
		assertTrue(printed, printed.startsWith("CallBackTrace:"));
		assertTrue(printed, printed.contains("gw:127.0.0.1\nisConnect:true\n"));
		assertTrue(printed, printed.endsWith("isConnect 127.0.0.1 true\nisConnect 127.0.0.1 true\n"
			+ "isConnect 127.0.0.1 true\nisConnect 127.0.0.1 true\n"));
	}

	@Test
	public void testRemoteCountsAnAnswerEvenARefusal() throws Exception
	{
		int port;
		try (ServerSocket listening = new ServerSocket(0))
		{
			port = listening.getLocalPort();
			assertTrue(Utils.testRemote("127.0.0.1", port));
		}
		// The listener is closed by now, so the connection is refused, yet testRemote still gives
		// true; only the null host gives false.
		assertTrue(Utils.testRemote("127.0.0.1", port));
		assertFalse(Utils.testRemote(null, port));
	}

	@Test
	public void bytesAndPathsConvertAsDocumented() throws Exception
	{
		// Big-endian from the offset: bytes 1,2,3,4 give 0x01020304 = 16909060, and four -1 bytes
		// give -1.
		assertEquals(16909060, Utils.byteToInt(new byte[] { 9, 1, 2, 3, 4 }, 1));
		assertEquals(-1, Utils.byteToInt(new byte[] { -1, -1, -1, -1 }, 0));
		// The first three bytes, taken unsigned, fill the low 24 bits, giving 0xFF0001 = 16711681;
		// the fourth byte, 7, plays no part.
		assertEquals(16711681, Utils.fByteToInt(new byte[] { -1, 0, 1, 7 }));
		assertEquals(16711681, Utils.byteToInt(new byte[] { -1, 0, 1 }));
		// 258 = 0x0102, written high byte first into four bytes.
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, Utils.intToByteArray(258));
		String expected = "logs" + File.separator + "a.cfg";
		assertEquals(expected, Utils.fileAppendPath("logs", "a.cfg"));
		// A separator is added only when the directory lacks one.
		assertEquals(expected, Utils.fileAppendPath("logs" + File.separator, "a.cfg"));
	}

	@Test
	public void tracesHoldTheCauseChainAndStartAtTheCaller()
	{
		String trace = Utils.getStackTraceStr(new Exception("outer", new IllegalStateException("inner")));
		assertTrue(trace.contains("outer") && trace.contains("Caused by: java.lang.IllegalStateException: inner"));
		assertTrue(Utils.getCallTrace().startsWith("CallBackTrace:\r\n\t" + UtilsTest.class.getName()
			+ ".tracesHoldTheCauseChainAndStartAtTheCaller"));
	}

	@Test(expected = UnsupportedEncodingException.class)
	public void charsetValidateKeepsASupportedNameAndRefusesAnUnknownOne() throws Exception
	{
		// Only the next call may throw; a supported name comes back unchanged.
		assertEquals("UTF-8", CharsetUtil.validate("UTF-8"));
		CharsetUtil.validate("no-such-charset");
	}
}
