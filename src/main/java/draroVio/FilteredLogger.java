/*
 * Passes message and event text on to the subclass writers, skipping text that LogFilter flags
 * unless filterEnabled is true, in which case every text is written.
 */
package draroVio;

/**
 * Basic abstract Logger class.
 * 
 */
abstract class FilteredLogger implements Log {
	boolean filterEnabled;
	
	@Override
	public final void logMessage(String text) {
		if (filterEnabled || !LogFilter.isFiltered(text)) {
			writeMessage(text);
		}
	}
	
	protected abstract void writeMessage(String text);

	@Override
	public final void logEvent(String text) {
		if (filterEnabled || !LogFilter.isFiltered(text)) {
			writeEvent(text);
		}
	}
	
	protected abstract void writeEvent(String text);
}
