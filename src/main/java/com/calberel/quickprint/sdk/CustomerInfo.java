package com.calberel.quickprint.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer that a checkout is made for. It is sent with the cart as the JSON object that
 * toString gives.
 */
public class CustomerInfo {

	private final String mFirstName;
	private final String mLastName;
	private final String mEmail;
	private final String mPhone;

	/**
	 * Constructor
	 * 
	 * @param firstName
	 * @param lastName
	 * @param email
	 * @param phone
	 */
	public CustomerInfo(String firstName, String lastName, String email, String phone) {
		mFirstName = firstName;
		mLastName = lastName;
		mEmail = email;
		mPhone = phone;
	}

	/**
	 * Returns the customer as a JSON object; a null value leaves its field out.
	 * 
	 * @return JSON text
	 */
	@Override
	public String toString() {
		try {
			return new JSONObject().put("firstName", mFirstName).put("lastName", mLastName)
					.put("email", mEmail).put("phone", mPhone).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
