/*
 * Runs a photo checkout as two JSON posts. findUrl sends app, SDK and affiliate details plus an
 * HMAC token to the URL given by setAuthUrl. buildLocalCart then checks the reply's required
 * fields, stores the bucket name and access and secret keys in GlobalCache, and returns a
 * LocalCartImpl. checkoutCart posts that cart's token, template and image URLs, with optional
 * customer, location, store and coupon data, to the cart's landing URL. It copies the reply's
 * status, error and entity fields and the response headers into a WagRemoteCart, so setAuthUrl
 * must come before findUrl, whose cart feeds checkoutCart.
 */
package com.calberel.quickprint.sdk.html5;

import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;

import com.calberel.quickprint.sdk.CustomerInfo;
import com.calberel.quickprint.sdk.RemoteCart;
import com.calberel.quickprint.sdk.connection.HttpPoster;
import com.calberel.quickprint.sdk.core.WagCheckoutContextImpl;
import com.calberel.quickprint.sdk.util.Constants;
import com.calberel.quickprint.sdk.util.GlobalCache;

import java.security.SignatureException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTML5CheckOutServiceImpl implements HTML5CheckOutService
{
	/**
	 * Target of the findUrl post; it stays null until setAuthUrl is called on this same instance.
	 */
	private String mWagAuthUrl;
	public WagCheckoutContextImpl mContext;
	private static final String KEY_TRANSACTION = "transaction";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_API_KEY = "apiKey";
	private static final String KEY_DEVICE_INFO = "devinf";
	private static final String KEY_APP_VER = "appver";
	private static final String KEY_SDK_VER = "sdkVer";
	private static final String KEY_ACTION = "act";
	private static final String KEY_VIEW = "view";
	private static final String KEY_AFF_ID = "affId";
	/**
	 * HMAC key used to sign the affId+action string that is sent as atkn.
	 */
	private static String sEncriptionKey = "YOUR_HMAC_KEY";
	private static String sTransaction = "photocheckout";
	/**
	 * Sent twice in findUrl, as both platform and devinf.
	 */
	private static String sDeviceInfo = "android";
	private static final String KEY_ATKN = "atkn";
	private static final String KEY_SEND = "send";
	private static final String VALUE_SEND = "Send";
	private static final String KEY_CARTPOSTER_DEVICE_INFO = "deviceInfo";
	/**
	 * Joins the affiliate id and the action name before signing.
	 */
	private static final String PLUS = "+";

	
        private HTML5CheckOutServiceImpl(){
		
	}

	/**
	 * Builds a new object on every call, so an auth URL set on one returned instance is not seen
	 * by another.
	 */
	public static synchronized HTML5CheckOutService getInstance()
	{
		return new HTML5CheckOutServiceImpl();
	}
	
	@Override
	public void setAuthUrl(String authUrl){
		mWagAuthUrl = authUrl;
	}
	
	@Override
	public LocalCartImpl findUrl() throws JSONException,SignatureException, HttpPoster.HttpPosterException {
		GlobalCache objGlobalCache = GlobalCache.getInstance();
		JSONObject requestJson = new JSONObject();
		requestJson.put(KEY_TRANSACTION, sTransaction);
		requestJson.put(KEY_PLATFORM, sDeviceInfo);
		requestJson.put(KEY_API_KEY, Constants.sApiKey);
		requestJson.put(KEY_DEVICE_INFO, sDeviceInfo);
		requestJson.put(KEY_APP_VER, objGlobalCache.getAppVersion());
		requestJson.put(KEY_SDK_VER, Constants.SDK_VERSION);
		requestJson.put(KEY_ACTION, LocalCartImpl.VALUE_ACTION_FIND_URL);
		requestJson.put(KEY_VIEW, LocalCartImpl.VALUE_VIEW_FIND_URL);
		requestJson.put(KEY_AFF_ID, Constants.sAffiliateId);
		// For an affiliate id of A1 this gives A1+mweb5UrlV3, the exact text that is signed.
		String affIdPlusAction = Constants.sAffiliateId + PLUS + LocalCartImpl.VALUE_ACTION_FIND_URL;
		String hmac = EncryptionManager.calculateHMAC(affIdPlusAction, sEncriptionKey);
		// Base64 with flags 0 ends its output in a newline, and trim strips it so the token is
		// just the 28 characters of a 20-byte SHA-1 digest.
		requestJson.put(KEY_ATKN, hmac.trim());
		requestJson.put(KEY_SEND, VALUE_SEND);	
		String response = HttpPoster.getInstance().getCartPosterUrl(mWagAuthUrl, requestJson.toString());
		// No response yields null rather than an exception, so callers must check for null before
		// using the cart.
		if (response == null) {
			return null;
		}
		return buildLocalCart(response);
	}
	
	/**
	 * Builds the local cart from the given response
	 */
	private LocalCartImpl buildLocalCart(String response) throws JSONException, HTML5CheckoutException{
		GlobalCache objCache = GlobalCache.getInstance();
		JSONObject jsonLocalCart = new JSONObject(response);
		String landingUrl = null;
		String token = null;
		String template = null;
		String secretKey = null;
		int uploadLimit = 0;
		String errorCode = null;
		if(jsonLocalCart.has(LocalCartImpl.KEY_LANDING_URL)){
			landingUrl = jsonLocalCart.getString(LocalCartImpl.KEY_LANDING_URL);
		}else{
			throw new HTML5CheckoutException(HTML5CheckoutException.ERR_LANDING_URL_MISSING);
		}
		if(jsonLocalCart.has(LocalCartImpl.KEY_TOKEN)){
			token = jsonLocalCart.getString(LocalCartImpl.KEY_TOKEN);
		}else{
			throw new HTML5CheckoutException(HTML5CheckoutException.ERR_TOKEN_MISSING);
		}
		if(jsonLocalCart.has(LocalCartImpl.KEY_TEMPLATE)){
			template = jsonLocalCart.getString(LocalCartImpl.KEY_TEMPLATE);
		}else{
			throw new HTML5CheckoutException(HTML5CheckoutException.ERR_TEMPLATE_MISSING);
		}
		// An empty string is treated the same as a missing key (404). A value such as 20 parses to
		// 20, while non-numeric text throws an unchecked NumberFormatException from parseInt.
		if(jsonLocalCart.has(LocalCartImpl.KEY_UPLOAD_LIMIT) && !jsonLocalCart.getString(LocalCartImpl.KEY_UPLOAD_LIMIT).equalsIgnoreCase("")){
			uploadLimit = Integer.parseInt(jsonLocalCart.getString(LocalCartImpl.KEY_UPLOAD_LIMIT));
		}else{
			throw new HTML5CheckoutException(HTML5CheckoutException.ERR_UPLOAD_LIMIT_MISSING);
		}
		// Optional. The cart's error code stays null when the key is absent.
		if(jsonLocalCart.has(LocalCartImpl.KEY_ERROR_CODE)){
			errorCode = jsonLocalCart.getString(LocalCartImpl.KEY_ERROR_CODE);
		}
		// The storage bucket and key fields each report only the generic code 906, not a
		// field-specific one.
		if(jsonLocalCart.has(LocalCartImpl.KEY_BUCKETNAME)){
			objCache.setBucketName(jsonLocalCart.getString(LocalCartImpl.KEY_BUCKETNAME));
		}else{
			throw new HTML5CheckoutException(HTML5CheckoutException.ERR_GENERAL);
		}
		
		if(jsonLocalCart.has(LocalCartImpl.KEY_GET_ACCESSKEY)){
			objCache.setGetAccessKey(jsonLocalCart.getString(LocalCartImpl.KEY_GET_ACCESSKEY));
		}else{
			throw new HTML5CheckoutException(HTML5CheckoutException.ERR_GENERAL);
		}
		
		if(jsonLocalCart.has(LocalCartImpl.KEY_PUT_ACCESSKEY)){
			objCache.setPutAccessKey(jsonLocalCart.getString(LocalCartImpl.KEY_PUT_ACCESSKEY));
		}else{
			throw new HTML5CheckoutException(HTML5CheckoutException.ERR_GENERAL);
		}
		if(jsonLocalCart.has(LocalCartImpl.KEY_GET_SECRETKEY)){
			objCache.setGetSecretKey(jsonLocalCart.getString(LocalCartImpl.KEY_GET_SECRETKEY));
		}else{
			throw new HTML5CheckoutException(HTML5CheckoutException.ERR_GENERAL);
		}
		
		if(jsonLocalCart.has(LocalCartImpl.KEY_PUT_SECRETKEY)){
			objCache.setPutSecretKey(jsonLocalCart.getString(LocalCartImpl.KEY_PUT_SECRETKEY));
		}else{
			throw new HTML5CheckoutException(HTML5CheckoutException.ERR_GENERAL);
		}
		return new LocalCartImpl(landingUrl, token, template, secretKey, uploadLimit, errorCode);
	}

	
	/**
	 * Checkout the given localCart and retrieve the URL for user to redirect and continue.
	 */
	@Override
	public RemoteCart checkoutCart(LocalCartImpl localCart, CustomerInfo customerInfo, String publisherId, String prodGroupId, Map<String, String> uploadedFilesImageUrlMap, 
			Location location, String preferredStore, String deviceInfo) throws JSONException, SignatureException, HttpPoster.HttpPosterException {
		JSONObject requestJson = new JSONObject();
		requestJson.put(KEY_AFF_ID, Constants.sAffiliateId);
		// localCart must be non-null. Its token and template come from the findUrl reply.
		requestJson.put(LocalCartImpl.KEY_TOKEN, localCart.mToken);
		requestJson.put(LocalCartImpl.KEY_TEMPLATE, localCart.mTemplate);
		if (location != null) {
			requestJson.put(LocalCartImpl.KEY_LATITUDE, String.valueOf(location.getLatitude()));
			requestJson.put(LocalCartImpl.KEY_LONGITUDE, String.valueOf(location.getLongitude()));
		}
		if (customerInfo != null) {
			// customerInfo.toString() must yield JSON object text, or the JSONObject constructor
			// throws a JSONException.
			requestJson.put(LocalCartImpl.KEY_CUSTOMER, new JSONObject(customerInfo.toString()));
		}
		// TextUtils.isEmpty skips both null and empty strings, so these optional keys are left out
		// entirely rather than sent blank.
		if (!TextUtils.isEmpty(publisherId)) {
			requestJson.put(LocalCartImpl.KEY_PUBLISHER, publisherId);
		}
		if (!TextUtils.isEmpty(prodGroupId)) {
			requestJson.put(LocalCartImpl.KEY_PROD_GROUP_ID, prodGroupId);
		}
		if (!TextUtils.isEmpty(preferredStore)) {
			requestJson.put(LocalCartImpl.KEY_PREFERRED_STORE, preferredStore);
		}
		
		// Coupon code and affiliate notes come from static fields shared through
		// WagCheckoutContextImpl, not from the arguments.
		if(!TextUtils.isEmpty(WagCheckoutContextImpl.sCouponCode)){
			requestJson.put(LocalCartImpl.KEY_COUPON_CODE, WagCheckoutContextImpl.sCouponCode);
		}
		if(!TextUtils.isEmpty(WagCheckoutContextImpl.sAffNotes)){
			requestJson.put(LocalCartImpl.KEY_AFF_NOTES, WagCheckoutContextImpl.sAffNotes);
		}

		requestJson.put(LocalCartImpl.KEY_DEVICE_INFO, deviceInfo);

		requestJson.put(KEY_SDK_VER, Constants.SDK_VERSION);
		GlobalCache objGlobalCache = GlobalCache.getInstance();
		requestJson.put(KEY_APP_VER, objGlobalCache.getAppVersion());
		requestJson.put(KEY_CARTPOSTER_DEVICE_INFO, deviceInfo);

		// Only the map's values, the uploaded image URLs, go into the array; the file-name keys
		// are dropped. Their order follows the map's iteration order. A null or empty map omits
		// the images key.
		if (uploadedFilesImageUrlMap != null && uploadedFilesImageUrlMap.size() > 0) {
			JSONArray jArr = new JSONArray();
			Iterator<String> i = uploadedFilesImageUrlMap.keySet().iterator();
			while (i.hasNext()) {
				jArr.put(uploadedFilesImageUrlMap.get(i.next()));
			}
			requestJson.put(LocalCartImpl.KEY_IMAGES, jArr);
		}
		// The cart is posted to the landing URL returned by findUrl, not to the auth URL.
		CartPosterResponse cartPosterResponse = HttpPoster.getInstance().getHtml5CheckoutResponse(localCart.mLandingUrl, requestJson.toString());
		// Either a missing response object or a missing body yields null, so the caller sees both
		// cases the same way.
		if (cartPosterResponse == null) {
			return null;
		}
		final String response = cartPosterResponse.mResponseBody;
		if (response == null) {
			return null;
		}
		WagRemoteCart remoteCart = new WagRemoteCart();
		// Trimming lets a body with surrounding whitespace or newlines still parse. A non-JSON
		// body throws a JSONException.
		JSONObject jsonResponse = new JSONObject(response.trim());
		// Each field is copied only if present, so absent ones stay null in the returned cart.
		if (jsonResponse.has(WagRemoteCart.KEY_ERROR_CODE)) {
			remoteCart.mErrorCode = jsonResponse.getString(WagRemoteCart.KEY_ERROR_CODE);
		}
		if (jsonResponse.has(WagRemoteCart.KEY_ERROR_MESSAGE)) {
			remoteCart.mErrorMessage = jsonResponse.getString(WagRemoteCart.KEY_ERROR_MESSAGE);
		}
		if (jsonResponse.has(WagRemoteCart.KEY_STATUS)) {
			remoteCart.mStatus = jsonResponse.getString(WagRemoteCart.KEY_STATUS);
		}
		if (jsonResponse.has(WagRemoteCart.KEY_ENTITY)) {
			remoteCart.mEntity = jsonResponse.getString(WagRemoteCart.KEY_ENTITY);
		}
		// The headers are exposed to callers through getCookies.
		remoteCart.mHeaders = cartPosterResponse.getHeaders();
		return remoteCart;
	}	
	
	/**
	 * Pairs the response body with the header list that HttpPoster returns for a checkout post.
	 */
	public static class CartPosterResponse {
		
		private final String mResponseBody;
		private final List<String> mHeaders;
		
		public CartPosterResponse(String responseBody, List<String> headers) {
			mResponseBody = responseBody;
			mHeaders = headers;
		}
		
		public String getResponseBody() {
			return mResponseBody;
		}
		
		public List<String> getHeaders() {
			return mHeaders;
		}
	}
	
	public static class EncryptionManager {
		private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	         
	        /**
	         * Computes an HMAC-SHA1 over data's bytes using key's bytes, both in the platform
	         * default charset, and returns the result Base64-encoded with the default flags, which
	         * adds a trailing newline.
	         */
	        public static String calculateHMAC(String data, String key)
	                        throws java.security.SignatureException
	        {
	                String result;
	                try {
	 
	                        // get an hmac_sha1 key from the raw key bytes
	                        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);
	 
	                        // get an hmac_sha1 Mac instance and initialize with the signing key
	                        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
	                        mac.init(signingKey);
	 
	                        // compute the hmac on input data bytes
	                        byte[] rawHmac = mac.doFinal(data.getBytes());
	 
	                        // base64-encode the hmac
	                        result = Base64.encodeToString(rawHmac, 0);
	         
	                } catch (Exception e) {
	                        // Any failure, such as an unavailable algorithm or a rejected key, is
	                        // rethrown as a SignatureException carrying only the cause's message.
	                        throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
	                }
	                return result;
	        }
	}
	
}
