/*
 * Shows a new SearchProgressFragment through BaseActivity.showFragment on every creation, handing
 * it the saved state as well.
 */
package com.veltenia.ulike.book.ui;

import android.os.Bundle;

import com.veltenia.ulike.base.BaseActivity;

/** Hosts SearchProgressFragment with the extras "num" and "bookId". */
public class SearchProgressActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(savedInstanceState, new SearchProgressFragment());
    }
}
