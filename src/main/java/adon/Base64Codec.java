/*
 * Thin wrapper over java.util.Base64, offering one decoder and an encoder with or without line
 * breaks.
 */
package adon;

import java.util.Base64;

/**
 * Plain base64, as the wrapped strings and the server use it.
 */
final class Base64Codec {

	static byte[] decode(String data) {
		// The MIME decoder skips line breaks and other non-alphabet characters, so text from
		// either encode mode decodes.
		return Base64.getMimeDecoder().decode(data);
	}

	/**
	 * @param lineBreaks whether to break the text into lines of 76 characters
	 */
	static String encode(byte[] data, boolean lineBreaks) {
		return lineBreaks ? Base64.getMimeEncoder().encodeToString(data)
				: Base64.getEncoder().encodeToString(data);
	}
}
