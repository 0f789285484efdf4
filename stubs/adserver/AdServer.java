/*
 * Stand-in for the ad network's server, for tests and tries on this machine; not the real server.
 * JDK only. Start it alone with: java stubs/adserver/AdServer.java PORT KEY...
 * (KEY... are the licence keys it knows). Tests start it in-process.
 *
 * Every POST carries the form field "data": the request's JSON, encrypted by the SDK in blocks
 * with this server's RSA-2048 public key (the value wrapped in HttpSession) and base64-encoded.
 * The matching private key is kept below. The server decrypts and logs each request and answers
 * in X-ADON-* headers as the SDK reads them.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public final class AdServer {
	private static final String PRIVATE_KEY = "MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQCxAq9p1WTEddUWCRVFgDbd24cPgPtmWv+wbvmIsh6mD/DF"
			+ "v3CmPsTCNi8P6+WAkKKaX86QbsM8N3GB3AnzIuP6n6Zk+AthHNK4ZO/auEi5flP/A8oMvWqTNJ3rcwLQTyyiLrzWD2VyM4Oh"
			+ "vVDvFYLE8vVdtH4LsvQuxxQhNTkYj00zrugn08IJt2IyyhivCnZxKkSFuOqGQcAoNT2AJJ9eVBG8HMqG8kmv7RukpJv2GgGS"
			+ "pJofPj/2yaQrxYfBHwJdZDcSEASFKMhGztxzckZiuDl1EZVaCLdexT9LBNJXeQKR9Dif6MYaNoDA36+NHLvpF8XV5lZfuupf"
			+ "RbFiP3wXAgMBAAECggEAQpcGg3N2RZwobfI70NoTifHQhOoaaV6ZavfMovqTIhjEFLhYugnJ/l/g44X0YCHJMfcR3+7zPn+D"
			+ "EX3ENnXtOvb9Y2WW7lEoCptaSjdikHmwQrLbu2A0rC0yrYUmTVRDr72SZ5sCKGytu9ZbEJ5QhCP8X2SLuH35c3GMJpP9pzl8"
			+ "OtqcUAGZyrA4bIv01VsfcxBU/alpQCH9u2N1l8MSNslfeBJklOMixZ4SWqhW/KBYRuNfOME+hpVbPMnY8sDlCLw5lsNvZS0K"
			+ "GXq2kWGDHYjhKpHavv4yQqjVMgg22NuKxz1RQytZw08eTQbAD//R7o2vb/61AZ5+76DLg21eJQKBgQDxeAvC3hhCUyRkOKTO"
			+ "jsg9dhW7OdH3XD7XBtd/CAnieG9iXSFcrnAiH+dyTiSp0SDLlSsd6MNJha9RZOdqIFrzxR3D9hkrmzVGUJ7QvUFOtWeyuO4S"
			+ "72G/Zd965pSRsR2CvZ+6Ats9DnKeNqzf5BiYxcNQaYqm87Vr5XH8u+84ywKBgQC7qZ+iYcwNYfV7zoqY8FA2D6L6AmtMgiuC"
			+ "9Tv8yeNs27jFQ+SdbNrv340MCoLmAvweiV1dlIYnNa85fycykgnaFtzp4DZPQ4vAvCQCwpfyJbYXJi9n2MkQv7BMgCsmz0un"
			+ "F3lV0R1UT8s9kLauQlRrAjs2F6njeJc1145yPVu8ZQKBgQCWNGWkh0Ex6MQnb7DdKKZYzR7BgzsgEwqn+YKNa7OyY9Ztqp75"
			+ "Jy1rnMr9KKzX0dYDrbvPdB4emwEusYTeWFgbcU+NuYV4waiHH9la4Y9BZcimvTCjKLN2OumkatCaPEGuNUSpkeNM/LLBxiMN"
			+ "drbyOXrAh5aPOeRtxKF+ZG1vtwKBgQCJv+bnoPXRVPiG2oMt5ChcpnmxHpl4XYxm4nAYDHGd9GLamg1z6PWEYgn8rrKK9+Hs"
			+ "4FPiXyViHqvyfn1dR4lnxqR+IBB9ek1ZOkEMrZ4vJrNUprjhd2WPn8VfQi1qnXsgucBc19S5kKDVHiaaHyIsMkUYXaJc0KXd"
			+ "5c4v2Q4/aQKBgQDJTl1Pv4NZvWW6zmGVRj/oZdhXBrP/yfFRGaXpNkhzASt+zOIHxc3bQDuTsoEfpGnqKisMWHsYaRXkGoka"
			+ "8VvbTfDrZrUTpr82vS3cUmmX/N0gMnHS/nbjEsvB4laqdGp1AHuVoSE9TN5DDQnQwxcsgcRBtAqELWfKzBiUMzc+Xw==";
	private static final Pattern LICENSE_KEY = Pattern.compile("\"licensekey\":\"([^\"]*)\"");

	private final HttpServer server;
	private final Set<String> knownKeys;
	private final PrivateKey privateKey;
	private final AtomicInteger sessions = new AtomicInteger();
	// @var received "path json" of each request, in the order they came
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	// @var refreshTime, latitude, longitude what each ad gets
	public volatile int refreshTime = 30;
	public volatile double latitude = 25.0340;
	public volatile double longitude = 121.5645;

	public AdServer(int port, String... keys) throws Exception {
		knownKeys = new HashSet<>(Arrays.asList(keys));
		privateKey = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		log("listening on 127.0.0.1:" + port + ", known keys " + knownKeys);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new AdServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (!"POST".equals(exchange.getRequestMethod()) || !(name.equals("webviewAdReq")
				|| name.equals("webviewAdClick") || name.equals("webviewSdkError"))) {
			send(exchange, 404, "");
			return;
		}
		String json;
		try {
			json = decrypt(formField(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8), "data"));
		} catch (Exception e) {
			log(path + ": unreadable request: " + e);
			send(exchange, 400, "");
			return;
		}
		log(path + " <- " + json);
		received.add(path + " " + json);
		if (exchange.getRequestHeaders().getFirst("Cookie") == null) {
			exchange.getResponseHeaders().add("Set-Cookie", "ADSESSION=" + sessions.incrementAndGet());
		}
		Matcher keys = LICENSE_KEY.matcher(json);
		// known when the request names a key and every key it names is known
		boolean known = keys.find();
		for (boolean more = known; more; more = keys.find()) {
			known &= knownKeys.contains(keys.group(1));
		}
		String body = "";
		if (name.equals("webviewSdkError")) {
			status(exchange, 0);
		} else if (!known) {
			status(exchange, -8);
		} else if (name.equals("webviewAdClick")) {
			status(exchange, 0);
		} else {
			String adId = UUID.randomUUID().toString();
			status(exchange, 0);
			exchange.getResponseHeaders().add("X-ADON-AD_ID", adId);
			exchange.getResponseHeaders().add("X-ADON-AD_WIDTH", "320");
			exchange.getResponseHeaders().add("X-ADON-AD_HEIGHT", "50");
			exchange.getResponseHeaders().add("X-ADON-REFRESH_TIME", String.valueOf(refreshTime));
			exchange.getResponseHeaders().add("X-ADON-LAT", String.valueOf(latitude));
			exchange.getResponseHeaders().add("X-ADON-LON", String.valueOf(longitude));
			body = "<html><body><a href=\"http://shop.example/offer?ad=" + adId + "\">Ad " + adId
					+ "</a><div id=\"distance\"></div></body></html>";
		}
		log(path + " -> X-ADON-STATUS " + exchange.getResponseHeaders().getFirst("X-ADON-STATUS")
				+ (body.isEmpty() ? "" : ", " + body));
		send(exchange, 200, body);
	}

	private static String formField(String form, String field) {
		for (String pair : form.split("&")) {
			if (pair.startsWith(field + "=")) {
				return URLDecoder.decode(pair.substring(field.length() + 1), StandardCharsets.UTF_8);
			}
		}
		throw new IllegalArgumentException("no field " + field);
	}

	// RSA blocks of 256 bytes with PKCS#1 padding, one for each 245 bytes of the text
	private String decrypt(String data) throws Exception {
		byte[] encrypted = Base64.getMimeDecoder().decode(data);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < encrypted.length; i += 256) {
			out.write(cipher.doFinal(encrypted, i, Math.min(256, encrypted.length - i)));
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void status(HttpExchange exchange, int status) {
		exchange.getResponseHeaders().add("X-ADON-STATUS", String.valueOf(status));
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void log(String message) {
		System.out.println("[stand-in ad server] " + message);
	}
}
