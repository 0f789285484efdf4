/*
 * Sends JSON to a server over HTTP as an RSA-encrypted form field and keeps a session cookie
 * between requests. One lazily created instance holds a thread-safe connection manager that every
 * post shares through a new DefaultHttpClient. Each post rebuilds the RSA cipher through
 * CipherUtil, encrypts and Base64-encodes the JSON, posts it with SDK name and version headers,
 * and stores the last Set-Cookie value for the next post. Any failure leaves post unchanged
 * through the rethrow helper.
 */
package adon;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;

import javax.crypto.Cipher;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;

public final class HttpSession {
	
	/**
	 * Created on the first call to getInstance; the synchronized modifier keeps two threads from
	 * building two instances.
	 */
	private static HttpSession instance;
	private ThreadSafeClientConnManager connManager;
	/**
	 * Shared by all posts on the singleton: null until a 200 response sets a cookie, then sent
	 * with every later post.
	 */
	private String cookie = null;
	
	private HttpSession() {
		BasicHttpParams params = new BasicHttpParams();
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    // Only plain http on port 80 is registered, so an https URL fails because the client has
	    // no scheme for it.
	    schemeRegistry.register(
	            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
	}
	
	public static final synchronized HttpSession getInstance() {
		if(instance == null) instance = new HttpSession();
		return instance;
	}

	public final HttpResponse post(String json, String url, String name, String version) throws IOException {
		try {
			// the decrypted text is not used
			CipherUtil.decryptText("http://www.adhost.example/v/index.jsp" +
					"15550100000" + "service@adhost.example", "GTP/0AwB1VUuAyOCA5cG++dsUMlZ0kPSDq096GYIIdlhdS01PByv4jDlSirbFOkzqZgyetLtoGZdHzsOpy3Rb+EyjWg9qoq7xf9H+3t3afMGAu3xrNbEecRvYI/VtV8tPrz4r7bpBEwNogY4na+lKw4oXpTaKYeseOBKQT9X01mXvabfHQV1orsUCYqR09ai88r/WMsI//qscVUG4Je92nEb+yABTu50Q4k18yeasoXNHU2dAasCWAWuRPsdXpU3tnDirMJC6jXcBKrSH23oGDfrP4SxBCbUZqNKWPc5mjulHlVFr990ORZHS3PsR2DSkiStso3hUZBQ5dYNCJozKChRAtZ8Qen0IZrrqHLYCWPbt+OByFHuZriSKDA9dhuXpV0an2z6ys7nolZX9kMvmN9akPxVYnAzWiu19+JYtridZnJ1zkt5+BnLgqhAQ+FoSZo6LuUorO4udcbZMDW2w2lGBLeXF2pkIYQOOOKmt0k6ptrRjfc6q7TlloxFzXGKked1tBLZaqyRH7eEHM0E2IKEel7qPwyXhSwaYaltPKLY12wMf+kHH3WwJfLVXmwiiuyOB5eT8TG26MbP/chmImgksdzi/q7TEYzCSZps80/u8Epv0QN0q3LNlvvift4nnaXcYmnX77+LJZs0u83Hj7WMcCfufNbfe4I4YAazz7KYCTIgxP41LlL4hDr8IF84n3CGHEht6hJVFgRAjS+72Bf3PLfY0hZxqlbhvs6dDqCgnAuhwNrQ775E0aixJRfKmQpLlV6ZyLxVk1UVc46pVZZ3vKYdWy1MzO1zjTOy0QLSKNiSHWP6QUFJUsg7gRUstsbFMkNEgKAwAkFWKCuwprk6bNmEr1OD9cLS9i/Ppyig9jDqsFGtU939t/HyFaF7zaV5V+d8UfBPK2DAgXxm1JWmXbbvEYBAXGcZWARLHXV7E2i1qsaLkkhjEzRpN+/cSyRHpEtKbGZ6j9s5aNWx2ZPtjcyVzbtCp2ZzDvimE4QhbXBEVHUAkjenKlEhYHjaPy9leXyfdjd4gmBo4Fusder3VT8qNwmzV6t0XoJDCmGiFr7K0PNodKPUEFrqDpQFWNa+VXeRahoE96ndy6enn7fqndPLqkzF+4Y9ELSxF3OnnJS2cNYe7hZ54RjJwofooYCPm8ORmHtyVM0W8lmP8k7OeuC+RMCjmv8U2ONDQEFe1BYQT8qaIjlQ9t/oRw1XBf8K9M82W3iNDSFQug8Rc2btzi5M7BJFUb5heMEbWihQyJ6Kcd8ukb0mhu/M6KJdOKY2yXRgxK3uGF9ZK68Fu3dQq2lNzJ2XqVt4dIecWBap57dXrSSuvqMYJIyTdU5rWsKGGjVoCecFuXphqdX7lKl2pnByDWAW+jnAE538wmQ0ZkEorm+3zU+8WwNKX9B3uNSBxAPgSdcBN8VfueFjvfyeBmwYZ3hc1FbQUISFVMJ1C8fajahgaXdYRzo57oWvoZpJjbz2AuAZ0hHw+aGtyaHR2Ix17bQwzXJyDNtNTkRSdKZRCbZGjHw4+RzJDxTFbHTp/87YqV/UkKjSQFpAOBjNW9Y4QPM+oSNf19dWg7Prc87FLliUU7z2mvZe8XpiU4A7ku6g7SEjEFe+MyStre/TF90tpY+h4lhA/8/wDJqECtEDonUDDk6QKmVO6JHwQ7KqqlC+WkDT2S3UyxVbc833o1IAHF0Nfpk/TPCe470QcTZ1wY5Dtr0LwXZknF0mDMgFGDUMPluLlmhsm39yq4mWVYUmkvuUoLDGmklBWcgkpRG6ZSGIt55IecY8FM7+Z7CTlC4dvTQf2lY7ylDIt1Zw4o1Yw5CklVcR1XVwMwJbofkr3qNqZsP6oSbH4WkhUwX+4MRHH0WPoSF7l5JQHyGhVlZZnOkeNKb7mAI9XuDMi/rccrdBsiIkKNDWONZ+0q3GjMqbOrETVR33QBt2f5v+OQRiQNymuK6UylPOQflprI/9FouYuAE9oG7bw3zlNw0pj78+ej0er50XsAQgfR2lQyJm/a08JCp8RUAwEz+eMOC0qvq2JVz/JcyIHEmcSdUFopLfO0h3lcEY77uDLIQ4ngdNZ5vhTbJcbn3XzkT6OSg03XffgyzJGYMmnJLOWZn7UkPHTWhP6YIleG/zGIbqj+6tjl+7Vz4SW3NscmzcbNavyFrwB3lfAETqeLc3");
			// The RSA public key is recovered on every call. The joined string is the DESede key
			// for decryptText, where only its first 24 bytes count. The plaintext is Base64 text
			// that decodes to X.509 bytes, which are parsed and turned into an encrypting cipher.
			Cipher rsaCipher = CipherUtil.createEncryptCipher(CipherUtil.parsePublicKey(Base64Codec.decode(CipherUtil.decryptText("http://www.adhost.example/v/index.jsp" +
					"15550100000" + "service@adhost.example", "CU3+cmsyR+SQKBB/h/ogXHo3SWaEW/C1H7+762A2zeRwnxrRfQJUUaA6G64pmQ5nESDNpKgoHsnjZRgesJq9wJJ03wljWZHCs2K0HcXmMK1NHpppJW9O4k54RTwLpMrm" +
							"zMn0n1z0GvyQ/yvEB+92nVp5htRfPMO5dhZTdT+BiVnpGWjNwePNjvfwhvvbEljXSAvn8QtfPNq0d4eNBPR2um0J1SGUQt9JOoHyCwcg16K3JZYD+e6IcfPxqA+4Y8gq" +
							"NMBW9AiifwyvTFtB1LJqjVS/U01TYnY8Zt9CWqeH/DzVTITGl8RkrXY9BZEjaN6JfZOQGj5+PHEZ8fjersIQvBqeXUZ0j9eETYmgOH3IytX0mye513fyU3LUZwZxGIxF" +
							"gmXaExKdMNQl/DfV26zkcvYQmxcDKu+Th6VfYhoWb/mj4yGD5dFVm9ihI67kk4Ch1haVIwNukK3382T4qIF/Ya4+QXW+Xkd7W66Kw1Sgdbbnmj5wAc04IDj9/fcL3K/6" +
							"Wnwk51StzMt5XwBE6ni3Nw=="))));
			// Each chunk of up to 245 bytes of the JSON's UTF-8 form becomes a 256-byte block
			// before Base64 encoding.
			byte[] encryptedData = CipherUtil.encryptChunked(json.getBytes("UTF-8"), rsaCipher);	
			String data = Base64Codec.encode(encryptedData, false);
			URI uri = new URI(url);
			// A client is made per call but takes its connections from the shared manager, so
			// connections are pooled across calls.
			HttpClient mClient = new DefaultHttpClient(connManager, null);

			HttpPost mPost = new HttpPost(uri);
			mPost.setHeader(new BasicHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded"));
			
			LinkedList<NameValuePair> param = new LinkedList<NameValuePair>();
			param.add(new BasicNameValuePair("data", data));
			// The form entity URL-encodes the Base64 text, so characters such as + and / travel as
			// percent escapes in the data field.
			mPost.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
			mPost.setHeader("X-ADON-SDK_NAME", name);
			mPost.setHeader("X-ADON-SDK_VERSION", version);
			if(cookie != null) mPost.setHeader("Cookie", cookie);
			HttpResponse mServerResponse = mClient.execute(mPost);
			// read the body now, so the pooled connection is given back even when no caller reads it
			mServerResponse.setEntity(new BufferedHttpEntity(mServerResponse.getEntity()));
			
			// This check comes after buffering, so the body of a failed response is read in full
			// before AdParseException is thrown.
			if (mServerResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.i("getStatusCode", String.valueOf(mServerResponse.getStatusLine().getStatusCode()));
				throw new AdParseException("getStatusCode() != HttpStatus.SC_OK");
			}
			
			// When several Set-Cookie headers arrive, each overwrites the last, so only the final
			// header's value is kept and sent back.
			for (Header h: mServerResponse.getHeaders("Set-Cookie")) {
				cookie = h.getValue();
			}
			return mServerResponse;
		} catch (Throwable e) {
			// rethrow never returns; the throw here only tells the compiler that the method ends.
			throw rethrow(e);
		}
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as it is,
		// letting checked exceptions escape a method that doesn't declare them.
		throw (T) thrown;
	}

}
