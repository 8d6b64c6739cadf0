package com.calberel.quickprint.sdk.util;

/**
 *
 * This is Constants class which contains all the constant strings

 */

public final class Constants {
    /** SDK version string */
	public static final String SDK_VERSION = "3.3";
	/**
	 * Not final, so any code may reassign these shared values.
	 */
	public static String sApiKey = "";

	public static String sAffiliateId = "YOUR_AFFILIATE_ID";

}
