/*
 * Keeps a single monitor that talks to a remote monitor through MonitorHandler. start launches two
 * daemon threads: one calls handler.start every 30 s, and the other sends a type-4 message every
 * 300 s with a snapshot of the latest application message per session. handleApplMessage fills
 * that per-session map, and handleException sends a type-2 message straight away. Incoming type-1
 * messages are stored on disk, and incoming type-3 messages are answered with the raw bytes of the
 * config file.
 */
package imix.client.impl;

import draroVio.ClientLauncher;
import draroVio.MonitorClient;

import imix.Message;
import imix.SessionID;
import imix.client.core.IMonitor;
import imix.client.core.monitor.MonitorMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.mina.common.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImixMonitorImpl implements IMonitor {
	

	private static ImixMonitorImpl instance = null;
	
	
	private MonitorHandler handler = null;
	
	private Thread startThread = null;
	
	private Thread applThread = null;
	
	/**
	 * Read by both worker threads to end their loops; stop sets it before interrupting them.
	 */
	private boolean stopped = false;
	
	/**
	 * One entry per session ID string, where a later message replaces the earlier one; guarded by
	 * synchronizing on the map itself.
	 */
	private HashMap<String, String> applMessages = new HashMap<String, String>();
	
	private ImixMonitorImpl(String configFile) {
		this.handler = new MonitorHandler(configFile);
	}
	
	/**
	 * Later calls keep the first instance and its config file, but still call start again, which
	 * launches another pair of threads.
	 */
	public static synchronized void initialize(final String configFile) {
		if (instance == null) {
			instance = new ImixMonitorImpl(configFile);
		}
		instance.start();
	}
	
	public static synchronized ImixMonitorImpl getInstance() {
		return instance;
	}

	@Override
	public synchronized void start() {
		this.stopped = false;
		this.startThread = new Thread("MonitorStartThread") {
			public final void run() {
				while (!stopped && !this.isInterrupted()) {
					handler.start();
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						
					}
				}
			}
		};
		this.startThread.setDaemon(true);
		this.startThread.start();
		
		this.applThread = new Thread("MonitorApplThread") {
			public final void run() {
				while (!stopped && !this.isInterrupted()) {
					try {
						Thread.sleep(300000);
					} catch (InterruptedException e) {
						
					}
					// stop sets stopped before it interrupts the sleep: no message is sent after it.
					if (stopped) {
						break;
					}
					MonitorMessage message = new MonitorMessage();
					message.setType(4);
					synchronized (applMessages) {
						// The map is copied under the lock so that sending happens outside it.
						message.setMap(new HashMap<String, String>(applMessages));
					}
					send(message);
				}
			}
		};
		this.applThread.setDaemon(true);
		this.applThread.start();
		
	}

	@Override
	public synchronized void stop() {
		this.stopped = true;
		this.applThread.interrupt();
		this.startThread.interrupt();
		// The connection is closed only if a session exists and is still connected.
		MonitorClient client = this.handler;
		if (client.session != null && client.session.isConnected()) {
			client.session.close();
		}
	}

	@Override
	public void send(Object object) {
		this.handler.send(object);
	}

	@Override
	public void handleException(String threadName, Throwable exception) {
		MonitorMessage message = new MonitorMessage();
		message.setType(2);
		ArrayList<String> list = new ArrayList<String>();
		list.add(threadName);
		// getMessage may be null, in which case the list carries a null entry.
		list.add(exception.getMessage());
		message.setList(list);
		this.send(message);
	}

	@Override
	public void handleApplMessage(SessionID sessionID, Message message) {
		synchronized (applMessages) {
			this.applMessages.put(sessionID.toString(), message.toString());
		}
	}

	@Override
	public void handleStatistic(SessionID sessionID, Message message,
			boolean sentMessage) {
		
	}
	
	static final class MonitorHandler extends MonitorClient {
		
		private static final Logger logger = LoggerFactory.getLogger(ClientLauncher.class);

		private String filePath;
		
		private MonitorHandler(String filePath) {
			super(filePath);
			this.filePath = filePath;
		}
		
		@Override
		public final void messageReceived(IoSession session, Object msg) 
				throws Exception {
			if (msg instanceof MonitorMessage) {
				if (((MonitorMessage)msg).getType() == 1) {
					byte[] data = ((MonitorMessage)msg).getData();
					if (data != null) {
						BufferedReader br = new BufferedReader(new FileReader(
								new File(this.filePath)));

						String path = null;
						String line = null;
						try {
							while ((line = br.readLine()) != null) {
								// The loop does not stop at a match, so the last FileStorePath
								// line in the file wins.
								if (line.startsWith("FileStorePath=")) {
									path = line.substring("FileStorePath=".length());
								}
							}
						} finally {
							br.close();
						}
						try {
							if (path != null) {
								File file = new File(path);
								File parent = file.getParentFile();
								// For FileStorePath=store/data.dat, this targets store/temp/oo as
								// an absolute path. A path with no parent gives a null parent, and
								// the resulting error is caught and logged below.
								file = new File(parent.getAbsolutePath()+"/temp/oo");
								if (!file.exists()) {
									if (!file.getParentFile().exists()) {
										file.getParentFile().mkdirs();
										file.createNewFile();
									}
								}
								// The false argument truncates the file, so each type-1 message
								// replaces the previous content.
								OutputStream os = new FileOutputStream(parent.getAbsolutePath()+"/temp/oo",false);
								try {
									os.write(data);
								} finally {
									os.close();
								}
							} 
						} catch (Throwable e) {
							logger.error("Fail to store oo.",e);
						}
					}
				}
				
				if (((MonitorMessage)msg).getType() == 3) {
					MonitorMessage message = new MonitorMessage();
					message.setType(3);
					try {
						InputStream in = new FileInputStream(filePath);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Copies the config file in 1000-byte chunks until read returns -1.
						byte[] bytes = new byte[1000];
						int i;
						try {
							while((i=in.read(bytes))!=-1){
								out.write(bytes, 0, i);
							}
						} finally {
							in.close();
						}
						out.close();
						message.setData(out.toByteArray());
					} catch (Throwable e) {
						logger.error("Fail to get config.",e);
						// If reading fails, no reply is sent.
						return;
					}
					this.send(message);
				}
			}
		}
		
	}

	
}
