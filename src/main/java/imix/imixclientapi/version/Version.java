package imix.imixclientapi.version;

/**
 * The version of the client API, logged by ImixApplicationImpl at initialize.
 */
public final class Version {

	public static final String VERSION = "1.0.0";

	private Version() {
	}
}
