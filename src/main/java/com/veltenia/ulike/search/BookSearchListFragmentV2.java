/*
 * Shows grouped search results in an expandable list, with one group per SearchResultKey and that
 * group's books as children. showResults creates the adapter on its first call and appends on
 * later calls, so results accumulate. Tapping a child opens that book's detail screen. An ask
 * button click reaches onClick and is passed on to the parent BookSearchFragment.
 */
package com.veltenia.ulike.search;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListView;

import com.veltenia.ulike.base.BaseExpandableListFragment;
import com.veltenia.ulike.book.request.Book;
import com.veltenia.ulike.book.ui.BookDetailActivity;

import java.util.List;

public class BookSearchListFragmentV2 extends BaseExpandableListFragment implements View.OnClickListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnChildClickListener(this);
        // The list is marked as shown straight away, before any adapter exists.
        setListShown(true);
    }

    public void showResults(List<Pair<SearchResultKey, List<Book>>> data) {
        // The first batch builds the adapter with this fragment as its click listener; later
        // batches are appended instead of replacing the earlier ones.
        if (getListAdapter() == null) {
            final BookSearchExpandableListAdapter adapter = new BookSearchExpandableListAdapter(getActivity(), data);
            adapter.setOnClickListener(this);
            setListAdapter(adapter);

        } else {
            getListAdapter().appendData(data);
            setListShown(true);
        }
    }

    @Override
    public void onClick(final View v) {
        // The clicked view's tag is cast to Book, so a tag of any other type throws
        // ClassCastException.
        final Book book = (Book) v.getTag();
        // When the fragment is not nested in a BookSearchFragment, the click is ignored.
        if (getParentFragment() instanceof BookSearchFragment) {
            ((BookSearchFragment) getParentFragment()).askBook(book);
        }
    }

    @Override
    public BookSearchExpandableListAdapter getListAdapter() {
        return (BookSearchExpandableListAdapter) super.getListAdapter();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Book book = getListAdapter().getChild(groupPosition, childPosition);
        BookDetailActivity.startBookDetailActivity(getActivity(), book);
        return true;
    }
}
