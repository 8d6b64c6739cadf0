/*
 * Declares the two server calls of the HTML5 checkout. findUrl returns a LocalCartImpl carrying
 * the landing URL, token and template, and checkoutCart posts that cart to get a RemoteCart.
 */
package com.calberel.quickprint.sdk.html5;

import android.location.Location;

import com.calberel.quickprint.sdk.CustomerInfo;
import com.calberel.quickprint.sdk.RemoteCart;
import com.calberel.quickprint.sdk.connection.HttpPoster;

import java.security.SignatureException;
import java.util.Map;

import org.json.JSONException;

/**
	 * An interface which allows to  process the transaction with the server. 
	 */

public interface HTML5CheckOutService {
	
	public void setAuthUrl(String authUrl);
	public LocalCartImpl findUrl()throws JSONException, SignatureException, HttpPoster.HttpPosterException;
	/**
	 * Needs the cart returned by findUrl, since the implementation reads its token, template and
	 * landing URL. May return null when the server gives no response.
	 */
	public RemoteCart checkoutCart(LocalCartImpl localCart,CustomerInfo customerInfo,String publisherId,
			String prodGroupId, Map<String, String> uploadedFilesImageUrlMap, 
			Location location,String preferredStore, String deviceInfo) throws JSONException, SignatureException, HttpPoster.HttpPosterException;
}
