/*
 * Supplies rows for the invite-code list. Every position shows the same item layout with nothing
 * bound to it, and the count is fixed at ten, whatever items the base adapter holds.
 */
package com.veltenia.ulike.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseListAdapter;

public class InviteCodeListAdapter extends BaseListAdapter<Object> {

	public InviteCodeListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses a recycled row when the list offers one and inflates a new one only otherwise.
		if(view == null) {
			view = mInflater.inflate(R.layout.listitem_invite_code, parent, false);
		}
		return view;
	}

	@Override
	public int getCount() {
		return 10;
	}

}
