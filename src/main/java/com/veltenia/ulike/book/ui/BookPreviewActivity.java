/*
 * Builds a scrolling text view in code.
 */
package com.veltenia.ulike.book.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veltenia.ulike.base.BaseActivity;

/** Shows the "text" extra. */
public class BookPreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // 16dp in pixels; e.g. density 2.0 gives 32px padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        // A missing extra leaves the view empty.
        text.setText(getIntent().getStringExtra("text"));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }
}
