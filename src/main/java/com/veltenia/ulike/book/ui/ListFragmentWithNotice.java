/*
 * Wraps the ListFragment's view in a vertical layout, with a notice on top that can be closed and
 * a pull-to-refresh container filling the rest. onScroll calls loadNextPage with the current item
 * count as the offset, and requestedOffset stops repeat requests for the same offset until a
 * refresh resets it. Subclasses supply the notice text and the loading, call onDataLoaded when a
 * page arrives, and decide when to show the notice, which starts hidden.
 */
package com.veltenia.ulike.book.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltenia.ulike.base.BaseListFragment;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A list that reloads on a pull, pages on when it is scrolled to its end, and shows a notice above
 * it until the user closes it.
 */
public abstract class ListFragmentWithNotice extends BaseListFragment implements OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

    protected PullToRefreshLayout mPullToRefreshLayout;
    protected View noticeContainer;
    /**
     * Set when the user closes the notice, for subclasses deciding whether to show it again.
     */
    protected boolean closeManually;
    /** The offset of the last page asked for, so that each page is asked for once. */
    private int requestedOffset = -1;

    /**
     * A string resource id, since it is passed to setText(int).
     */
    protected abstract int getNotice();

    /**
     * offset is the number of rows already in the adapter, e.g. 20 after a first page of 20.
     */
    protected abstract void loadNextPage(int offset);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        TextView notice = new TextView(getActivity());
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        notice.setPadding(padding, padding, padding, padding);
        notice.setText(getNotice());
        notice.setBackgroundColor(0xFFFFF3CD);
        notice.setTextColor(0xFF5D4200);
        // A tap on the notice closes it for good; a listener of its own, since the lists take
        // onClick(View) for their row buttons.
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeManually = true;
                noticeContainer.setVisibility(View.GONE);
            }
        });
        noticeContainer = notice;
        // Hidden until a subclass shows it.
        noticeContainer.setVisibility(View.GONE);
        root.addView(noticeContainer);

        mPullToRefreshLayout = new PullToRefreshLayout(getActivity());
        // super's view is the ListFragment's own layout, so getListView and setListShown keep
        // working inside the refresh container.
        mPullToRefreshLayout.addView(super.onCreateView(inflater, container, savedInstanceState));
        mPullToRefreshLayout.setOnRefreshListener(this);
        // Height 0 with weight 1 gives the list all the space left below the notice.
        root.addView(mPullToRefreshLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getListView works only once onCreateView has returned, so the listeners are attached
        // here.
        getListView().setOnScrollListener(this);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Only resets paging, so after a reload offset 20 can be asked for once more; the reload
        // itself is left to overrides.
        requestedOffset = -1;
    }

    /** Called when a page has loaded, whether or not it failed. */
    protected void onDataLoaded() {
        // Replaces the spinner ListFragment shows until the list is shown, so a failed page does
        // not leave it spinning.
        setListShown(true);
    }

    public boolean onListItemLongClick(ListView l, View view, int position, long id) {
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Routes long presses to the ListView-style hook; false reports the press as unhandled.
        return onListItemLongClick(getListView(), view, position, id);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ListAdapter adapter = getListAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // Only a list that has been scrolled (not one that fits the screen) pages on at its end.
        if (count > 0 && firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && count != requestedOffset) {
            requestedOffset = count;
            loadNextPage(count);
        }
    }
}
