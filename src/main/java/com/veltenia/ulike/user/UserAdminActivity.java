/*
 * Shows a new UserAdminFragment as this screen's content each time it is created.
 */
package com.veltenia.ulike.user;

import android.os.Bundle;

import com.veltenia.ulike.base.BaseActivity;

public class UserAdminActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(savedInstanceState, new UserAdminFragment());
	}
}
