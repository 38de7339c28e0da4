/*
 * Keeps a persistent FIFO of Java-serialized messages spread over one file-backed queue per day.
 * The oldest day sits at the head of queues and the newest is lastQueue. The constructor locks a
 * per-id time file, reloads the days QueueFiles reports, oldest first, and adds today's queue.
 * offer writes to the newest day, while poll and pollWithFlag read from the oldest and discard
 * empty older days as they go. rollDay appends a new day and trims old ones; close shuts every day
 * queue, saves the last access time and releases the lock.
 */
package draroVio;

import imix.FieldConvertError;
import imix.SystemTime;
import imix.client.core.Utils;
import imix.field.converter.LocalMktTimeConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiDayQueue {

    /**
     * Ordered oldest day first; readers take from the head and new days are appended at the tail.
     */
    private Queue<MessageQueue> queues = new ConcurrentLinkedQueue<MessageQueue>();

    /**
     * The newest day's queue, the one offer writes to.
     */
    private MessageQueue lastQueue = null;

    /**
     * Time of the last offer or poll. It starts at the epoch, is replaced by the saved time if one
     * exists, and is written to the time file by saveTime.
     */
    private Calendar calendar = null;

    private final String timeFilePath;

    private RandomAccessFile timeFile;

    /**
     * Held for the queue's lifetime so that another process can not open the same queue id; close
     * releases it.
     */
    private FileLock timeLock = null;

    private AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Running total of messages across all day queues, adjusted by the constructor, offer, poll
     * and rollDay but not by pollWithFlag.
     */
    private AtomicInteger queueLength = new AtomicInteger(0);

    private final Logger logger = LoggerFactory
        .getLogger(MultiDayQueue.class);

    private final String queueId;

    /**
     * Opens the day queues found under the given directory, locks the time
     * file and creates today's queue if it is missing.
     * 
     * @param path the directory where queue files exist
     * @param id queue id
     * @param capacity not used
     * @param rollingDays the maximum number of days to load
     * @param now the date of the queue to create
     */
    public MultiDayQueue(String path, String id, int capacity, int rollingDays,
                         Date now) throws IOException {
        this.queueId = id;
        calendar = SystemTime.getLocalCalendar(new Date(0));
        if (path == null) {
            path = ".";
        }
        String root = new File(path).getAbsolutePath();
        // The characters ':', '<' and '>' are replaced for the file name, so an id such as A:B<C>
        // maps to A-B(C).
        String qid = id.replaceAll(":", "-");
        qid = qid.replaceAll(">", ")");
        qid = qid.replaceAll("<", "(");
        String queueDir = Utils.fileAppendPath(root, qid + ".");
        // The time file name is the sanitized id followed by .time.
        timeFilePath = queueDir + "time";

        try {
            final File timeDir = new File(timeFilePath).getParentFile();
            if (!timeDir.exists()) {
                timeDir.mkdirs();
            }
            try {
                timeFile = new RandomAccessFile(timeFilePath, "rw");
            } catch (IOException e) {
                logger.info("Init time file exception:", e);
                throw e;
            }
            // tryLock returns null when another process holds the lock; that is turned into an
            // IOException so the queue is not opened twice.
            timeLock = timeFile.getChannel().tryLock();
            if (timeLock == null) {
                throw new IOException("can not lock queue");
            }
            timeFile.seek(0);
            // An existing time file restores the saved time; an empty one gets the epoch written
            // by saveTime.
            if (timeFile.length() > 0) {
                String timeString = timeFile.readUTF();
                try {
                    calendar = SystemTime
                        .getLocalCalendar(LocalMktTimeConverter
                            .convert(timeString));
                } catch (FieldConvertError fce) {
                    // Parse failures are rethrown as IOException so that the handler below closes
                    // the file.
                    throw new IOException(fce.getMessage());
                }
            } else {
                saveTime();
            }
        } catch (IOException ioe) {
            logger.error("Read or write file exception. "
                + "Please check the disk.");
            logger.debug(ioe.getMessage(), ioe);
            // Closing the file also drops any lock already taken, because the lock belongs to the
            // file's channel.
            if (timeFile != null) {
                timeFile.close();
            }
            throw ioe;
        }

        Stack<String> dateStack = QueueFiles.getQueuedDays(root, qid,
            rollingDays, now);

        // getQueuedDays pushes the newest day first, so the oldest is on top; popping therefore
        // fills queues from oldest to newest.
        while (!dateStack.empty()) {
            String day = dateStack.pop();
            logger.debug("Day string:" + day);
            MessageQueue cachedQueue = new OneDayQueue(root, day
                + queueId, true);
            cachedQueue.setListener(this);
            // A day queue that reports itself disabled is skipped and adds nothing to queueLength.
            if (cachedQueue.isDisabled()) {
                continue;
            }
            queueLength.addAndGet(cachedQueue.getQueueLength());
            queues.offer(cachedQueue);
            lastQueue = cachedQueue;
        }
        final SimpleDateFormat dateformat = new SimpleDateFormat(
            "yyyy-MM-dd");
        String today = dateformat.format(now);
        // Today's queue is added unless the newest loaded day already carries today's date prefix.
        // If every day queue is disabled, queues stays empty, which offer and poll then report as
        // failures.
        if (lastQueue == null
            || !lastQueue.getQueueId().substring(0, QueueFiles.dateLength)
                .equals(today)) { // Create today's queue
            MessageQueue cachedQueue = new OneDayQueue(root, today
                + queueId, true);
            cachedQueue.setListener(this);

            if (!cachedQueue.isDisabled()) {
                queueLength.addAndGet(cachedQueue.getQueueLength());
                queues.offer(cachedQueue);
                lastQueue = cachedQueue;
            }
        }
        closed.set(false);

        logger.info("Multiple queue created: queueID<" + queueId + ">");
    }

    /**
     * Append a message to the head of the queue.
     */
    public final synchronized boolean offer(Object message) throws IOException {
        Date now = new Date();
        byte[] in = objectToByte(message);
        if (queues.isEmpty()) {
            logger.error("No cachedQueue in the queues");
            return false;
        }
        // Only the in-memory time changes here; it reaches the file through saveTime at close.
        calendar = SystemTime.getLocalCalendar(now);
        // Every message goes to the newest day, even while older days still hold unread ones.
        lastQueue.enqueue(in);
        queueLength.incrementAndGet();
        return true;
    }

    /**
     * Get a message from the tail of the queue.
     */
    public final synchronized Object pollWithFlag(StringBuffer outFlag)
        throws IOException {
        Date now = new Date();

        // With no day queues the call throws; a null return instead means there is no message.
        if (queues.isEmpty()) {
            logger.error("Error occurs. No cachedQueue in the queues.");
            throw new IOException("Queue is not available now.");
        }
        calendar = SystemTime.getLocalCalendar(now);
        MessageQueue cachedQueue = queues.peek();
        // peek leaves the record in place, so a repeated call returns the same message, and
        // queueLength is not changed.
        byte[] out = cachedQueue.peek();
        // Find a valid queue
        while ((out == null) && (queues.size() != 1)) {
            // Close the useless queue
            cachedQueue.close();
            queues.poll();
            // Empty older days are closed and removed until a non-empty day or the last day is
            // reached.
            cachedQueue = queues.peek();
            out = cachedQueue.peek();
        }
        // No message
        if (out == null) {
            return null;
        }

        // The stored record's last byte is a flag and the rest is the serialized object. A flag of
        // 0 puts '0' in outFlag and any other value puts '1'. Example: a 40-byte record ending in
        // 0 gives "0" and a 39-byte object to deserialize.
        byte flag = out[out.length - 1];
        outFlag.setLength(0);
        outFlag.trimToSize();
        if (flag == 0) {
            outFlag.append('0');
        } else {
            outFlag.append('1');
        }
        byte[] toWrite = new byte[out.length - 1];
        System.arraycopy(out, 0, toWrite, 0, out.length - 1);
        return deserialize(toWrite);
    }

    /**
     * Get a message from the tail of the queue.
     */
    public final synchronized Object poll() throws IOException {
        Date now = new Date();

        if (queues.isEmpty()) {
            logger.error("Error occurs. No cachedQueue in the queues.");
            throw new IOException("Queue is not available now.");
        }
        calendar = SystemTime.getLocalCalendar(now);
        MessageQueue cachedQueue = queues.peek();
        // dequeue removes the record, unlike peek in pollWithFlag.
        byte[] out = cachedQueue.dequeue();

        // Find a valid queue
        while ((out == null)) {
            // When the last day is also empty, this increment cancels the decrement below, so
            // queueLength is unchanged while null is returned. Example: with three days of which
            // the oldest two are empty, both are closed and dropped and the record comes from the
            // third.
            if (queues.size() == 1) {
                queueLength.incrementAndGet();
                break;
            }
            // Close the useless queue
            cachedQueue.close();
            queues.poll();
            cachedQueue = queues.peek();
            out = cachedQueue.dequeue();
        }
        queueLength.decrementAndGet();
        // No message
        if (out == null) {
            return null;
        }
        return deserialize(out);
    }

    /* the format is specified by LocalMktTimeConverter */
    final void saveTime() throws IOException {
        // Overwrites from offset 0 with writeUTF, which writes a two-byte length followed by
        // modified UTF-8; readUTF in the constructor reads it back.
        timeFile.seek(0);
        timeFile.writeUTF(LocalMktTimeConverter.convert(calendar.getTime(),
            true));
    }

    /**
     * Once a close has fully succeeded, later calls return true and do nothing. A failure while
     * saving or unlocking throws and leaves closed false.
     */
    public final synchronized boolean close() throws IOException {
        if (closed.get()) {
            logger.debug("The queue has been closed <" + queueId
                + ">");
            return true;
        }
        logger.debug("Closing queue <" + queueId + ">");
        for (MessageQueue msgQueue : queues) {
            try {
                msgQueue.close();
            } catch (Exception e) {
                // Each day's close failure is only logged, so the remaining days and the time file
                // still get closed.
                logger.error(msgQueue.getQueueId() + e.getMessage());
            }
        }
        try {
            saveTime();
            if (timeLock != null) {
                timeLock.release();
            }
            if (timeFile != null) {
                timeFile.close();
            }
        } catch (IOException ioe) {
            logger
                .error("Read or write file exception when close queue<"
                    + queueId + ">. Please check the disk.");
            logger.debug(ioe.getMessage(), ioe);
            throw new IOException("Queue is not available now.");
        }
        closed.set(true);
        // Reached only after the time file has been saved and closed without error.
        RollingQueueFactory.removeQueue(queueId);
        logger.info("MultipleDay queue closed: SessionID<" + queueId
            + ">");

        return true;
    }

    /**
     * Appends today's queue unless it is already the newest. Then, when more than rollingDays
     * queues are held, it drops one oldest day regardless of the messages it still has. Example:
     * with rollingDays 3 and four queues after adding, the oldest goes and three remain. A today's
     * queue that can not be opened is not appended, and nothing is dropped.
     */
    public final synchronized void rollDay(String path, int capacity,
                                     int rollingDays) {
        logger.debug("call at " + new Date());
        // Today's date comes from SystemTime.getDate here, not from a caller-supplied date as in
        // the constructor.
        Calendar cal = SystemTime.getLocalCalendar(SystemTime.getDate());
        final SimpleDateFormat dateformat = new SimpleDateFormat(
            "yyyy-MM-dd");
        String today = dateformat.format(cal.getTime());
        if (lastQueue.getQueueId().equals(today + queueId)) {
            logger.info("CachedQueue has been created: " + today
                + queueId + ". Do not create again.");
            return;
        }
        // path is used as given here, while the constructor first resolved it to an absolute root.
        MessageQueue cachedQueue = new OneDayQueue(path, today
            + queueId, true);
        cachedQueue.setListener(this);
        if (cachedQueue.isDisabled()) {
            return;
        }
        try {
            // If the length can not be read, the new day is still added but its messages are not
            // counted.
            queueLength.addAndGet(cachedQueue.getQueueLength());
        } catch (IOException e) {
        }
        queues.offer(cachedQueue);
        lastQueue = cachedQueue;

        // At most one day is dropped per call.
        if (queues.size() >= rollingDays + 1) {
            MessageQueue cachedQueueRemove = queues.peek();
            int len = 0;
            try {
                len = cachedQueueRemove.getQueueLength();
            } catch (IOException e) {
            }
            // The dropped day's unread messages are subtracted from queueLength; if its length can
            // not be read, 0 is subtracted.
            queueLength.addAndGet(-len);
            try {
                cachedQueueRemove.close();
            } catch (Exception e) {
                logger.error(
                    "Exception occured when closeing one day queue: ", e);
            }
            queues.poll();
        }

        logger.info("Day rolls, create a new file: QueueID="
            + queueId);
    }

    /**
     * Reverses objectToByte using Java serialization; a class missing from the classpath becomes
     * an IOException.
     */
    private static Object deserialize(byte[] in) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(in);
        ObjectInputStream ois = new ObjectInputStream(bis);
        try {
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("byteToObject(): ClassNotFoundException"
                + e.getMessage());
        } finally {
            bis.close();
            ois.close();
        }
    }

    /**
     * The message must be Serializable, otherwise writeObject throws NotSerializableException,
     * which is an IOException.
     */
    private static byte[] objectToByte(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        final byte[] bytes = bos.toByteArray();
        bos.close();
        oos.close();
        return bytes;
    }
}
