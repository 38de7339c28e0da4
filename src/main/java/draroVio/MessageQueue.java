package draroVio;

import java.io.IOException;

public interface MessageQueue {

	/**
	 * append a message to the end of a queue
	 */
	boolean enqueue(byte[] message) throws IOException;

	/**
	 * Look at a queue
	 */
	byte[] peek() throws IOException;

	/**
	 * get the first message of a queue
	 */
	byte[] dequeue() throws IOException;

	/**
	 * close a queue
	 * @throws IOException 
	 */
	boolean close() throws IOException;
	
	/**
	 * get length of a queue
	 */
	int getQueueLength() throws IOException;
	
	/**
	 * is a queue disabled
	 */
	boolean isDisabled();
	
	/**
	 * get queue ID
	 */
	String getQueueId(); 
	
	/**
	 * OneDayQueue calls the listener's saveTime() after each enqueue, and after each peek or
	 * dequeue that finds an entry.
	 */
	void setListener(MultiDayQueue listener);
}
