/*
 * Null, empty and whitespace-only text all count as blank.
 */
package adon;

public final class UrlUtils {

	public static boolean isBlank(String url) {
		return url == null || url.trim().length() == 0;
	}
}
