/*
 * Tests the file-backed queues in a fresh temporary folder for each test. OneDayQueue keeps its
 * records in one queue file named by its id. MultiDayQueue spreads messages over date-prefixed day
 * queues and reads the oldest day first. QueueFiles lists the days of an id that still hold
 * messages, and DateStringComparator orders day strings. Past days are made by passing dates
 * counted back from the current clock.
 */
package draroVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The day queues behind OpenMsgQueue=Y, with days made in the test.
 */
public class QueueTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Date daysAgo(int days)
	{
		// 24L makes the product long: 30 days is 2,592,000,000 ms, which would overflow int.
		return new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
	}

	private static String day(int daysAgo)
	{
		// The yyyy-MM-dd text is the prefix of a day queue's id, so day(1) + "Q" names yesterday's
		// queue of id Q.
		return new SimpleDateFormat("yyyy-MM-dd").format(daysAgo(daysAgo));
	}

	private String root()
	{
		return folder.getRoot().getPath();
	}

	/** A day queue of id Q holding the messages, the first `consumed` of them taken out. */
	private void dayQueue(int daysAgo, int consumed, String... messages) throws Exception
	{
		OneDayQueue queue = new OneDayQueue(root(), day(daysAgo) + "Q", true);
		for (String message : messages)
			queue.enqueue(message.getBytes());
		for (int i = 0; i < consumed; i++)
			queue.dequeue();
		queue.close();
	}

	private static byte flag(byte[] record)
	{
		// Each returned record ends in one flag byte after the payload.
		return record[record.length - 1];
	}

	@Test
	public void oneDayQueueRecordsFlagsAndOffsets() throws Exception
	{
		OneDayQueue queue = new OneDayQueue(root(), "D", true);
		queue.enqueue("0123456789".getBytes());
		queue.enqueue("0123456789".getBytes());
		queue.enqueue("other".getBytes());
		RandomAccessFile file = new RandomAccessFile(new File(root(), "D.queue"), "r");
		// The file begins with the int 11 for a 10-byte message, one more than the payload.
		assertEquals(11, file.readInt());
		file.close();
		// The flags follow the sequence the queue sets: 0 then 1 on two peeks, 0 then 1 on two
		// dequeues, and 0 on the next peek.
		assertEquals(0, flag(queue.peek()));
		assertEquals(1, flag(queue.peek()));
		assertEquals(0, flag(queue.dequeue()));
		assertEquals(1, flag(queue.dequeue()));
		assertEquals(0, flag(queue.peek()));
		queue.close();
		OneDayQueue reopened = new OneDayQueue(root(), "D", true);
		// Dequeue progress survives a reopen: two of the three records were taken, so one is left,
		// and the record peeked before closing now reads with flag 1.
		assertEquals(1, reopened.getQueueLength());
		assertEquals(1, flag(reopened.peek()));
		// Only the first five bytes are compared, because the record carries the flag byte after
		// the payload.
		assertArrayEquals("other".getBytes(), Arrays.copyOf(reopened.dequeue(), 5));
		assertNull(reopened.dequeue());
		reopened.close();
	}

	@Test
	public void multiDayQueueReadsTheOldestDayFirst() throws Exception
	{
		// This queue is dated two days back, so its message lands in that day's file, which the
		// queue opened today finds and reads first.
		MultiDayQueue past = new MultiDayQueue(root(), "M", 0, 5, daysAgo(2));
		past.offer("old");
		past.close();
		MultiDayQueue queue = new MultiDayQueue(root(), "M", 0, 5, new Date());
		queue.offer("new");
		StringBuffer flag = new StringBuffer();
		// pollWithFlag puts the flag into the buffer and leaves the message in place: "old" comes
		// back with 0, then 1, and only poll moves past it.
		assertEquals("old", queue.pollWithFlag(flag));
		assertEquals("0", flag.toString());
		assertEquals("old", queue.pollWithFlag(flag));
		assertEquals("1", flag.toString());
		assertEquals("old", queue.poll());
		assertEquals("new", queue.poll());
		assertNull(queue.poll());
		queue.close();
	}

	@Test
	public void queuedDaysOfTheIdLeaveTodayOutOfTheCountAndStopAtAnEmptiedDay() throws Exception
	{
		OneDayQueue other = new OneDayQueue(root(), day(3) + "XQ", true);
		other.enqueue("other".getBytes());
		other.close();
		// A day of the id XQ is not a day of Q, so nothing is listed.
		assertEquals(Arrays.asList(), QueueFiles.getQueuedDays(root(), "Q", 5, new Date()));
		dayQueue(0, 0, "today");
		dayQueue(1, 0, "one");
		dayQueue(2, 0, "two");
		// With today and two past days queued and a limit of 1, the list holds today and
		// yesterday: today is left out of the count, and the day two back falls beyond it.
		assertEquals(Arrays.asList(day(0), day(1)), QueueFiles.getQueuedDays(root(), "Q", 1, new Date()));
		// Taking yesterday's only message out empties that day; even with a limit of 5 the list
		// now stops there and leaves out the day two back, which still holds "two".
		dayQueue(1, 1);
		assertEquals(Arrays.asList(day(0)), QueueFiles.getQueuedDays(root(), "Q", 5, new Date()));
	}

	@Test
	public void daysRollUpToRollingDays() throws Exception
	{
		// Writes one message into each of the past three days, named by how many days back they
		// are.
		for (int daysAgo = 3; daysAgo > 0; daysAgo--)
		{
			MultiDayQueue day = new MultiDayQueue(root(), "Q", 0, 5, daysAgo(daysAgo));
			day.offer(String.valueOf(daysAgo));
			day.close();
		}
		// With 2 instead of 5, the message of three days back is not read; the two newer ones come
		// oldest first.
		MultiDayQueue queue = new MultiDayQueue(root(), "Q", 0, 2, new Date());
		assertEquals("2", queue.poll());
		assertEquals("1", queue.poll());
		assertNull(queue.poll());
		queue.close();
		MultiDayQueue yesterday = new MultiDayQueue(root(), "R", 0, 1, daysAgo(1));
		yesterday.offer("dropped");
		// Rolling yesterday's queue with 0 and 1 drops the message it held.
		yesterday.rollDay(root(), 0, 1);
		assertNull(yesterday.poll());
		yesterday.close();
	}

	@Test
	public void aDayQueueThatCanNotBeOpenedTakesNoMessage() throws Exception
	{
		// A directory in place of today's E.queue keeps the day queue from opening, and offer then
		// returns false rather than throwing.
		new File(root(), day(0) + "E.queue").mkdir();
		MultiDayQueue queue = new MultiDayQueue(root(), "E", 0, 5, new Date());
		assertFalse(queue.offer("refused"));
		queue.close();
	}

	@Test
	public void aSecondOpenerOfTheSameQueueFails() throws Exception
	{
		MultiDayQueue first = new MultiDayQueue(root(), "L", 0, 5, new Date());
		try
		{
			// Opening the same id in the same folder while the first is still open must throw.
			new MultiDayQueue(root(), "L", 0, 5, new Date());
			fail();
		}
		catch (Exception expected)
		{
		}
		first.close();
	}

	@Test
	public void dateStringsSortNewestFirst()
	{
		// The leading date decides the order, newest first; a string with no date makes compare
		// throw IllegalArgumentException.
		List<String> days = Arrays.asList("2026-01-02a", "2026-03-01b", "2025-12-31c");
		days.sort(new DateStringComparator());
		assertEquals(Arrays.asList("2026-03-01b", "2026-01-02a", "2025-12-31c"), days);
		try
		{
			new DateStringComparator().compare("2026-01-02", "not a date");
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
