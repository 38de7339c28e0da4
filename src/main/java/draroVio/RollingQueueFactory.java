/*
 * Creates one MultiDayQueue per queue id and keeps them in a static map. A background timer rolls
 * every queue in that map to a new day about once a day. getQueue and removeQueue take the write
 * lock, and the rolling task takes the read lock, so the map does not change while queues are
 * being rolled.
 */
package draroVio;

import imix.ConfigError;
import imix.SystemTime;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To unify the multiple-day queue management
 * 
 */
public class RollingQueueFactory {

	/**
	 * The queue map and its lock are static, so every factory shares them; each constructor
	 * starts a timer in place of the one before, and that timer rolls all queues in the map.
	 */
	private String queueFilePath;
	/**
	 * The no-argument constructor changes this default to 200000. The settings constructor keeps
	 * 500000 unless MaxQueueCacheCapacity is given.
	 */
	private int maxQueueCacheCapacity = 500000;
	private final Logger log = LoggerFactory.getLogger(RollingQueueFactory.class);
	private int rollingDays = 5;
	private static ConcurrentHashMap<String, MultiDayQueue> queues = new ConcurrentHashMap<String, MultiDayQueue>();

	private static final ReentrantReadWriteLock queueLock = new ReentrantReadWriteLock();
	private static Timer rollingTimer = null;

	/**
	 * Uses "data/queue" resolved against the working directory and rolls 5 days.
	 */
	public RollingQueueFactory() {
		this.queueFilePath = "data/queue";
		this.queueFilePath = new File(this.queueFilePath).getAbsolutePath();
		this.maxQueueCacheCapacity = 200000;
		this.rollingDays = 5;
		scheduleRolling(queueFilePath, maxQueueCacheCapacity, rollingDays);
	}

	/**
	 * QueueFilePath is required and is made absolute; if the key is present with a null value, "."
	 * is used. Non-numeric MaxQueueCacheCapacity or RollingDays values make Integer.parseInt throw
	 * NumberFormatException.
	 */
	public RollingQueueFactory(SessionSettings settings) throws ConfigError {

		if (settings.getDefaultProperties().containsKey("QueueFilePath")) {
			this.queueFilePath = (String) settings.getDefaultProperties().get("QueueFilePath");

			if (this.queueFilePath == null)
				this.queueFilePath = ".";
			this.queueFilePath = new File(queueFilePath).getAbsolutePath();
		} else
			throw new ConfigError("File path must be defined.");

		if (settings.getDefaultProperties().containsKey("MaxQueueCacheCapacity"))
			maxQueueCacheCapacity = Integer.parseInt((String) settings.getDefaultProperties().get("MaxQueueCacheCapacity"));

		if (settings.getDefaultProperties().containsKey("RollingDays"))
			rollingDays = Integer.parseInt((String) settings.getDefaultProperties().get("RollingDays"));

		scheduleRolling(queueFilePath, maxQueueCacheCapacity, rollingDays);
	}

	/**
	 * Under the write lock, checking for the id and creating the queue happen as one step, so two
	 * callers cannot build two queues for one id. An IOException from building the queue is
	 * rethrown as a RuntimeException.
	 */
	public final MultiDayQueue getQueue(String queueID) {

		try {
			this.queueLock.writeLock().lock();

			if (queues.containsKey(queueID)) {
				log.debug("MutipleDayQueueFactory contains this queueID<" + queueID + ">.");
				return queues.get(queueID);
			} else {
				Date now = new Date();

				MultiDayQueue m_queue = new MultiDayQueue(this.queueFilePath, queueID, maxQueueCacheCapacity, rollingDays, now);

				queues.putIfAbsent(queueID, m_queue);

				return m_queue;
			}
		} catch (IOException e) {
			log.error(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			this.queueLock.writeLock().unlock();
		}

	}

	public static void removeQueue(String queueID) {
		try {
			queueLock.writeLock().lock();
			queues.remove(queueID);
		} finally {
			queueLock.writeLock().unlock();
		}

	}

	/**
	 * Runs the task on a daemon thread named "FileRolling", starting at once and repeating every 5
	 * seconds. Each run only checks whether a day has passed.
	 */
	private void scheduleRolling(final String rootPath, final int cacheCapacity, final int rollingDays) {
		if (rollingTimer != null)
			rollingTimer.cancel();
		rollingTimer = new Timer("FileRolling", true);
		long delay = 0 * 60 * 1000L;
		long period = 5 * 1000L;
		rollingTimer.schedule(new FileRollingTask(rootPath, cacheCapacity, rollingDays), delay, period);
	}

	final class FileRollingTask extends TimerTask {

		private final String rootPath;
		private final int cacheCapacity;
		private final int rollingDays;
		private Calendar lastRollTime;

		public FileRollingTask(final String rootPath, final int cacheCapacity, final int rollingDays) {
			this.rootPath = rootPath;
			this.cacheCapacity = cacheCapacity;
			this.rollingDays = rollingDays;
			// The first reference point is 1:00:00 today. For example, a factory created at 10:00
			// rolls for the first time at the first 5-second tick at or after 1:00 the next day.
			this.lastRollTime = SystemTime.getLocalCalendar();
			this.lastRollTime.set(Calendar.HOUR_OF_DAY, 1); // 1 AM
			this.lastRollTime.set(Calendar.MINUTE, 0); 
			this.lastRollTime.set(Calendar.SECOND, 0);
		}

		@Override
		public final void run() {
			Calendar cal = SystemTime.getLocalCalendar();
			// Skips the run unless at least 24 hours have passed since the last roll.
			if(cal.getTimeInMillis() - lastRollTime.getTimeInMillis() < 1000L*60*60*24) return;
			try {
				log.info("FileRollingTask Thread is started to rolling file. Time:" + cal.getTime().toString());
				queueLock.readLock().lock();
				for (final MultiDayQueue q : RollingQueueFactory.queues.values())
					q.rollDay(this.rootPath, this.cacheCapacity, this.rollingDays);
				log.info("FileRollingTask Thread rolls file successfully.");
			} finally {
				queueLock.readLock().unlock();
			}
			// The actual roll time becomes the new reference, so it can move a few seconds later
			// each day.
			lastRollTime = cal;
		}
	}

}
