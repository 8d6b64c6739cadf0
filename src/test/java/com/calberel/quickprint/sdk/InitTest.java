package com.calberel.quickprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calberel.quickprint.QuickPrintTestRunner;
import com.calberel.quickprint.sdk.WagCheckoutContext.EnvironmentType;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * init against the checkout stand-in, by environment and by auth URL.
 */
@RunWith(QuickPrintTestRunner.class)
public class InitTest extends StandInTestSupport {

	@Test
	public void initByEnvironmentReachesTheStandInByItsHostName() throws Throwable {
		WagCheckoutContext context = initContext();

		assertEquals(Integer.parseInt(standInSetting("upload.limit")), context.getLocalCart().getMaxCartSize());
	}

	@Test
	public void initByAuthUrl() throws Throwable {
		WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);

		assertTrue(context.init(AFFILIATE_ID, API_KEY, "https://localhost/api/util/mweb5url/v3", CUSTOMER,
				"pub-1", "pg-1", EnvironmentType.PRODUCTION, "1.0"));
		assertEquals(Integer.parseInt(standInSetting("upload.limit")), context.getLocalCart().getMaxCartSize());
	}

	@Test
	public void authUrlThatTheServerDoesNotServeGives910() throws Throwable {
		WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);
		try {
			context.init(AFFILIATE_ID, API_KEY, "https://localhost/no/such/path", CUSTOMER, null, null,
					EnvironmentType.DEVELOPMENT, "1.0");
			fail("init succeeded");
		} catch (WagCheckoutContextException e) {
			assertEquals(910, e.getErrorCode());
		}
	}
}
