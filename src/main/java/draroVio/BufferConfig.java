package draroVio;

/**
 * ImixMaximumConnectionBufferSize: the bytes a connection may hold for one unfinished message.
 */
public final class BufferConfig {

	public static int maxConnectionBufferSize = 1024 * 1024;

	private BufferConfig() {
	}
}
