/*
 * Lays out clickable tag labels as a vertical stack of centred rows, three tags per row. Padding
 * and margins are randomised, and backgrounds cycle through six drawables starting from a random
 * one. setTags rebuilds all children on every call. setTagOnClickListener must be called before
 * setTags, because each label takes the listener that is current when it is created.
 */
package com.veltenia.ulike.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltenia.ulike.R;

import java.util.List;
import java.util.Random;

public class TagView extends LinearLayout {

    private static final int[] BG_COLORS = new int[]{
            R.drawable.bg_tag1,
            R.drawable.bg_tag2,
            R.drawable.bg_tag3,
            R.drawable.bg_tag4,
            R.drawable.bg_tag5,
            R.drawable.bg_tag6,};
    /**
     * Cycling cursor into BG_COLORS; it is reset to a random start on each setTags call and
     * advanced once per tag.
     */
    private int randomTagBackgroundResIndex;

    private View.OnClickListener tagOnClickListener;

    public TagView(Context context) {
        super(context);
        init(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setTagOnClickListener(View.OnClickListener onClickListener) {
        this.tagOnClickListener = onClickListener;
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
    }

    @SuppressWarnings("ResourceAsColor")
    public void setTags(List<String> tags) {
        removeAllViews();
        // Null or empty input leaves the view empty, since the old children were already removed.
        if (tags == null || tags.size() == 0) {
            return;
        }
        randomTagBackgroundResIndex = new Random().nextInt(BG_COLORS.length);
        LinearLayout rowView = null;
        final int tagPaddingTopBottom = dip2px(10);
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i);
            // Tag i goes in row i / 3 and column i % 3; e.g. with 7 tags, tag 6 starts row 2 and
            // is also the last tag, so it gets no right margin.
            boolean isFirstRow = i < 3;
            boolean isFirstColumn = i % 3 == 0;
            boolean isLastColumn = i % 3 == 2 || i == tags.size() - 1;//每行最后一个或者最后一个标签
            if (isFirstColumn) {//每一行的第1个，创建新的水平线性布局
                // Index 0 is always a first column, so rowView is assigned before any tag is added
                // to it.
                rowView = new LinearLayout(getContext());
            }

            TextView textView = new TextView(getContext());
            textView.setText(tag);
            textView.setTextColor(0xFF616161);
            textView.setOnClickListener(tagOnClickListener);
            // Horizontal padding is a random 8 to 31 dp per tag, drawn from a new Random each
            // time.
            int paddingLeftRight = dip2px(8 + new Random().nextInt(24));
            textView.setPadding(paddingLeftRight, tagPaddingTopBottom, paddingLeftRight, tagPaddingTopBottom);

            int tagBackground = tagBackgroundRes();
            textView.setBackgroundResource(tagBackground);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (!isLastColumn) {
                // The gap to the next tag is 10 to 29 dp; the last tag in a row or in the list
                // gets none, so centred rows carry no trailing space.
                layoutParams.rightMargin = dip2px(10 + new Random().nextInt(20));
            }
            // The top margin is a random 4 to 27 dp per tag, so tags within a row sit at uneven
            // heights.
            layoutParams.topMargin = dip2px(4 + new Random().nextInt(24));
            rowView.addView(textView, layoutParams);
            // A row is attached when its first tag is added; later tags in that row go into the
            // already attached row.
            if (isFirstColumn) {
                LayoutParams rowViewLayoutParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if (!isFirstRow) {
                    rowViewLayoutParams.topMargin = dip2px(8);
                }
                rowViewLayoutParams.gravity = Gravity.CENTER;
                addView(rowView, rowViewLayoutParams);
            }
        }
    }

    private int dip2px(float dipValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (dipValue * scale + 0.5f);
    }

    private int tagBackgroundRes() {
        // The post-increment followed by modulo keeps the index within 0 to 5, e.g. a start of 4
        // gives backgrounds 4, 5, 0, 1.
        return BG_COLORS[randomTagBackgroundResIndex++ % BG_COLORS.length];
    }
}
