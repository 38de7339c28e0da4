/*
 * Holds UTF-8 as both the default and the current charset name, and checks a requested charset
 * name against the charsets the running JVM supports.
 */
package draroVio;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public final class CharsetUtil {

	private static String charset = "UTF-8";

	public static String getDefaultCharset() {
		return "UTF-8";
	}

	public static String getCharset() {
		return charset;
	}

	public static String validate( String c ) throws UnsupportedEncodingException {
		// Charset.isSupported throws IllegalCharsetNameException for a malformed name instead of
		// returning false, so that case escapes unchecked.
		if ( !( Charset.isSupported( c ) ) ) {
			throw new UnsupportedEncodingException();
		}
		return c;
	}

}
