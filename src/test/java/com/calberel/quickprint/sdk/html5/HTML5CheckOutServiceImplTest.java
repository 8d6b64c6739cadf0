/*
 * Tests HTML5CheckOutServiceImpl.findUrl end to end over HTTP. Setup starts a loopback server,
 * sets the API key and affiliate id in Constants, and points the shared service instance at the
 * server. Each test fills mResponse before calling findUrl, and the handler stores the posted JSON
 * in mRequest so the test can check the signed request fields. Teardown destroys the HttpPoster
 * singleton and stops the server before the next test starts its own.
 */
package com.calberel.quickprint.sdk.html5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calberel.quickprint.QuickPrintTestRunner;
import com.calberel.quickprint.sdk.connection.HttpPoster;
import com.calberel.quickprint.sdk.util.Constants;
import com.calberel.quickprint.sdk.util.GlobalCache;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Drives findUrl against a local HTTP server that answers with the response each case sets.
 */
@RunWith(QuickPrintTestRunner.class)
public class HTML5CheckOutServiceImplTest {

	private HttpServer mServer;
	/**
	 * These fields are volatile because the server's handler thread reads mResponse and writes
	 * mRequest, while the test thread does the opposite.
	 */
	private volatile String mResponse;
	private volatile JSONObject mRequest;
	private HTML5CheckOutService mService;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, and the URL set below reads it back through
		// getAddress.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/find", exchange -> {
			try {
				mRequest = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				// A body that is not JSON leaves mRequest null, so field checks on it then fail
				// with a NullPointerException.
				mRequest = null;
			}
			byte[] body = mResponse.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		Constants.sApiKey = "key-1";
		Constants.sAffiliateId = "aff-1";
		mService = HTML5CheckOutServiceImpl.getInstance();
		mService.setAuthUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/find");
	}

	@After
	public void stopServer() {
		HttpPoster.getInstance().destroy();
		mServer.stop(0);
	}

	private static JSONObject fullResponse() throws Exception {
		return new JSONObject().put("landingUrl", "http://127.0.0.1/land").put("token", "t1")
				.put("template", "tpl").put("uploadLimit", "7").put("err", "")
				.put("bucketName", "b").put("getAccessKey", "ga").put("putAccessKey", "pa")
				.put("getSecretKey", "gs").put("putSecretKey", "ps");
	}

	@Test
	public void signedRequestGivesTheCartAndCachesTheStorageKeys() throws Throwable {
		mResponse = fullResponse().toString();

		LocalCartImpl cart = mService.findUrl();

		assertEquals("http://127.0.0.1/land", cart.mLandingUrl);
		assertEquals("t1", cart.mToken);
		assertEquals("tpl", cart.mTemplate);
		assertEquals(7, cart.getMaxCartSize());
		assertEquals("", cart.mErrorCode);
		GlobalCache cache = GlobalCache.getInstance();
		assertEquals("b", cache.getBucketName());
		assertEquals("ga", cache.getGetAccessKey());
		assertEquals("ps", cache.getPutSecretKey());
		assertEquals("key-1", mRequest.getString("apiKey"));
		assertEquals("aff-1", mRequest.getString("affId"));
		assertEquals("mweb5UrlV3", mRequest.getString("act"));
		// atkn must equal calculateHMAC over affId, "+" and act, here "aff-1+mweb5UrlV3", under
		// the key passed here, after trimming.
		assertEquals(HTML5CheckOutServiceImpl.EncryptionManager.calculateHMAC("aff-1+mweb5UrlV3", "YOUR_HMAC_KEY").trim(),
				mRequest.getString("atkn"));
	}

	@Test
	public void eachMissingFieldGivesItsOwnCode() throws Throwable {
		String[] fields = { "landingUrl", "token", "template", "uploadLimit", "bucketName" };
		// codes[i] is the error code expected when only fields[i] is removed; for example,
		// dropping token must give 400.
		int[] codes = { 403, 400, 401, 404, 906 };
		for (int i = 0; i < fields.length; i++) {
			JSONObject response = fullResponse();
			response.remove(fields[i]);
			mResponse = response.toString();
			try {
				mService.findUrl();
				fail(fields[i] + " missing was accepted");
			} catch (HTML5CheckoutException e) {
				assertEquals(fields[i], codes[i], e.getErrorCode());
			}
		}
		// A present but empty uploadLimit must fail like a missing one, with 404.
		mResponse = fullResponse().put("uploadLimit", "").toString();
		try {
			mService.findUrl();
			fail("empty uploadLimit was accepted");
		} catch (HTML5CheckoutException e) {
			assertEquals(404, e.getErrorCode());
		}
	}
}
