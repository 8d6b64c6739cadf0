package com.calberel.quickprint.sdk.html5;

import com.calberel.quickprint.sdk.connection.HttpPoster;

/**
 * Exception class to hold the exceptions of Calberel checkout process.
 */
public class HTML5CheckoutException extends HttpPoster.HttpPosterException {
	/**
	 * Codes 400 to 404 show which find-URL field was missing. 906 covers the storage fields.
	 */
	private int mErrorCode;
	private String mErrorMessage;
	
	/** Error - Token Missing */
	public static final int ERR_TOKEN_MISSING = 400;
	
	/** Error - Template Missing */
	public static final int ERR_TEMPLATE_MISSING = 401;
	
	/** Error - Upload limit Missing */
	public static final int ERR_UPLOAD_LIMIT_MISSING = 404;
		
	/** Error - Landing URL Missing */
	public static final int ERR_LANDING_URL_MISSING = 403;
	
	//Generic error code
	public static final int ERR_GENERAL = 906;
	
	public HTML5CheckoutException(int errorCode){
		super(errorCode);
		mErrorCode = errorCode;
	}
	
	public HTML5CheckoutException(int errorCode, String errorMessage){
		super(errorCode, errorMessage);
		this.mErrorCode = errorCode;
		this.mErrorMessage = errorMessage;
	}
	
	/*
	 * Gets the message as String.
	 */
	@Override
	public String getMessage(){
		// With no message, the code itself becomes the message, e.g. ERR_TOKEN_MISSING gives
		// "400".
		if(mErrorMessage == null){
			return mErrorCode+"";
		} else{
			return mErrorMessage;
		}
	}
	
	@Override
	public int getErrorCode(){
		return mErrorCode;
	}
}
