package com.calberel.quickprint.sdk.html5;

import com.calberel.quickprint.sdk.RemoteCart;

import java.util.List;

/**
 * Result of checkoutCart. Any field missing from the response stays null.
 */
class WagRemoteCart implements RemoteCart {	
	public static final String KEY_ENTITY = "entity";
	public static final String KEY_ERROR_MESSAGE = "errorMessage";
	public static final String KEY_ERROR_CODE = "errorCode";
	public static final String KEY_STATUS = "status";
	public String mEntity;
	public String mErrorCode;
	public String mErrorMessage;
	public String mStatus;
	public List<String> mHeaders;
	
	/**
	 * Returns the checkout URL
	 */
	@Override
	public String getCheckoutUrl(){
		// The checkout URL is the "entity" field of the response.
		return mEntity;
	}
	
	/**
	 * Error code.
	 */
	@Override
	public String getErrorCode(){
		return mErrorCode;
	} 
	
	/**
	 * Error message.
	 */
	@Override
	public String getErrorMessage(){
		return mErrorMessage;
	}
	
	/**
	 * Response status.
	 */
	@Override
	public String getStatus(){
		return mStatus;
	}

	/**
	 * List of cookies returned in the response header. These headers can be used to make authenticated calls.
	 */
	@Override
	public List<String> getCookies() {
		// Returns the header list handed over with the checkout response, unchanged.
		return mHeaders;
	}
	
}
