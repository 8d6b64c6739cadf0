/*
 * Starts ApathonActivity through Robolectric's create, start and resume steps and checks that its
 * content frame holds exactly one view, a LinearLayout, as the root of its layout.
 */
package com.calberel.quickprint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calberel.quickprint.QuickPrintTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(QuickPrintTestRunner.class)
public class ApathonActivityTest {

	@Test
	public void opensWithTheApathonLayout() {
		ApathonActivity activity = Robolectric.setupActivity(ApathonActivity.class);

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof LinearLayout);
	}
}
