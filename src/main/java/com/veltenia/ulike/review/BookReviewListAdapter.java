/*
 * List adapter for reviews. Each row shows a nickname (masked when anonymous or missing), the
 * date, the stars and the comment. Comments over 100 characters are cut, with a "more" marker that
 * expands on tap. A folded row is its own click target and carries its Review as the tag that
 * onClick reads.
 */
package com.veltenia.ulike.review;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseListAdapter;

import java.util.List;

public class BookReviewListAdapter extends BaseListAdapter<Review> implements View
        .OnClickListener {
    public BookReviewListAdapter(Context context, List<Review> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored. Listener, tag and
        // visibility are still set in both branches below.
        View view = mInflater.inflate(R.layout.listitem_book_review, parent, false);
        Review item = getItem(position);
        Review.DeviceView deviceView = item.deviceView;
        // This placeholder is kept when the review is anonymous, has no device info, or has an
        // empty nickname.
        String nickname = "****";
        if (!item.anonymous && null != deviceView && !TextUtils.isEmpty(deviceView.nickname)) {
            nickname = deviceView.nickname;
        }
        ((TextView) view.findViewById(R.id.reviewer))
                .setText(nickname);
        ((TextView) view.findViewById(R.id.review_date)).setText(item.createTime);
        ((RatingBar) view.findViewById(R.id.rating_star)).setRating(item.star);
        // 如果评论字数超过 100 字，折叠并显示"更多"
        if (!TextUtils.isEmpty(item.comment) && item.comment.length() > 100) {
            view.setOnClickListener(this);
            view.setTag(item);
            view.findViewById(R.id.more_comment).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.comment)).setText(item.comment.substring(0, 100));
        } else {
            view.setOnClickListener(null);
            view.setTag(null);
            view.findViewById(R.id.more_comment).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.comment)).setText(item.comment);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // 1. 隐藏"更多评论"按钮，这里为了简便直接全部展开
        v.findViewById(R.id.more_comment).setVisibility(View.GONE);
        // 2. 填充完整评论内容
        Review item = (Review) v.getTag();
        ((TextView) v.findViewById(R.id.comment)).setText(item.comment);
    }
}
