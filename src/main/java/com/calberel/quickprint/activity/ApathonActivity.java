/*
 * Activity that, when created, shows the apathon layout and does nothing else.
 */
package com.calberel.quickprint.activity;

import android.app.Activity;
import android.os.Bundle;

public class ApathonActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apathon);
	}


}
