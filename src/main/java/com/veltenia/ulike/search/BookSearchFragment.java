/*
 * Runs the book search screen: a search box and hot-word tags at the top, with a child
 * BookSearchListFragmentV2 showing grouped results. The IME search action, the search button and a
 * tapped hot-word tag all go through beginSearch. It stores searchText, clears the shown results,
 * hides the hot words and calls search, which queues a SearchBookRequestV2. A response is passed
 * to the child fragment, and then fetchCovers queues one DoubanBookVolleyRequest for each group
 * lacking a cover; any cover found is written into the adapter's books and reported with
 * UpdateBookCoverRequest. A loader fetches hot words into bookStore, and askBook sends a
 * FetchBookRequest and then opens SearchProgressActivity.
 */
package com.veltenia.ulike.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.veltenia.ulike.R;
import com.veltenia.ulike.Ulike;
import com.veltenia.ulike.base.BaseFragment;
import com.veltenia.ulike.base.RequestLoader;
import com.veltenia.ulike.base.VolleyRequest;
import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.request.Book;
import com.veltenia.ulike.book.request.UpdateBookCoverRequest;
import com.veltenia.ulike.book.ui.SearchProgressActivity;
import com.veltenia.ulike.douban.DoubanBook;
import com.veltenia.ulike.douban.DoubanBookVolleyRequest;
import com.veltenia.ulike.user.OauthLoginFragment;
import com.veltenia.ulike.user.UserCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class BookSearchFragment extends BaseFragment implements TextView.OnEditorActionListener, TextWatcher,
        View.OnClickListener, LoaderManager.LoaderCallbacks<List<String>> {

    /**
     * Fallback hot words, used when bookStore holds no stored list.
     */
    private static final String[] HINTS = { "总裁", "白夜行", "都市", "修仙", "重生", "霸道", "房客", "三体",
        "阿尼玛", "异能", "自控力", "解忧杂货店", "深夜食堂", "极简欧州史" };

    private EditText       editTextSearch;

    /**
     * The query of the latest beginSearch, reused by search and loadNextPage.
     */
    private String         searchText;

    @Inject
    private InputMethodManager inputMethodManager;

    @Inject
    private BookStore      bookStore;

    @Inject
    private UserCenter     userCenter;

    @InjectView(R.id.hot_search)
    private TagView        hotSearchView;

    private LinearLayout   hotSearchContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editTextSearch = (EditText) view.findViewById(R.id.edit_text_search);
        editTextSearch.setOnEditorActionListener(this);
        // Puts the cursor after any existing text so typing appends to it.
        editTextSearch.setSelection(editTextSearch.getText().length());
        view.findViewById(R.id.btn_search).setOnClickListener(this);
        editTextSearch.addTextChangedListener(this);

        hotSearchContainer = (LinearLayout) view.findViewById(R.id.hot_search_container);
    }

    /**
     * Runs before the loader has delivered anything, so it shows the words saved in bookStore by
     * an earlier load, or HINTS when there are none.
     */
    private void showHotSearch() {
        List<String> words = bookStore.getHotSearchWords();
        if (words == null || words.size() == 0) {
            words = Arrays.asList(HINTS);
        }
        // The list is never empty here thanks to the fallback, so nextInt gets a positive bound
        // and one word becomes the box's hint.
        int defaultIndex = new Random().nextInt(words.size());
        editTextSearch.setHint(words.get(defaultIndex));

        hotSearchView.setTagOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String text = ((TextView) view).getText().toString();
                editTextSearch.setText(text);
                editTextSearch.setSelection(editTextSearch.getText().length());
                // A tapped tag becomes the query text, with the cursor at its end, and is searched
                // at once.
                beginSearch(text);
            }
        });

        hotSearchView.setTags(words);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only on first creation: after recreation the fragment manager restores the child, and
        // adding it again would place a second result fragment in the container.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.fragment_search_result, new BookSearchListFragmentV2()).commit();
        }

        showHotSearch();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the search action; other actions go on to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            beginSearch(editTextSearch.getText().toString());
            return true;
        }

        return false;
    }

    public void loadNextPage(int page) {
        // The page argument is not passed on, so this sends the same request as search for the
        // current searchText.
        search();
    }

    private void hideSoftInputKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
    }

    private void beginSearch(String text) {
        hideSoftInputKeyboard();
        // An empty query falls back to the hint, which is a hot word from showHotSearch, and puts
        // it in the box so the user sees what was searched.
        if (TextUtils.isEmpty(text)) {
            text = editTextSearch.getHint().toString();
            editTextSearch.setText(text);
            editTextSearch.setSelection(editTextSearch.getText().length());
        }
        this.searchText = text;
        Ln.d("search text:%s", searchText);

        // The instanceof test also fails when no fragment is in the container, so a missing child
        // is skipped.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_search_result) instanceof BookSearchListFragmentV2) {
            BookSearchListFragmentV2 fragment = (BookSearchListFragmentV2) getChildFragmentManager().findFragmentById(
                    R.id.fragment_search_result);
            BookSearchExpandableListAdapter adapter = fragment.getListAdapter();

            // Both branches hide the list, and the first also clears the old groups so they are
            // not shown while the new request runs.
            if (adapter != null && adapter.getGroupCount() != 0) {
                adapter.setData(null);
                fragment.setListShown(false);
            } else {
                fragment.setListShown(false);
            }
        }

        hotSearchContainer.setVisibility(View.GONE);
        search();
    }

    private void search() {
        SearchBookRequestV2 request = new SearchBookRequestV2(searchText,
                new VolleyRequest.Callbacks<List<Pair<SearchResultKey, List<Book>>>>() {

                    @Override
                    public void onResponse(List<Pair<SearchResultKey, List<Book>>> response) {
                        // The result fragment is looked up when the response arrives, and the
                        // check keeps a response that comes after the child is gone from being
                        // used.
                        if (getChildFragmentManager().findFragmentById(R.id.fragment_search_result) instanceof BookSearchListFragmentV2) {
                            ((BookSearchListFragmentV2) getChildFragmentManager().findFragmentById(R.id.fragment_search_result))
                                    .showResults(response);
                            // Runs after showResults so cover lookups can find the groups in the
                            // adapter's data.
                            fetchCovers(response);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A null activity means the fragment is detached, so no toast or view
                        // update is attempted.
                        if (getActivity() == null) {
                            return;
                        }

                        String errorMsg;
                        // The cause's message is preferred when there is one; an empty message
                        // shows no toast.
                        if (error.getCause() == null) {
                            errorMsg = error.getMessage();
                        } else {
                            errorMsg = error.getCause().getMessage();
                        }
                        if (!TextUtils.isEmpty(errorMsg)) {
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                        }

                        // Shows the list again so the loading state ends even though no results
                        // arrived.
                        if (getChildFragmentManager().findFragmentById(R.id.fragment_search_result) instanceof BookSearchListFragmentV2) {
                            ((BookSearchListFragmentV2) getChildFragmentManager().findFragmentById(R.id.fragment_search_result))
                                    .setListShown(true);
                        }
                    }
                });

        Ulike.getInstance().addToRequestQueue(request.createRequest());
    }

    private void fetchCovers(List<Pair<SearchResultKey, List<Book>>> response) {
        if (response == null || response.size() == 0) {
            return;
        }

        for (final Pair<SearchResultKey, List<Book>> group : response) {
            String coverUrl = BookSearchExpandableListAdapter.getBookCoverUrl(group.second);
            // Groups where at least one book already has a cover are skipped, so only groups
            // without one trigger a lookup.
            if (!TextUtils.isEmpty(coverUrl)) {
                continue;
            }

            // The group key is both the lookup keyword and how the group is found again in the
            // callback.
            final String keyword = group.first.key;
            DoubanBookVolleyRequest request = new DoubanBookVolleyRequest(keyword, new VolleyRequest.Callbacks<DoubanBook>() {

                @Override
                public void onResponse(DoubanBook response) {
                    if (response == null || response.images == null || TextUtils.isEmpty(response.images.small)) {
                        return;
                    }
                    if (getChildFragmentManager().findFragmentById(R.id.fragment_search_result) instanceof BookSearchListFragmentV2) {
                        BookSearchListFragmentV2 fragment = (BookSearchListFragmentV2) getChildFragmentManager().findFragmentById(
                                R.id.fragment_search_result);
                        BookSearchExpandableListAdapter adapter = fragment.getListAdapter();
                        // The adapter's data may have been cleared by a newer search by the time
                        // this arrives, so an empty adapter ends here.
                        if (adapter == null || adapter.getData() == null || adapter.getData().size() <= 0) {
                            return;
                        }

                        List<Pair<SearchResultKey, List<Book>>> dataList = adapter.getData();
                        for (Pair<SearchResultKey, List<Book>> data : dataList) {
                            // Groups are matched by key rather than by the Pair passed in, so the
                            // cover lands in whatever list the adapter holds now; only the first
                            // matching group with books is updated.
                            if (data.first.key.equals(keyword) && data.second != null && data.second.size() > 0) {
                                BookSearchExpandableListAdapter.setBookListCoverUrl(data.second, response.images.small);
                                adapter.notifyDataSetChanged();
                                updateBookCoverUrl(data.second, response);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Ln.e(error);
                }
            });
            Ulike.getInstance().addToRequestQueue(request.createRequest());
        }
    }

    private void updateBookCoverUrl(List<Book> books, DoubanBook response) {
        // Collects the md5 of every book in the group; a null or empty list sends an empty md5
        // list.
        List<String> md5List = new ArrayList<String>();
        if (books != null && books.size() > 0) {
            for (Book book : books) {
                md5List.add(book.md5);
            }
        }
        // Sends the small image URL and the title from the same lookup; the Integer result is not
        // used.
        UpdateBookCoverRequest request = new UpdateBookCoverRequest(md5List, response.images.small, response.title,
                new VolleyRequest.Callbacks<Integer>() {

                    @Override
                    public void onResponse(Integer response) {
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Ln.e(error);
                    }
                });
        Ulike.getInstance().addToRequestQueue(request.createRequest());
    }

    @Override
    public void onClick(View v) {
        // Registered only on the search button, so any click here starts a search with the box's
        // text.
        beginSearch(editTextSearch.getText().toString());
    }

    public void askBook(final Book book) {
        // Without a login, the login fragment is shown and no request is sent.
        if (!userCenter.isLogin()) {
            OauthLoginFragment.show(getFragmentManager());
        } else {
            FetchBookRequest request = new FetchBookRequest(book.id, userCenter.getToken(), new VolleyRequest.Callbacks<Integer>() {

                @Override
                public void onResponse(Integer result) {
                    // A null result or a detached fragment leaves the book and the list as they
                    // were.
                    if (getActivity() == null || result == null) {
                        return;
                    }

                    // The adapter draws the ask button's enabled state from book.enabled, so after
                    // notifyDataSetChanged the row showing this Book has its button disabled.
                    book.enabled = false;
                    if (getChildFragmentManager().findFragmentById(R.id.fragment_search_result) instanceof BookSearchListFragmentV2) {
                        BookSearchListFragmentV2 fragment = (BookSearchListFragmentV2) getChildFragmentManager().findFragmentById(
                                R.id.fragment_search_result);
                        fragment.getListAdapter().notifyDataSetChanged();
                    }

                    Intent searchIntent = new Intent(getActivity(), SearchProgressActivity.class);
                    // The request's Integer result goes to SearchProgressActivity as "num",
                    // together with the book id.
                    searchIntent.putExtra("num", result.intValue());
                    searchIntent.putExtra("bookId", book.id);
                    startActivity(searchIntent);
                }

                @Override
                public void onError(VolleyError error) {
                    String errorMsg;
                    if (error.getCause() == null) {
                        errorMsg = error.getMessage();
                    } else {
                        errorMsg = error.getCause().getMessage();
                    }
                    // The message is taken as in search's onError, but the toast is shown only
                    // while the fragment is attached.
                    if (getActivity() != null && !TextUtils.isEmpty(errorMsg)) {
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
            });

            Ulike.getInstance().addToRequestQueue(request.createRequest());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the box brings the hot words back; non-empty text does not hide them, since
        // only beginSearch does that.
        if (s.length() == 0) {
            hotSearchContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
        // Loader 0 fetches the hot words, and its result is handled in onLoadFinished.
        HotSearchRequest request = new HotSearchRequest();
        return new RequestLoader<List<String>>(getActivity(), request);
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
        if (getActivity() == null) {
            return;
        }

        // Only non-empty lists are stored, so an empty or failed load keeps the earlier words or
        // the HINTS fallback for the next showHotSearch.
        if (data != null && data.size() > 0) {
            bookStore.setHotSearchWords(data);
        }
    }

    /**
     * Nothing is kept from the loader's data, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<List<String>> loader) {
    }

}
