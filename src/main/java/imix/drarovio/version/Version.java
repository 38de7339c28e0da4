package imix.drarovio.version;

/**
 * The version of the session engine, stamped into each Logon as VersionNo.
 */
public final class Version {

	private static final String VERSION = "1.0.0";

	private Version() {
	}

	public static String getVERSION() {
		return VERSION;
	}
}
