package com.calberel.quickprint.sdk;

import android.app.Application;

import com.calberel.quickprint.sdk.core.WagCheckoutContextImpl;

/**
 * Application developers should use this class to create WagCheckoutContext objects.
 *
 */
public class WagCheckoutContextFactory {

	/**
	 * Returns the SDK context for the given application.
	 * 
	 * @param application
	 * @return WagCheckoutContext
	 */
	public static synchronized WagCheckoutContext createContext(final Application application) throws WagCheckoutContextException {

		// A null application is rejected here with ERR_CODE_NULL_ANDROID_CONTEXT before the
		// context implementation is reached.
		if(application == null) {
			throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NULL_ANDROID_CONTEXT);
		}
		// The method is synchronized on the factory class, so concurrent first calls reach
		// getApiContext one at a time.
		return WagCheckoutContextImpl.getApiContext(application);
	}
}
