/*
 * Shows a new BookReviewFragment through BaseActivity.showFragment every time the screen is
 * created, passing the saved state along.
 */
package com.veltenia.ulike.review;

import android.os.Bundle;

import com.veltenia.ulike.base.BaseActivity;

/** Hosts BookReviewFragment with the "bookId" extra; the fragment sets the result. */
public class BookReviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(savedInstanceState, new BookReviewFragment());
    }
}
