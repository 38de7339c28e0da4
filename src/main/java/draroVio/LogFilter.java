package draroVio;

/**
 * Leaves heartbeats out of the session logs.
 */
final class LogFilter {

	private LogFilter() {
	}

	static boolean isFiltered(String text) {
		return text.contains("\00135=0\001");
	}
}
