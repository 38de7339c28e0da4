package draroVio;

/**
 * A session's message log: QuickFIX/J's log calls, and the texts they write.
 */
public interface Log extends quickfix.Log {

	void logMessage(String text);

	void logEvent(String text);
}
