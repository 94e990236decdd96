/*
 * Screen for writing a review of one book. The user picks a star rating and types text, and a tap
 * on the review button checks both, then restarts a loader. The loader builds an
 * AddBookReviewRequest from the current view state and the user's token. When a Review comes back,
 * the host activity gets RESULT_OK with the returned rating and the book id, and then finishes.
 */
package com.veltenia.ulike.review;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.inject.Inject;
import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseFragment;
import com.veltenia.ulike.base.RequestLoader;
import com.veltenia.ulike.user.UserCenter;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class BookReviewFragment extends BaseFragment implements View.OnClickListener,
        RatingBar.OnRatingBarChangeListener, LoaderManager.LoaderCallbacks<Review> {
    @Inject
    private UserCenter userCenter;
    private long bookId = -1;
    /**
     * Stays -1 until the rating bar reports a change; onClick treats any negative value as no
     * rating chosen.
     */
    private int rating = -1;
    @InjectView(R.id.comment)
    private EditText editTextComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is read from the "bookId" argument; the value -1 aborts creation with an
        // exception.
        bookId = getArguments().getLong("bookId");
        if (bookId == -1) {
            throw new IllegalStateException("null book not supported!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_review, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.review).setOnClickListener(this);
        ((RatingBar) view.findViewById(R.id.rating_star)).setOnRatingBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Checks run in order, rating first and then a non-empty comment. Only when both pass is
        // anything sent.
        if (rating < 0) {
            Toast.makeText(getActivity(), "请添加评分", Toast.LENGTH_SHORT).show();
        } else {
            String comment = editTextComment.getText().toString();
            if (TextUtils.isEmpty(comment)) {
                Toast.makeText(getActivity(), "评价不能为空", Toast.LENGTH_SHORT).show();
            } else {
                // restartLoader is used, not initLoader, so each tap builds a fresh request from
                // the current text and rating instead of reusing a finished load.
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        Ln.d("onRatingChanged:" + rating);
        // The float is truncated, so 3.5 stars becomes 3.
        this.rating = (int) rating;
    }

    @Override
    public Loader<Review> onCreateLoader(int id, Bundle args) {
        // The checkbox is read when the loader is created, so its state at the moment of the tap
        // is what gets sent.
        CheckBox anonymouslyCheckBox = (CheckBox) getView().findViewById(R.id.anonymously);
        boolean anonymously = anonymouslyCheckBox.isChecked();
        AddBookReviewRequest request = new AddBookReviewRequest(bookId,
                editTextComment.getText().toString(), rating, anonymously,
                userCenter.getToken());
        return new RequestLoader<Review>(getActivity(), request);
    }

    @Override
    public void onLoadFinished(Loader<Review> loader, Review data) {
        // Returns early when the fragment is detached or no Review came back, which leaves the
        // screen open.
        if (null == getActivity() || null == data) {
            return;
        }
        Intent result = new Intent();
        result.putExtra("rating", data.star);
        result.putExtra("bookId", bookId);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    @Override
    public void onLoaderReset(Loader<Review> loader) {

    }
}
