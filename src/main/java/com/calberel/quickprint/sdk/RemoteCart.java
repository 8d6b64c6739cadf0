package com.calberel.quickprint.sdk;

import java.util.List;

/**
 * This interface helps to update the additional and meta data regarding the cart.
 */
public interface RemoteCart {

	/**
	 * This method will return the status of the cart.
	 * For example. SUCCESS or FAILURE.
	 * 
	 * @return status of the cart
	 */
	String getStatus();

	/**
	 * This method will return the Error message if any.
	 * 
	 * @return error message
	 */
	String getErrorMessage();

	/**
	 * This method will return the Error Code if any.
	 * 
	 * @return error code
	 */
	String getErrorCode();

	/**
	 * This method will return the cart url to navigate to check out page.
	 * 
	 * @return checkout url
	 */
	String getCheckoutUrl();

	/**
	 * This method will return the cookies and the session id which will be used for the checkout page.
	 * 
	 * @return cookies
	 */
	List<String> getCookies();

}
