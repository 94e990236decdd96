/*
 * Builds a FrameLayout holding an ExpandableListView and a centred ProgressBar and switches
 * between them: the spinner shows from onCreateView until setListAdapter or setListShown(true).
 * The views exist only after onCreateView, so setListShown and setListAdapter must not run
 * earlier.
 */
package com.veltenia.ulike.base;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Like a ListFragment, around an ExpandableListView: a progress view shows until the list is shown.
 */
public class BaseExpandableListFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {
	private ExpandableListView listView;
	private ProgressBar progressView;
	private ExpandableListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		listView = new ExpandableListView(getActivity());
		// With the group indicator off, rows show no expand arrow unless the adapter draws one.
		listView.setGroupIndicator(null);
		progressView = new ProgressBar(getActivity());
		root.addView(listView);
		root.addView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setListShown(false);
		return root;
	}

	public ExpandableListView getListView() {
		return listView;
	}

	/**
	 * Setting an adapter also reveals the list, so callers need not call setListShown(true) as
	 * well.
	 */
	public void setListAdapter(ExpandableListAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
		setListShown(true);
	}

	public ExpandableListAdapter getListAdapter() {
		return adapter;
	}

	public void setListShown(boolean shown) {
		listView.setVisibility(shown ? View.VISIBLE : View.GONE);
		progressView.setVisibility(shown ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returns false, reporting the child click as not handled.
		return false;
	}
}
