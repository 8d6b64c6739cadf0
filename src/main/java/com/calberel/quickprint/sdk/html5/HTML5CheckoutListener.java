package com.calberel.quickprint.sdk.html5;

/**
 * Callbacks for the checkout flow. Errors arrive as HTML5CheckoutException.
 */
public interface HTML5CheckoutListener {
	
	/**
	 * This method will be called if there is an error while processing/checkout of carts.  
	 * @param error
	 */
	void onError(HTML5CheckoutException error);

	LocalCartImpl onSuccessFindUrl();
}
