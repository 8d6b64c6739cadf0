/*
 * Tests remote image URLs in the local cart, and postCart against the checkout server configured
 * under stubs. Each test inits a context through the shared base class and fills the cart with
 * URLs rather than uploads. Listener error codes are read back from the recorder. The post test
 * then fetches the returned checkout URL and checks that every field set on the context came back
 * in the page's JSON.
 */
package com.calberel.quickprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calberel.quickprint.QuickPrintTestRunner;
import com.calberel.quickprint.sdk.html5.LocalCartImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Remote image URLs in the local cart, and postCart to the checkout stand-in.
 */
@RunWith(QuickPrintTestRunner.class)
public class CartTest extends StandInTestSupport {

	private static final String IMAGE_A = "https://example.com/a.jpg";
	private static final String IMAGE_B = "http://example.com/b.png";

	/**
	 * Fetches the checkout page with a plain GET, requires HTTP 200 and parses the whole body as
	 * UTF-8 JSON.
	 */
	private static JSONObject checkoutPage(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void remoteUrlsAreAddedAndRemoved() throws Throwable {
		WagCheckoutContext context = initContext();

		context.addRemoteImageUrls(new ArrayList<>(Arrays.asList(IMAGE_A, "ftp://example.com/c.jpg", "not a url", IMAGE_B)));
		// The ftp URL and the text that is not a URL each give one 925 through the status
		// listener, while both the http and the https URL are kept.
		assertEquals(Arrays.asList(925, 925), mRecorder.errors);
		assertTrue(context.getLocalCart().getImages().containsAll(Arrays.asList(IMAGE_A, IMAGE_B)));

		context.removeImages(new ArrayList<>(Arrays.asList(IMAGE_A)));
		assertEquals(Arrays.asList(IMAGE_B), context.getLocalCart().getImages());

		((LocalCartImpl) context.getLocalCart()).clearLocalCart();
		assertEquals(Arrays.asList(), context.getLocalCart().getImages());
		context.addRemoteImageUrls(new ArrayList<>(Arrays.asList(IMAGE_A)));
		assertEquals(Arrays.asList(IMAGE_A), context.getLocalCart().getImages());
	}

	@Test
	public void remoteUrlsStopAtTheUploadLimit() throws Throwable {
		WagCheckoutContext context = initContext();
		ArrayList<String> urls = new ArrayList<>();
		int limit = Integer.parseInt(standInSetting("upload.limit"));
		// Builds limit plus one URLs (a limit of 5 gives indices 0 to 5), so exactly one is over
		// the limit.
		for (int i = 0; i <= limit; i++) {
			urls.add("https://example.com/" + i + ".jpg");
		}

		context.addRemoteImageUrls(urls);

		assertEquals(Arrays.asList(903), mRecorder.errors);
		assertEquals(limit, context.getLocalCart().getImages().size());

		// The refused URL takes no place, so one removed makes room for one more.
		context.removeImages(new ArrayList<>(urls.subList(0, 1)));
		context.addRemoteImageUrls(new ArrayList<>(urls.subList(0, 1)));
		assertEquals(Arrays.asList(903), mRecorder.errors);
		assertEquals(limit, context.getLocalCart().getImages().size());
	}

	@Test
	public void postCartGivesTheCheckoutUrlAndTheServerHoldsTheCart() throws Throwable {
		WagCheckoutContext context = initContext();
		context.addRemoteImageUrls(new ArrayList<>(Arrays.asList(IMAGE_A, IMAGE_B)));
		context.setCouponCode("SAVE10");
		// The notes hold non-ASCII letters, to check that they reach the server and come back
		// unchanged.
		context.setAffNotes("gift wrap for \u0141ukasz, \u674e");
		context.setPublisherId("pub-1");
		context.setProductGroupId("pg-1");
		context.setDeviceInfo("TestDevice,15");

		RemoteCart cart = context.postCart(null, "store-77");

		assertEquals("SUCCESS", cart.getStatus());
		assertFalse(cart.getCookies().isEmpty());
		assertTrue(cart.getCookies().get(0).startsWith("CHECKOUTSESSION="));
		JSONObject page = checkoutPage(cart.getCheckoutUrl());
		assertEquals("SAVE10", page.getString("couponCode"));
		assertEquals("gift wrap for \u0141ukasz, \u674e", page.getString("affNotes"));
		assertEquals("pub-1", page.getString("publisherId"));
		assertEquals("pg-1", page.getString("prodGroupId"));
		assertEquals("store-77", page.getString("preferredStore"));
		assertEquals("TestDevice,15", page.getString("deviceInfo"));
		assertEquals("Ada", page.getJSONObject("customer").getString("firstName"));
		assertEquals("ada@example.com", page.getJSONObject("customer").getString("email"));
		// The array's JSON text escapes each slash, so the match is on a backslash-slash pair
		// rather than a plain slash.
		assertTrue(page.getJSONArray("images").toString().contains("example.com\\/a.jpg"));
		assertTrue(page.getJSONArray("images").toString().contains("example.com\\/b.png"));
	}

	@Test
	public void anUnknownTokenIsReauthenticatedOnce() throws Throwable {
		WagCheckoutContext context = initContext();
		context.addRemoteImageUrls(new ArrayList<>(Arrays.asList(IMAGE_A)));
		LocalCartImpl localCart = (LocalCartImpl) context.getLocalCart();
		// mToken is reachable from this package; setting it to a value the server does not know
		// makes the first post need a fresh token.
		localCart.mToken = "expired-token";

		RemoteCart cart = context.postCart(null);

		assertEquals("SUCCESS", cart.getStatus());
		assertNotEquals("expired-token", localCart.mToken);
		localCart.mToken = "expired-token";
		// Setting the unknown token again makes the post return a cart with error code 1007 rather
		// than throw.
		assertEquals("1007", context.postCart(null).getErrorCode());
	}

	@Test
	public void postCartNeedsImages() throws Throwable {
		WagCheckoutContext context = initContext();
		try {
			context.postCart(null);
			fail("an empty cart was posted");
		} catch (WagCheckoutContextException e) {
			// An empty cart throws 911 directly instead of reporting it through a listener.
			assertEquals(911, e.getErrorCode());
		}
	}
}
