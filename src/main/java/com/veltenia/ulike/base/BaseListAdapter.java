/*
 * Adapter base that keeps a data list and a LayoutInflater for subclasses, which supply getView.
 */
package com.veltenia.ulike.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	private List<T> mData;

	public BaseListAdapter(Context context) {
		this(context, null);
	}

	public BaseListAdapter(Context context, List<T> data) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	/**
	 * setData keeps a copy, so appendData never grows the caller's list; a list given to the
	 * constructor is kept as it is.
	 */
	public void setData(List<T> data) {
		mData = data == null ? null : new ArrayList<T>(data);
		notifyDataSetChanged();
	}

	/**
	 * With no list yet, appending acts like setData; a null append changes nothing.
	 */
	public void appendData(List<T> data) {
		if (mData == null) {
			setData(data);
		} else if (data != null) {
			mData.addAll(data);
			notifyDataSetChanged();
		}
	}

	public List<T> getData() {
		return mData;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public T getItem(int position) {
		// With no data set getCount is 0, so a list view does not call this.
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
