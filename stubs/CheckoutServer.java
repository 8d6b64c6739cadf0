/*
 * Stand-in for the checkout server (services-qa.calberel.com, services.calberel.com), which can't
 * be reached here. It serves HTTPS on the JDK's HttpsServer:
 *   POST /api/util/mweb5url/v3  find-URL: checks the signed request, issues a token
 *   POST /cart                  landing URL: stores the posted cart, answers its checkout URL
 *   GET  /checkout/<id>         the stored cart as JSON
 * Run from the project root: java -cp stubs/run/json.jar stubs/CheckoutServer.java stubs/checkout.conf
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutServer {

	static final String FIND_URL_PATH = "/api/util/mweb5url/v3";
	static final String LANDING_PATH = "/cart";
	static final String CHECKOUT_PATH = "/checkout/";

	final Properties settings;
	final Properties storage;
	/** Issued tokens and the time each was issued, in milliseconds. */
	final Map<String, Long> tokens = new ConcurrentHashMap<>();
	/** Posted carts by id. */
	final Map<String, JSONObject> carts = new ConcurrentHashMap<>();

	CheckoutServer(Properties settings, Properties storage) {
		this.settings = settings;
		this.storage = storage;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = load(args.length > 0 ? args[0] : "stubs/checkout.conf");
		CheckoutServer server = new CheckoutServer(settings, load(settings.getProperty("s3proxy.conf")));

		char[] password = settings.getProperty("keystore.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(settings.getProperty("keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(settings.getProperty("address"),
				Integer.parseInt(settings.getProperty("port"))), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", server::handle);
		https.start();
		System.out.println("checkout stand-in listening on " + https.getAddress());
	}

	static Properties load(String path) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		}
		return properties;
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(method) && FIND_URL_PATH.equals(path)) {
				findUrl(exchange, requestJson(exchange));
			} else if ("POST".equals(method) && LANDING_PATH.equals(path)) {
				postCart(exchange, requestJson(exchange));
			} else if ("GET".equals(method) && path.startsWith(CHECKOUT_PATH)
					&& carts.containsKey(path.substring(CHECKOUT_PATH.length()))) {
				send(exchange, 200, carts.get(path.substring(CHECKOUT_PATH.length())).toString(2));
			} else {
				send(exchange, 404, "{\"error\":\"not found\"}");
			}
		} catch (JSONException e) {
			send(exchange, 400, new JSONObject().put("error", e.getMessage()).toString());
		} finally {
			exchange.close();
		}
	}

	void findUrl(HttpExchange exchange, JSONObject request) throws IOException {
		String affId = request.optString("affId");
		String signed = affId + "+" + request.optString("act");
		if (request.optString("apiKey").isEmpty() || affId.isEmpty()
				|| !MessageDigest.isEqual(sign(signed).getBytes(StandardCharsets.UTF_8),
						request.optString("atkn").trim().getBytes(StandardCharsets.UTF_8))) {
			send(exchange, 401, "{\"error\":\"unauthorized\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, System.currentTimeMillis());
		String identity = storage.getProperty("s3proxy.identity");
		String credential = storage.getProperty("s3proxy.credential");
		JSONObject response = new JSONObject()
				.put("landingUrl", "https://" + host(exchange) + LANDING_PATH)
				.put("token", token)
				.put("template", settings.getProperty("template"))
				.put("uploadLimit", Integer.parseInt(settings.getProperty("upload.limit")))
				.put("err", "")
				.put("bucketName", settings.getProperty("bucket"))
				.put("getAccessKey", identity).put("getSecretKey", credential)
				.put("putAccessKey", identity).put("putSecretKey", credential);
		send(exchange, 200, response.toString());
	}

	void postCart(HttpExchange exchange, JSONObject cart) throws IOException {
		Long issued = tokens.get(cart.optString("token"));
		long lifetime = Long.parseLong(settings.getProperty("token.lifetime.seconds")) * 1000;
		if (issued == null || System.currentTimeMillis() - issued > lifetime) {
			send(exchange, 200, failure("1007", "Session expired or unknown token."));
			return;
		}
		JSONArray images = cart.optJSONArray("images");
		if (images == null || images.length() == 0) {
			send(exchange, 200, failure("1008", "The cart holds no images."));
			return;
		}
		String id = UUID.randomUUID().toString();
		carts.put(id, cart);
		exchange.getResponseHeaders().add("Set-Cookie", "CHECKOUTSESSION=" + id + "; Path=/; Secure");
		send(exchange, 200, new JSONObject().put("status", "SUCCESS")
				.put("entity", "https://" + host(exchange) + CHECKOUT_PATH + id).toString());
	}

	static String failure(String code, String message) {
		return new JSONObject().put("status", "FAILURE").put("errorCode", code)
				.put("errorMessage", message).toString();
	}

	/** Base64 of HMAC-SHA1 under the shared key, as the SDK signs its find-URL requests. */
	String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(settings.getProperty("hmac.key").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String host(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return host != null ? host : exchange.getLocalAddress().getHostString();
	}

	static JSONObject requestJson(HttpExchange exchange) throws IOException {
		return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
