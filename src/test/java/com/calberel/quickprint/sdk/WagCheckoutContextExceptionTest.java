/*
 * Pins down the message of WagCheckoutContextException: the text picked by the numeric code, then,
 * when a detail string or exception is given, "ERROR : " and that detail, with no space between
 * the two parts.
 */
package com.calberel.quickprint.sdk;

import static org.junit.Assert.assertEquals;

import com.calberel.quickprint.QuickPrintTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(QuickPrintTestRunner.class)
public class WagCheckoutContextExceptionTest {

	@Test
	public void messageIsTheCodesTextFollowedByTheDetail() {
		assertEquals("SDK is not Initialized.", new WagCheckoutContextException(905).getMessage());
		assertEquals("Upload failed.ERROR : timeout",
				new WagCheckoutContextException("timeout", 909).getMessage());
		// An exception detail appears as its toString, the class name, a colon and its message, as
		// "java.io.IOException: down" shows.
		assertEquals("Server unavailable.ERROR : java.io.IOException: down",
				new WagCheckoutContextException(new java.io.IOException("down"), 910).getMessage());
	}

	@Test
	public void codeWithoutACaseHasNoText() {
		assertEquals("", new WagCheckoutContextException(925).getMessage());
		assertEquals("ERROR : bad url", new WagCheckoutContextException("bad url", 999).getMessage());
	}
}
