/*
 * Hosts BookShareListFragment full screen with the intent extras as its arguments.
 */
package com.veltenia.ulike.book.ui;

import android.os.Bundle;

import com.veltenia.ulike.base.BaseActivity;

public class BookShareListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(savedInstanceState, new BookShareListFragment());
    }
}
