// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (served by no registry): a FrameLayout
// that starts a refresh when its child, scrolled to the top, is pulled down more than PULL_DISTANCE px.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
	private static final float PULL_DISTANCE = 100f;
	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * This only clears the flag, whereas the library also hides the header and progress bar it
	 * shows in the action bar; this stub never draws either.
	 */
	public void setRefreshComplete() {
		refreshing = false;
	}

	/** Marks refreshing and tells the listener, with the child as the refreshed view. */
	public void startRefresh() {
		refreshing = true;
		if (listener != null) listener.onRefreshStarted(getChildCount() > 0 ? getChildAt(0) : this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pulled(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		pulled(ev);
		return true;
	}

	/** Follows one gesture; true once it has pulled far enough from the top to start a refresh. */
	private boolean pulled(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = refreshing || canScrollUp(this) ? -1 : ev.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && ev.getY() - downY > PULL_DISTANCE) {
				downY = -1;
				startRefresh();
				return true;
			}
			return false;
		default:
			downY = -1;
			return false;
		}
	}

	private static boolean canScrollUp(View view) {
		if (view.canScrollVertically(-1)) return true;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == VISIBLE && canScrollUp(child)) return true;
			}
		}
		return false;
	}
}
