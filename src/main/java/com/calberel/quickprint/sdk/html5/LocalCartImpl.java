package com.calberel.quickprint.sdk.html5;

import com.calberel.quickprint.sdk.LocalCart;
import com.calberel.quickprint.sdk.WagCheckoutContextException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds the find-URL response fields plus images added locally. Images are keyed by file path,
 * with their upload URL as the value.
 */
public class LocalCartImpl implements LocalCart {
	public String mToken;
	public String mTemplate;
	public String mSecretKey;
	public int mUploadLimit;
	public String mErrorCode;
	public String mLandingUrl;
	
	
	/** Initialize with empty string */
	public static final String KEY_HTML5_CHECKOUT_URL = "";
	
	/** Key for Landing Url */
	public static final String KEY_LANDING_URL = "landingUrl";
	
	/** Key for Token */
	public static final String KEY_TOKEN = "token";
	
	/** Key for Template */
	public static final String KEY_TEMPLATE = "template";
	
	/** Key for images used in checkout request **/
	public static final String KEY_IMAGES = "images";

	/** Key for latitude used in checkout request */
	public static final String KEY_LATITUDE = "lat";
	
	/** Key for longitude used in checkout request */
	public static final String KEY_LONGITUDE = "lng";
	
	/** Key for customer information used in checkout request */
	public static final String KEY_CUSTOMER = "customer";
	
	/** Key for publisher value used in checkout request */
	public static final String KEY_PUBLISHER = "publisherId";
	
	/** Key for product group id used in checkout request */
	public static final String KEY_PROD_GROUP_ID = "prodGroupId";
	
	/** Key for device info used in checkout request */
	public static final String KEY_DEVICE_INFO = "deviceInfo";

	
	/** Key for Secretkey*/
	public static final String KEY_SECRETKEY = "key";

	
	/** Key for upload limit*/
	public static final String KEY_UPLOAD_LIMIT = "uploadLimit";
	
	 
	/** Key for the Error Code in response.  */
	public static final String KEY_ERROR_CODE = "err";
	
	/** Value for action find URL */
	public static final String VALUE_ACTION_FIND_URL = "mweb5UrlV3";
	
	/** Value for View find URL */
	public static final String VALUE_VIEW_FIND_URL = "mweb5UrlV3JSON";
	
	/** Value for transaction. */
	public static final String VALUE_TRANSACTION = "photoCheckOut";
	
	/**
	 * This URL is set only through its setter; the constructor leaves it null.
	 */
	private String mHtml5CheckoutUrl;
		/** Allow retries in case of authentication failure.<br>
	 *  Max value is {@link #MAX_AUTHENTICATE_RETRY_COUNT} 
	 */  
	private int mAuthenticateRetryCount;	// Default to 0

	/** Maximum value for retries when authenticating.*/
	public static final int MAX_AUTHENTICATE_RETRY_COUNT = 1;
	
	/** Key for Preferred Store **/
	public static final String KEY_PREFERRED_STORE = "preferredStore";
		
	/** Key for Coupon Code **/
	public static final String KEY_COUPON_CODE = "couponCode";
	
	/** Key for Affiliate notes **/
	public static final String KEY_AFF_NOTES = "affNotes";
	
	/**
	 * Key for Bucket Name
	 */
	public static final String KEY_BUCKETNAME = "bucketName";

	/**
	 * Key for Get Access Key
	 */
	public static final String KEY_GET_ACCESSKEY = "getAccessKey";

	/**
	 * Key for Put Access Key
	 */
	public static final String KEY_PUT_ACCESSKEY = "putAccessKey";

	/**
	 * Key for Get Secret Key
	 */
	public static final String KEY_GET_SECRETKEY = "getSecretKey";

	/**
	 * Key for Put Secret Key
	 */
	public static final String KEY_PUT_SECRETKEY = "putSecretKey";
	
	/**
	 * clearLocalCart empties the map and keeps it, so the cart can hold images again.
	 */
	private Map<String, String> mImgFileUploadUrlMap = null;
	
	public LocalCartImpl(String landingUrl,String token,String template,String secretKey,int uploadLimit,String errorCode){
		mLandingUrl = landingUrl;
		mToken = token;
		mTemplate = template;
		mSecretKey = secretKey;
		mUploadLimit = uploadLimit;
		mErrorCode = errorCode;
		
		mImgFileUploadUrlMap = new HashMap<String, String>();	
		mAuthenticateRetryCount = 0;
	}
	
	
	
	public String getHtml5CheckoutUrl() {
		return mHtml5CheckoutUrl;
	}



	public void setHtml5CheckoutUrl(String html5CheckoutUrl) {
		mHtml5CheckoutUrl = html5CheckoutUrl;
	}



	/** 
	 * Retry the authentication
	 */
	public boolean canRetryAuthenticate() {
		// The counter grows on every call, even when refusing. With a maximum of 1, the first call
		// returns true and every later one false, and nothing resets it.
		if (++mAuthenticateRetryCount <= MAX_AUTHENTICATE_RETRY_COUNT) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the image file to the cart
	 */
	public void addToLocalCart(String fileName, String uploadUrl) {
		// Adding the same file name again replaces its URL, so each file counts once.
		mImgFileUploadUrlMap.put(fileName, uploadUrl);
	}
	
	public boolean isAddedToCart(String fileName){
		return mImgFileUploadUrlMap.containsKey(fileName);
	}
	
	/**
	 * Returns the live map, so changes made by the caller alter the cart.
	 */
	public Map<String, String> getLocalCartImageMap() {
		return mImgFileUploadUrlMap;
	}
	
	/**
	 * Clears the current local cart
	 */
	public void clearLocalCart() {
		if (mImgFileUploadUrlMap != null) {
			mImgFileUploadUrlMap.clear();
		}
	}
	
	/**
	 * Deletes a single file from the local cart hashmap
	 */
	public void deleteFile(String filePath) {
		if (mImgFileUploadUrlMap != null && mImgFileUploadUrlMap.containsKey(filePath)) {
			mImgFileUploadUrlMap.remove(filePath);
		}
	}



	@Override
	public ArrayList<String> getImages() {
		// Gives an empty list when nothing was added.
		if (mImgFileUploadUrlMap == null) {
			return null;
		}
		Set<String> filePath = mImgFileUploadUrlMap.keySet();
		if (filePath == null) {
			return null;
		}
		Iterator<String> iterator = filePath.iterator();
		ArrayList<String> imagesArray = new ArrayList<String>();
		while (iterator.hasNext()) {
			imagesArray.add(iterator.next());
		}
		return imagesArray;
	}



	@Override
	public void removeImages(ArrayList<File> images) throws WagCheckoutContextException {
		if (mImgFileUploadUrlMap != null) {
			for (File file : images) {
				// Matches by absolute path, so images must have been added under that exact form.
				if (mImgFileUploadUrlMap.containsKey(file.getAbsolutePath())) {
					mImgFileUploadUrlMap.remove(file.getAbsolutePath());
				}
			}
		}
		
	}



	@Override
	public int getMaxCartSize() throws WagCheckoutContextException {
		// This is the uploadLimit parsed from the find-URL response.
		return this.mUploadLimit;
	}	
}
