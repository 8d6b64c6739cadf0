package com.calberel.quickprint.sdk;

import android.text.TextUtils;

/**
 * SDK context can throw this exception.
 * 
 */
@SuppressWarnings("serial")
public class WagCheckoutContextException extends Throwable {

	/**
	 * To indicate there was a problem parsing the JSON Response from server.
	 */
	public static final int ERR_CODE_JSON_EXCEPTION = 901;

	/**
	 * Invalid API key passed to the SDK.
	 */
	public static final int ERR_CODE_SIGNATURE_EXCEPTION = 902;

	/**
	 * Maximum number of images allowed to be uploaded in this context is reached.
	 */
	public static final int ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT = 903;

	/**
	 * SDK is already initialized. 
	 */
	public static final int ERR_CODE_ALREADY_INITIALIZED = 904;

	/**
	 * SDK not initialized before other calls. init method needs to be called first.
	 */
	public static final int ERR_CODE_NOT_INITIALIZED = 905;

	/**
	 * Initialization failed.
	 */
	public static final int ERR_CODE_INITIALIZATION = 906;

	/**
	 * Image already uploaded to server.
	 */
	public static final int ERR_CODE_FILE_ALREADY_ADDED = 907;

	/**
	 * Upload cancelled.
	 */
	public static final int ERR_CODE_UPLOAD_CANCELED = 908;

	/**
	 * Upload failed.
	 */
	public static final int ERR_CODE_UPLOAD_FAILED = 909;

	/**
	 * HTTP Error Code - Server unavailable.
	 */
	public static final int ERR_CODE_HTTP = 910;

	/**
	 * The postCart method is called with no files in the cart.
	 * This exception is probably due to the following cases:
	 * 1. Upload of images has not happened.
	 * 2. All images failed to transfer to the server.
	 * 
	 */
	public static final int ERR_CODE_EMPTY_CART = 911;

	/**
	 * API Key used to run the UP is wrong.
	 */
	public static final int ERR_CODE_INVALID_API_KEY = 912;
	/**
	 * Affiliate Id used to run the UP is wrong.
	 */
	public static final int ERR_CODE_INVALID_AFFILIATE_ID = 913;

	/**
	 * Invalid environment argument while initializing SDK.
	 */
	public static final int ERR_CODE_INVALID_ENVIROLMENT = 914;
	/**
	 * Server URL is wrong.
	 */
	public static final int ERR_CODE_INVALID_SEVER_URL = 915;
	/**
	 * Invalid file / no image available.
	 */
	public static final int ERR_CODE_INVALID_IMAGE = 916;

	/**
	 * Image is empty.
	 */
	public static final int ERR_CODE_EMPTY_FILE = 917;

	/**
	 * Other SDK functions are called in illegal states.
	 */
	public static final int ERR_CODE_ILLEGAL_STATE = 918;

	/**
	 * Exceeded 5 images (max no. of images for a POST from the android device).
	 */
	public static final int ERR_CODE_EXCEED_BATCH_IMAGE_COUNT = 919;

	/**
	 * Image Format Not Supported reported by the server.
	 */
	public static final int ERR_CODE_UNSUPPORTED_IMAGE_FORMAT = 920;

	/**
	 * There are no files to upload in the UploadImages method.
	 */
	public static final int ERR_CODE_NO_FILES_TO_UPLOAD = 921;
	
	/**
	 * Failed to start Upload service on initialization.
	 */
	public static final int ERR_CODE_START_UPLOAD_SERVICE = 922;
	
	/**
	 * Context is null.
	 */
	public static final int ERR_CODE_NULL_ANDROID_CONTEXT = 923;
	
	/**
	 * network unavailable
	 */
	public static final int ERR_CODE_NETWORK_UNAVAILABLE = 924;
	
	/**
	 * Image Url is invalid.
	 */
	public static final int ERR_CODE_INVALID_IMAGE_URL = 925;
	
	/**
	 * Unknown error.
	 */
	public static final int ERR_CODE_UNKNOWN = 999;

	/**
	 * Set once in each constructor. Any int is accepted; codes without a case in
	 * getErrorCodeRelatedMessage get empty text. This class extends Throwable rather than
	 * Exception, so a catch of Exception does not catch it; callers must catch this type or
	 * Throwable.
	 */
	private final int mCode;

	/**
	 * Constructor
	 * 
	 * @param throwable as cause of occurred exception
	 * @param errCode of occurred exception
	 */
	public WagCheckoutContextException(final Throwable throwable, final int errCode) {
		// Throwable(cause) sets the detail message to the cause's toString when the cause is not
		// null, so getMessage appends that text after the code's text.
		super(throwable);
		mCode = errCode;
	}

	/**
	 * Constructor; the error type is not kept.
	 * 
	 * @param errCode of occurred exception
	 * @param errType of occurred exception
	 */
	public WagCheckoutContextException(final int errCode, final int errType) {
		// No cause or detail message is set, so getMessage returns only the code's text.
		mCode = errCode;
	}

	/**
	 * Constructor
	 * 
	 * @param errCode of occurred exception
	 */
	public WagCheckoutContextException(final int errCode) {
		mCode = errCode;
	}

	/**
	 * Constructor
	 * 
	 * @param message, contains detail message if available
	 * @param errCode
	 */
	public WagCheckoutContextException(final String message, final int errCode) {
		// The message is shown after the code's text, separated by "ERROR : ".
		super(message);
		mCode = errCode;
	}

	/**
	 * Returns error code associated with this exception.
	 * 
	 * @return error code
	 */
	public int getErrorCode() {

		return mCode;
	}

	/**
	 * Return the detail message.
	 * 
	 * @return detail message
	 */
	@Override
	public String getMessage() {
		String errMessage = getErrorCodeRelatedMessage(mCode);
		// TextUtils.isEmpty treats null and "" alike, so both give the code's text alone.
		if (TextUtils.isEmpty(super.getMessage())) {
			return errMessage + "";
		} else {
			// No space or separator is added before "ERROR : ". For example, code 909 with message
			// "timeout" gives "Upload failed.ERROR : timeout".
			StringBuilder errorMessage = new StringBuilder(errMessage).append(
					"ERROR : ").append(super.getMessage());
			return errorMessage.toString();
		}
	}

	/**
	 * Returns error message associated with error code.
	 * 
	 * @param errCode
	 * @return error message, empty for codes without one
	 */

	private String getErrorCodeRelatedMessage(int errCode) {

		String errCodeRelatedMsg = "Unknown error";

		switch (errCode) {

		case ERR_CODE_JSON_EXCEPTION:
			errCodeRelatedMsg = "Invalid JSON format received from server.";
			break;

		case ERR_CODE_SIGNATURE_EXCEPTION:
			errCodeRelatedMsg = "Error in encrypting API key. Invalid Signature. Please contact Acme Photo.";
			break;

		case ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT:
			errCodeRelatedMsg = "Maximum upload limit count is reached.";
			break;

		case ERR_CODE_ALREADY_INITIALIZED:
			errCodeRelatedMsg = "SDK is already initialized.";
			break;

		case ERR_CODE_NOT_INITIALIZED:
			errCodeRelatedMsg = "SDK is not Initialized.";
			break;

		case ERR_CODE_INITIALIZATION:
			errCodeRelatedMsg = "Problem when initalize the SDK.";
			break;

		case ERR_CODE_FILE_ALREADY_ADDED:
			errCodeRelatedMsg = "Image already uploaded to server.";
			break;

		case ERR_CODE_UPLOAD_CANCELED:
			errCodeRelatedMsg = "Upload cancelled.";
			break;

		case ERR_CODE_UPLOAD_FAILED:
			errCodeRelatedMsg = "Upload failed.";
			break;

		case ERR_CODE_HTTP:
			errCodeRelatedMsg = "Server unavailable.";
			break;

		case ERR_CODE_EMPTY_CART:
			errCodeRelatedMsg = "No file in the cart.";
			break;

		case ERR_CODE_INVALID_API_KEY:
			errCodeRelatedMsg = "Invalid API key.";
			break;

		case ERR_CODE_INVALID_AFFILIATE_ID:
			errCodeRelatedMsg = "Invalid affiliate id.";
			break;

		case ERR_CODE_INVALID_ENVIROLMENT:
			errCodeRelatedMsg = "Invalid environment argument while initializing SDK.";
			break;

		case ERR_CODE_INVALID_SEVER_URL:
			errCodeRelatedMsg = "Invalid Server URL.";
			break;

		case ERR_CODE_INVALID_IMAGE:
			errCodeRelatedMsg = "Invalid image file/no image available.";
			break;

		case ERR_CODE_EMPTY_FILE:
			errCodeRelatedMsg = "Empty image file.";
			break;

		case ERR_CODE_ILLEGAL_STATE:
			errCodeRelatedMsg = "Illegal SDK state. Upload is already in progress.";
			break;

		case ERR_CODE_EXCEED_BATCH_IMAGE_COUNT:
			// The 5 here is literal text and does not follow WagCheckoutContext.MAX_BATCH_SIZE.
			errCodeRelatedMsg = "No of images in a batch exceeded current limit of 5.";
			break;

		case ERR_CODE_UNSUPPORTED_IMAGE_FORMAT:
			errCodeRelatedMsg = "Unsupported image format.";
			break;

		case ERR_CODE_NO_FILES_TO_UPLOAD:
			errCodeRelatedMsg = "There is no file to upload. All images have been uploaded already.";
			break;

		case ERR_CODE_START_UPLOAD_SERVICE:
			errCodeRelatedMsg = "Problem to start background image upload service.";
			break;

		case ERR_CODE_NULL_ANDROID_CONTEXT:
			errCodeRelatedMsg = "Android Context is null. It  must be valid android context.";
			break;
			
		case ERR_CODE_NETWORK_UNAVAILABLE:
			errCodeRelatedMsg = "SDK unable to connect to the Internet due to a weak or unavailable signal. Please try again later.";
			break;

		// Codes with no case, including ERR_CODE_INVALID_IMAGE_URL and ERR_CODE_UNKNOWN, map to an
		// empty string. getMessage then returns "" or "ERROR : " followed by the detail message.
		default:
			errCodeRelatedMsg = "";
			break;
		}

		return errCodeRelatedMsg;
	}

}
