/*
 * Tests createContext, the three init overloads and destroy against the checkout server, and
 * against a local HttpServer that answers with an error field. assertCode checks each failure: it
 * runs a lambda and requires a WagCheckoutContextException with one given code. The base class
 * clears the SDK's statics after each test, so every test gets a fresh context.
 */
package com.calberel.quickprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.calberel.quickprint.QuickPrintTestRunner;
import com.calberel.quickprint.sdk.WagCheckoutContext.EnvironmentType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * createContext, the init overloads and destroy, against the checkout stand-in.
 */
@RunWith(QuickPrintTestRunner.class)
public class InitTest extends StandInTestSupport {

	/**
	 * Lets lambdas and method references that throw checked exceptions be passed to assertCode.
	 */
	interface Call {
		void run() throws Throwable;
	}

	static void assertCode(int code, Call call) throws Throwable {
		try {
			call.run();
			// fail throws an AssertionError, which the catch below does not take, so a call that
			// succeeds fails the test.
			fail("no error " + code);
		} catch (WagCheckoutContextException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void createContextGivesTheOneContextAndRefusesNoApplication() throws Throwable {
		assertSame(WagCheckoutContextFactory.createContext(mApplication), WagCheckoutContextFactory.createContext(mApplication));
		assertCode(923, () -> WagCheckoutContextFactory.createContext(null));
	}

	@Test
	public void initByEnvironmentReachesTheStandInByItsHostName() throws Throwable {
		WagCheckoutContext context = initContext();

		// A cart maximum that matches upload.limit from the server's configuration shows that init
		// reached that server.
		assertEquals(Integer.parseInt(standInSetting("upload.limit")), context.getLocalCart().getMaxCartSize());
	}

	@Test
	public void initWithPublisherAndProductGroupInProduction() throws Throwable {
		WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);

		assertTrue(context.init(AFFILIATE_ID, API_KEY, CUSTOMER, "pub-1", "pg-1", EnvironmentType.PRODUCTION, "1.0"));
		assertEquals("pub-1", context.getPublisherId());
		assertEquals("pg-1", context.getProductGroupId());
		assertEquals(Integer.parseInt(standInSetting("upload.limit")), context.getLocalCart().getMaxCartSize());
	}

	@Test
	public void initByAuthUrl() throws Throwable {
		WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);

		assertTrue(context.init(AFFILIATE_ID, API_KEY, "https://localhost/api/util/mweb5url/v3", CUSTOMER,
				"pub-1", "pg-1", EnvironmentType.DEVELOPMENT, "1.0"));
		assertEquals(Integer.parseInt(standInSetting("upload.limit")), context.getLocalCart().getMaxCartSize());
	}

	@Test
	public void initRefusesBadArgumentsAndASecondInit() throws Throwable {
		WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);
		// Each refused argument gives its own code: an empty API key 912, a null affiliate id 913,
		// a null environment 914, and in the eight-argument overload a null auth URL 915.
		assertCode(912, () -> context.init(AFFILIATE_ID, "", CUSTOMER, EnvironmentType.DEVELOPMENT, "1.0"));
		assertCode(913, () -> context.init(null, API_KEY, CUSTOMER, EnvironmentType.DEVELOPMENT, "1.0"));
		assertCode(914, () -> context.init(AFFILIATE_ID, API_KEY, CUSTOMER, null, "1.0"));
		assertCode(915, () -> context.init(AFFILIATE_ID, API_KEY, null, CUSTOMER, null, null, EnvironmentType.DEVELOPMENT, "1.0"));

		// initContext returns the same object as context, since createContext gives one context
		// per application, so the init below is a second one and gets 904.
		initContext();
		assertCode(904, () -> context.init(AFFILIATE_ID, API_KEY, CUSTOMER, EnvironmentType.DEVELOPMENT, "1.0"));
	}

	@Test
	public void initFailsWithoutNetworkOrServer() throws Throwable {
		WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);
		// A path the server does not serve makes init fail with 910.
		assertCode(910, () -> context.init(AFFILIATE_ID, API_KEY, "https://localhost/no/such/path", CUSTOMER, null,
				null, EnvironmentType.DEVELOPMENT, "1.0"));
		// The failed post must not keep the client's connection: the same context inits again.
		assertTrue(context.init(AFFILIATE_ID, API_KEY, "https://localhost/api/util/mweb5url/v3", CUSTOMER, null,
				null, EnvironmentType.DEVELOPMENT, "1.0"));
		context.destroy();

		// destroy above ended that context, so createContext gives one that can init again.
		WagCheckoutContext offline = WagCheckoutContextFactory.createContext(mApplication);
		ConnectivityManager connectivity = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network makes init fail with 924.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertCode(924, () -> offline.init(AFFILIATE_ID, API_KEY, CUSTOMER, EnvironmentType.DEVELOPMENT, "1.0"));
	}

	@Test
	public void serverErrorCodeFailsInitWith906() throws Throwable {
		// Port 0 lets the system pick a free port, which getAddress reads back for the auth URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The reply sets the err field, and init must fail with 906 on it.
			byte[] body = ("{\"landingUrl\":\"x\",\"token\":\"t\",\"template\":\"t\",\"uploadLimit\":\"3\",\"err\":\"E42\","
					+ "\"bucketName\":\"b\",\"getAccessKey\":\"k\",\"putAccessKey\":\"k\",\"getSecretKey\":\"s\","
					+ "\"putSecretKey\":\"s\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);
			assertCode(906, () -> context.init(AFFILIATE_ID, API_KEY, "http://127.0.0.1:" + server.getAddress().getPort(),
					CUSTOMER, null, null, EnvironmentType.DEVELOPMENT, "1.0"));
		} finally {
			// Stops the server at once, even when the assertion failed.
			server.stop(0);
		}
	}

	@Test
	public void callsBeforeInitGive905() throws Throwable {
		WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);
		context.setUploadStatusListener(mRecorder);

		// Before init, destroy, postCart, cancelUploads and deleteImages throw 905, while
		// uploadImages and addRemoteImageUrls report it through the status listener, so the
		// recorder holds two.
		assertCode(905, context::destroy);
		assertCode(905, () -> context.postCart(null));
		assertCode(905, context::cancelUploads);
		assertCode(905, () -> context.deleteImages(new ArrayList<>()));
		context.uploadImages(new ArrayList<>());
		context.addRemoteImageUrls(new ArrayList<>());
		assertEquals(Arrays.asList(905, 905), mRecorder.errors);
	}

	@Test
	public void afterDestroyANewContextInitsAgain() throws Throwable {
		WagCheckoutContext first = initContext();
		first.destroy();

		WagCheckoutContext second = initContext();
		// second is a new object, and its cart limit shows that it went through a full init.
		assertNotSame(first, second);
		assertEquals(Integer.parseInt(standInSetting("upload.limit")), second.getLocalCart().getMaxCartSize());
	}
}
