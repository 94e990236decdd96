/*
 * Shows the about screen. It inflates its layout, writes a version label into one text view and
 * renders an HTML string resource into another.
 */
package com.veltenia.ulike.more;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseActivity;

public class AboutUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // The label is a fixed prefix followed by "1.2", so it changes only when this literal is
        // edited.
        StringBuilder builder = new StringBuilder();
        builder.append("觅书V").append("1.2");
        ((TextView) findViewById(R.id.version)).setText(builder);

        ((TextView) findViewById(R.id.about_us)).setText(Html.fromHtml
                (getString(R.string.about_us_detail)));
    }
}
