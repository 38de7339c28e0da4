package draroVio;

/**
 * ImixReceiveQueueSize: how many received messages a connection holds before they are processed.
 */
public final class QueueConfig {

	public static int receiveQueueSize = 10000;

	private QueueConfig() {
	}
}
