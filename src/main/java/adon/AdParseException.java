/*
 * An IOException subtype, so callers that catch I/O failures also catch unusable answers.
 */
package adon;

import java.io.IOException;

/**
 * The server's answer could not be used.
 */
final class AdParseException extends IOException {
	private static final long serialVersionUID = 1L;

	AdParseException(String message) {
		super(message);
	}
}
