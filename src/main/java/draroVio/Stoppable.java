package draroVio;

/**
 * Indicates that a class can be shutdown gracefully.  Useful for cleaning up threads, etc.
 * 
 */
public interface Stoppable {

	/**
	 * Stops this object gracefully.
	 */
	public void stop();

}
