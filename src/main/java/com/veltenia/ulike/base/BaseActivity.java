/*
 * Base for the app's activities, with a helper that puts one fragment into android.R.id.content.
 */
package com.veltenia.ulike.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import roboguice.activity.RoboFragmentActivity;

public class BaseActivity extends RoboFragmentActivity {

	/** Shows the fragment as the whole screen, with the intent's extras as its arguments. */
	protected void showFragment(Bundle savedInstanceState, Fragment fragment) {
		// On recreation the fragment manager restores the earlier fragment itself, so adding it
		// again would stack a duplicate.
		if (savedInstanceState == null) {
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
