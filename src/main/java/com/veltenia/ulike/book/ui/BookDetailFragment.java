/*
 * Shows a book's detail screen from a Book passed as the "book" argument, then fills in more from
 * the server. The argument copy supplies the first view state. Loaders then fetch the full detail,
 * reviews and recommendations; when neither source has a cover, a Douban lookup runs and its cover
 * is shown and written back to the server. The field book is shared by all callbacks and is
 * replaced by the loaded detail, so later actions use the server copy. Clicks open a preview,
 * expand the summary, or ask for the book, which needs a login.
 */
package com.veltenia.ulike.book.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.veltenia.ulike.R;
import com.veltenia.ulike.Ulike;
import com.veltenia.ulike.base.BaseFragment;
import com.veltenia.ulike.base.RequestLoader;
import com.veltenia.ulike.base.VolleyRequest;
import com.veltenia.ulike.book.request.Book;
import com.veltenia.ulike.book.request.BookDetailRequest;
import com.veltenia.ulike.book.request.UpdateBookCoverRequest;
import com.veltenia.ulike.douban.DoubanBook;
import com.veltenia.ulike.douban.DoubanBookRequest;
import com.veltenia.ulike.recommendation.BookRecommendationListAdapter;
import com.veltenia.ulike.recommendation.BookRecommendationsRequest;
import com.veltenia.ulike.review.BookReviewListAdapter;
import com.veltenia.ulike.review.BookReviewListRequest;
import com.veltenia.ulike.review.Review;
import com.veltenia.ulike.search.FetchBookRequest;
import com.veltenia.ulike.user.OauthLoginFragment;
import com.veltenia.ulike.user.UserCenter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.Strings;

public class BookDetailFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Book>, View.OnClickListener {
    /**
     * These IDs keep the loaders apart in the fragment's LoaderManager; the Douban one is started
     * only from onLoadFinished.
     */
    private static final int LOADER_ID_DETAIL = 0;
    private static final int LOADER_ID_REVIEW_LIST = 1;
    private static final int LOADER_ID_RECOMMENDATION_LIST = 2;
    private static final int LOADER_ID_DOUBAN_BOOK = 3;
    /**
     * Starts as the argument copy and is replaced by the server detail once loaded; it is never
     * null after onCreate.
     */
    private Book book;
    @InjectView(R.id.cover)
    private ImageView bookCover;
    @InjectView(R.id.cover_unavailable)
    private View bookCoverUnavailable;
    @InjectView(R.id.summary)
    private TextView summaryText;
    @InjectView(R.id.review_list)
    private LinearLayout reviewList;
    @InjectView(R.id.recommendation_list)
    private LinearLayout recommendationList;
    @Inject
    private UserCenter userCenter;

    /**
     * Takes the first name and strips its last extension: ["Dune.epub"] gives "Dune", ["a.b.txt"]
     * gives "a.b". A leading dot is kept because lastIndex must be above 0, and a null or empty
     * list gives null.
     */
    public static String bookName(List<String> names) {
        String name = null;
        if (names != null && names.size() > 0) {
            name = names.get(0);
        }
        if (name != null) {
            int lastIndex = name.lastIndexOf(".");
            if (lastIndex > 0) {
                name = name.substring(0, lastIndex);
            }
        }
        return name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or null book fails fast here rather than later in the views.
        book = (Book) getArguments().getSerializable("book");
        if (book == null) {
            throw new IllegalStateException("null book not supported!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_book_detail, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.preview).setOnClickListener(this);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating);
        // Fills the views from the argument book so the screen is usable before the detail load
        // returns; the name here joins all names, while onLoadFinished later shows only
        // bookName().
        ratingBar.setRating(book.star);
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(Strings.join(" ", book.names));
        view.findViewById(R.id.ask_book).setOnClickListener(this);
        briefSummary();
        // The owner shown is always this fixed placeholder text, and the resource string is
        // rendered as HTML.
        String owner = "匿名";
        String lastShareOwner = getString(R.string.last_share_owner, owner);
        ((TextView) view.findViewById(R.id.last_share_owner)).setText(Html.fromHtml(lastShareOwner));
        String strOwnerCount = String.valueOf(book.ownerCount);
        ((TextView) view.findViewById(R.id.book_owner_count)).
                setText(Html.fromHtml(getString(R.string.book_owner_count, strOwnerCount + "人")));
        // Without a cover URL the cover-unavailable view stays visible until a load finds one.
        if (!TextUtils.isEmpty(book.coverUrl)) {
            showBookCover(book.coverUrl);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with the same ID, so a recreated view gets the
        // cached result instead of a new request.
        getLoaderManager().initLoader(LOADER_ID_DETAIL, null, this);
        getLoaderManager().initLoader(LOADER_ID_REVIEW_LIST, null, new BookReviewListLoaderCallbacks());
        getLoaderManager().initLoader(LOADER_ID_RECOMMENDATION_LIST, null, new BookRecommendationListLoaderCallbacks());
    }

    /**
     * Picasso loads asynchronously, and fit() waits until the ImageView is measured; the
     * visibility swap happens at once, before the image arrives.
     */
    private void showBookCover(String coverUrl) {
        Picasso.with(getActivity())
                .load(coverUrl)
                .fit()
                .centerCrop()
                .into(bookCover);
        bookCover.setVisibility(View.VISIBLE);
        bookCoverUnavailable.setVisibility(View.GONE);
    }

    private void briefSummary() {
        if (!TextUtils.isEmpty(book.summary)) {
            // Shows at most the first 50 characters and makes the view a click target that expands
            // it; the else branch removes the listener so an empty summary cannot reach
            // moreSummary.
            summaryText.setText(book.summary.substring(0, Math.min(book.summary.length(), 50)));
            summaryText.setGravity(Gravity.LEFT);
            summaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
            summaryText.setOnClickListener(this);
        } else {
            summaryText.setText("暂无简介");
            summaryText.setGravity(Gravity.CENTER);
            summaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            summaryText.setOnClickListener(null);
        }
    }

    private void moreSummary() {
        // Expects a non-empty summary, which holds because only briefSummary installs this click
        // path; shows up to 500 characters and drops the listener so it expands once.
        summaryText.setText(book.summary.substring(0, Math.min(book.summary.length(), 500)));
        summaryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        summaryText.setOnClickListener(null);
    }

    @Override
    public Loader<Book> onCreateLoader(int id, Bundle args) {
        // Serves only LOADER_ID_DETAIL, since the other loaders have their own callbacks, so id
        // and args are ignored.
        BookDetailRequest detailRequest = new BookDetailRequest(book.id);
        return new RequestLoader<>(getActivity(), detailRequest);
    }

    @Override
    public void onLoadFinished(Loader<Book> loader, Book data) {
        // The load can finish after the view is destroyed; nothing is updated then.
        if (getView() == null) {
            return;
        }
        if (data == null)
            return;

        // Checks the argument copy before it is replaced below; if the argument already had a
        // cover, it stays and the server's is not applied.
        if (TextUtils.isEmpty(book.coverUrl)) {
            // When neither source has a cover, the Douban lookup starts as a fallback.
            if (TextUtils.isEmpty(data.coverUrl)) {
                // still not available
                getLoaderManager().initLoader(LOADER_ID_DOUBAN_BOOK, null, new DoubanBookLoaderCallbacks());
            } else {
                showBookCover(data.coverUrl);
            }
        }

        // From here on all callbacks and clicks use the server copy, including book.md5 for the
        // cover update.
        book = data;
        String strOwnerCount = String.valueOf(book.ownerCount);
        ((TextView) getView().findViewById(R.id.book_owner_count)).
                setText(Html.fromHtml(getString(R.string.book_owner_count, strOwnerCount + "人")));
        ((TextView) getView().findViewById(R.id.name)).setText(bookName(book.names));
        // Re-run so the summary text and its click listener match the new data.
        briefSummary();
    }

    @Override
    public void onLoaderReset(Loader<Book> loader) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.preview) {
            // Passes the summary as the preview text.
            Intent intent = new Intent(getActivity(), BookPreviewActivity.class);
            intent.putExtra("text", book.summary);
            startActivity(intent);
        } else if (v.getId() == R.id.summary) {
            moreSummary();
        } else if (v.getId() == R.id.ask_book) {
            askBook();
        }
    }

    private void askBook() {
        if (!userCenter.isLogin()) {
            // When not logged in, shows the login dialog and sends nothing; the user has to tap
            // again after logging in.
            OauthLoginFragment.show(getFragmentManager());
        } else {
            FetchBookRequest request = new FetchBookRequest(book.id, userCenter.getToken(), new VolleyRequest.Callbacks<Integer>() {
                @Override
                public void onResponse(Integer result) {
                    // The fragment may be detached by the time the reply arrives; a null count is
                    // dropped.
                    if (getActivity() == null || result == null) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(), SearchProgressActivity.class);
                    // The returned count goes to the progress screen as num, together with the
                    // book ID.
                    intent.putExtra("num", result.intValue());
                    intent.putExtra("bookId", book.id);
                    startActivity(intent);
                }

                @Override
                public void onError(VolleyError error) {
                    // Prefers the wrapped cause's message; an empty message shows no toast.
                    String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
                    if (getActivity() != null && !TextUtils.isEmpty(message)) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Queued on the app-wide Volley queue; the callbacks above run when it completes.
            Ulike.getInstance().addToRequestQueue(request.createRequest());
        }
    }

    private class BookReviewListLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Review>> {
        @Override
        public Loader<List<Review>> onCreateLoader(int id, Bundle args) {
            BookReviewListRequest request = new BookReviewListRequest(book.id, userCenter.getToken());
            // At most 20 reviews are requested.
            request.setLimit(20);
            return new RequestLoader<>(getActivity(), request);
        }

        @Override
        public void onLoadFinished(Loader<List<Review>> loader, List<Review> data) {
            // A request failure, a null result or an empty list leaves the review section hidden.
            Exception exception = ((RequestLoader) loader).getException();
            if (exception == null && data != null && data.size() > 0) {
                getView().findViewById(R.id.review_container).setVisibility(View.VISIBLE);
                BookReviewListAdapter adapter = new BookReviewListAdapter(getActivity(), data);
                // Rows are built through the adapter and added straight into a LinearLayout, so
                // every row is inflated at once.
                for (int i = 0; i < adapter.getCount(); i++) {
                    View view = adapter.getView(i, null, reviewList);
                    reviewList.addView(view);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Review>> loader) {

        }
    }

    private class BookRecommendationListLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Book>> {
        @Override
        public Loader<List<Book>> onCreateLoader(int id, Bundle args) {
            BookRecommendationsRequest request = new BookRecommendationsRequest(book.id);
            return new RequestLoader<>(getActivity(), request);
        }

        @Override
        public void onLoadFinished(Loader<List<Book>> loader, List<Book> data) {
            Exception exception = ((RequestLoader) loader).getException();
            if (exception == null && data != null && data.size() > 0) {
                getView().findViewById(R.id.recommendation_container).setVisibility(View.VISIBLE);
                BookRecommendationListAdapter adapter = new BookRecommendationListAdapter(getActivity(), data);
                for (int i = 0; i < adapter.getCount(); i++) {
                    View view = adapter.getView(i, null, recommendationList);
                    recommendationList.addView(view);

                    // Captured per row so each click opens the detail screen of its own book.
                    final Book recommendationBook = adapter.getItem(i);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BookDetailActivity.startBookDetailActivity(getActivity(), recommendationBook);
                        }
                    });
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Book>> loader) {
        }
    }

    private class DoubanBookLoaderCallbacks implements LoaderManager.LoaderCallbacks<DoubanBook> {
        @Override
        public Loader<DoubanBook> onCreateLoader(int id, Bundle args) {
            // Searches Douban by the first name without its extension.
            DoubanBookRequest request = new DoubanBookRequest(bookName(book.names));
            return new RequestLoader<>(getActivity(), request);
        }

        @Override
        public void onLoadFinished(Loader<DoubanBook> loader, DoubanBook data) {
            Exception exception = ((RequestLoader) loader).getException();
            // Gives up quietly on a failure or when no small image URL came back, leaving the
            // cover placeholder in place.
            if (exception != null || data == null || data.images == null || TextUtils.isEmpty(data.images.small)) {
                return;
            }
            String coverUrl = data.images.small;
            showBookCover(coverUrl);
            // The cover update takes a list of MD5s; here it carries only this book's MD5, with
            // the Douban title.
            List<String> md5s = new ArrayList<>();
            md5s.add(book.md5);
            UpdateBookCoverRequest updateBookCoverRequest = new UpdateBookCoverRequest(md5s, coverUrl, data.title,
                    new VolleyRequest.Callbacks<Integer>() {
                        @Override
                        public void onResponse(Integer integer) {
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // A failed cover update is only logged; the cover is already shown
                            // locally.
                            Ln.e(error);
                        }
                    });
            Ulike.getInstance().addToRequestQueue(updateBookCoverRequest.createRequest());
        }

        @Override
        public void onLoaderReset(Loader<DoubanBook> loader) {

        }
    }
}
