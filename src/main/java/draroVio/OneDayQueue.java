/*
 * Keeps a first-in, first-out queue of byte-array messages in a file, plus an offset file that
 * stores the read position, entry count, creation time, peek flag and last enqueued bytes. Records
 * are appended at the end and read from the saved read offset. Bytes are never removed, so the
 * file only grows, and the queue is empty when the read offset equals the file length. Every
 * enqueue, peek and dequeue rewrites the offset file and then calls the listener's saveTime. Both
 * files are locked when the queue is built; if opening, locking or loading fails, the queue is
 * marked disabled instead of throwing.
 */
package draroVio;

import imix.FieldConvertError;
import imix.SystemTime;
import imix.client.core.Utils;
import imix.field.converter.LocalMktTimeConverter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneDayQueue implements MessageQueue {

	private final String queueFilePath;
	private final String offsetFilePath;

	private RandomAccessFile queueFile;
	private RandomAccessFile offsetFile;
	/**
	 * Byte position of the next unread record. Each record is a 4-byte length followed by that
	 * many bytes.
	 */
	private AtomicLong readOffset = new AtomicLong(0);
	/**
	 * Count of records not yet dequeued. It is kept in the offset file, so it is not recounted
	 * from the queue file.
	 */
	private AtomicInteger entryCount = new AtomicInteger(0);
	private Calendar creationTime = SystemTime.getLocalCalendar(SystemTime.getDate());
	/**
	 * The bytes of the latest enqueue, without the flag byte. They are stored in the offset file,
	 * so duplicate marking still works after a restart.
	 */
	private byte[] lastEntry = null;
	/**
	 * True once the head record has been returned by peek and not yet dequeued.
	 */
	private boolean peeked = false;

	private FileLock queueLock = null;
	private FileLock offsetLock = null;
	private final Logger log = LoggerFactory.getLogger(OneDayQueue.class);
	private final String queueId;
	private boolean disabled = false;
	private MultiDayQueue listener;

	public OneDayQueue(String queuePath, String queueId, boolean backwards) {
		this.queueId = queueId;

		if (queuePath == null)
			queuePath = ".";

		String absolutePath = new File(queuePath).getAbsolutePath();

		// For example, the id "A:<B>" becomes "A-(B)", which gives the files "A-(B).queue" and
		// "A-(B).offset" in the queue directory.
		String tempPath = queueId.replaceAll(":", "-");
		tempPath = tempPath.replaceAll(">", ")");
		tempPath = tempPath.replaceAll("<", "(");

		tempPath = Utils.fileAppendPath(absolutePath, tempPath + '.');
		this.queueFilePath = tempPath + "queue";
		this.offsetFilePath = tempPath + "offset";

		try {
			File qFile = new File(queueFilePath).getParentFile();

			if (!qFile.exists())
				qFile.mkdirs();

			// the queue files are always opened; the constructor flag is not consulted
			boolean openAlways = true;
			// With openAlways fixed to true, disabled is set only when the files can not be opened,
			// locked or read (see the catch below).
			if (!openAlways && !new File(queueFilePath).exists()) {
				disabled = true;
			} else {
				try {
					queueFile = new RandomAccessFile(queueFilePath, "rw");
					offsetFile = new RandomAccessFile(offsetFilePath, "rw");
				} catch (IOException ex) {
					log.info("Init queue file exception:", ex);
					throw ex;
				}

				FileChannel queueFileChannel = queueFile.getChannel();
				FileChannel offsetFileChannel = offsetFile.getChannel();

				// tryLock returns null when another process holds a lock on the file. Both locks
				// are required, so if only one is taken it is released before failing.
				queueLock = queueFileChannel.tryLock();
				offsetLock = offsetFileChannel.tryLock();

				if (queueLock == null || offsetLock == null) {
					if (queueLock != null)
						queueLock.release();

					if (offsetLock != null)
						offsetLock.release();

					throw new IOException("can not lock one day queue");
				}

				loadOffsets();
			}
		} catch (IOException e) {
			log.error("Read or write file exception when initialize CachedQueue's file. Please check the disk. QueueID<"
					+ queueId + ">");
			log.error(e.getMessage(), e);
			disabled = true;
			try {
				closeFile(queueFile);
				closeFile(offsetFile);
			} catch (IOException x) {
				log.error(x.getMessage(), x);
			}
		}

		if (!disabled) {
			log.info("One day queue created: QueueID<" + queueId + ">. Creation time="
					+ creationTime.getTime());
		}
	}
	/**
	 * Offset file format is "readOffset:entryCount|creationTime|peeked|lastEntry". For example,
	 * "120:3|t|true|abc" restores offset 120, count 3, peeked true and last entry "abc". The last
	 * entry is everything after the third '|', so it may itself contain '|'. An empty file means a
	 * new queue that starts at the current time.
	 */
	private void loadOffsets() throws IOException {
		offsetFile.seek(0L);

		if (offsetFile.length() > 0) {

			byte[] buffer = new byte[(int) offsetFile.length()];
			offsetFile.read(buffer);
			String offsetFileStr = new String(buffer, "UTF-8");
			int pos0 = offsetFileStr.indexOf(':');
			int pos1 = offsetFileStr.indexOf('|', pos0 + 1);
			int pos2 = offsetFileStr.indexOf('|', pos1 + 1);
			int pos3 = offsetFileStr.indexOf('|', pos2 + 1);
			readOffset.set(Long.parseLong(offsetFileStr.substring(0, pos0)));
			entryCount.set(Integer.parseInt(offsetFileStr.substring(pos0 + 1,pos1)));
			peeked = Boolean.parseBoolean(offsetFileStr.substring(pos2 + 1, pos3));
			// saveOffsets writes the entry as ISO8859-1 characters encoded in UTF-8. Decoding as
			// UTF-8 and then encoding as ISO8859-1 gives back the original bytes.
			lastEntry = offsetFileStr.substring(pos3 + 1).getBytes("ISO8859-1");

			try {
				this.creationTime = SystemTime.getLocalCalendar(LocalMktTimeConverter.convert(offsetFileStr.substring(pos1 + 1, pos2)));
			} catch (FieldConvertError e) {
				throw new IOException(e.getMessage());
			}

		} else {
			this.creationTime = SystemTime.getLocalCalendar(SystemTime.getDate());
		}
	}

	@Override
	public final void setListener(MultiDayQueue listener)
	{
		this.listener = listener;
	}

	private void notifyListener()throws IOException 
	{
		if (listener != null) listener.saveTime();
	}
	
	@Override
	public final synchronized boolean enqueue(byte[] bytes) throws IOException {
		// One trailing flag byte is added: 1 when the bytes equal the previous enqueue, otherwise
		// 0. For example, enqueuing "AB" twice stores the second record with length 3 and a last
		// byte of 1. The stored length includes the flag byte.
		byte[] mBuf = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, mBuf, 0, bytes.length);

		if (Arrays.equals(lastEntry, bytes)) 
		{
			mBuf[mBuf.length - 1] = 1;
		} else 
		{
			mBuf[mBuf.length - 1] = 0;
		}

		try {

			queueFile.seek(queueFile.length());
			queueFile.writeInt(mBuf.length);
			queueFile.write(mBuf);
			entryCount.incrementAndGet();
			// The copy keeps later changes to the caller's array from affecting duplicate
			// detection.
			lastEntry = bytes.clone();
			saveOffsets();
			notifyListener();
			return true;
		} catch (IOException e) {
			log.error("Exception occured when put the message in queue:", e);
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	@Override
	public final synchronized byte[] peek() throws IOException {
		byte[] entry = null;

		// Returns null when the read offset has reached the end of the file, which means the queue
		// is empty. The head stays in place.
		if (readOffset.get() != queueFile.length()) {
			queueFile.seek(readOffset.get());
			int mLen = queueFile.readInt();
			byte[] mBuf = new byte[mLen];
			queueFile.read(mBuf);
			entry = mBuf;

			// On the second and later peeks of the same head, the flag byte of the returned buffer
			// is set to 1. The file itself is not changed.
			if (peeked) {
				mBuf[mLen - 1] = 1;
			}

			peeked = true;
			saveOffsets();
			notifyListener();

		}
		return entry;
	}

	@Override
	public final synchronized byte[] dequeue() throws IOException {
		byte[] entry = null;

		if (readOffset.get() != queueFile.length()) {
			queueFile.seek(readOffset.get());
			int mLen = queueFile.readInt();
			byte[] mBuf = new byte[mLen];
			queueFile.read(mBuf);
			entry = mBuf;
			peeked = false;
			// Moves past the length prefix and the record. For example, with mLen 3 the offset
			// grows by 7.
			readOffset.addAndGet(4 + mLen);
			entryCount.decrementAndGet();
			saveOffsets();
			notifyListener();
		}

		return entry;
	}

	private static void closeFile(RandomAccessFile file) throws IOException {
		if (file != null) 
		{
			file.close();
		}
	}

	@Override
	public final boolean close() throws IOException 
	{
		try {

			if (queueLock != null)
				queueLock.release();

			if (offsetLock != null)
				offsetLock.release();

			closeFile(queueFile);
			closeFile(offsetFile);
		} catch (IOException e) {
			log.error("Read or write file exception when close files. Please check the disk. QueueID<"+ queueId + ">");
			log.error(e.getMessage(), e);
			throw e;
		}

		log.info("One day queue is closed: SessionID=" + queueId 
				+ ". Creation time=" + creationTime.getTime());
		return true;
	}

	/**
	 * Truncates the file and writes the whole state string again. A write failure is rethrown as a
	 * new IOException that carries only the message.
	 */
	private void saveOffsets() throws IOException {
		try {
			offsetFile.setLength(0);
			offsetFile.seek(0);
			String lastEntryStr = "";
			if (lastEntry != null) {
				lastEntryStr = new String(lastEntry,"ISO8859-1");
			}

			String offsetsBufStr = "" 
					+ readOffset.get()
					+ ':' 
					+ entryCount.get()
					+'|'
					+ LocalMktTimeConverter.convert(creationTime.getTime(), true)
					+ '|' 
					+ peeked
					+ '|'
					+lastEntryStr ;

			byte[] offsetsBuf = offsetsBufStr.getBytes("UTF-8");
			offsetFile.write(offsetsBuf);
		} catch (IOException x) 
		{
			log.info("Can not write in offsetFile. Queue has been stopped.");
			throw new IOException(x.getMessage());
		}
	}

	@Override
	public final int getQueueLength() throws IOException 
	{
		return entryCount.get();
	}

	@Override
	public final boolean isDisabled() {
		return this.disabled;
	}

	@Override
	public final String getQueueId() {
		return this.queueId;
	}
}
