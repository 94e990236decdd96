/*
 * Lays out its children in one column: the XML constructor forces the orientation to vertical
 * after the attributes are read, overriding any orientation set in the layout.
 */
package com.veltenia.ulike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The vertical container of the legacy book list. */
public class RefreshableView extends LinearLayout {

	/**
	 * This is the only constructor, so the view can be built only with an AttributeSet, as layout
	 * inflation supplies.
	 */
	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
}
