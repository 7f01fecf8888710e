package com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a scrollable view and reports vertical drags on it: a pull down while the view is at its
 * top is reported positive, a drag up negative.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnPullListener {
		void onPull(float scrollY);
	}

	protected final T refreshableView;
	private OnPullListener pullListener;
	private float lastY;

	public PullToRefreshBase(Context context, T refreshableView) {
		super(context);
		this.refreshableView = refreshableView;
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** True when the view shows its top, so a downward drag is a pull. */
	protected abstract boolean isReadyForPull();

	public final void setOnPullListener(OnPullListener listener) {
		this.pullListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Remembers the touch-down point so the first move is measured from it.
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// dy is the move since the previous event, not since touch-down. It is positive when
			// the finger goes down.
			float dy = ev.getY() - lastY;
			lastY = ev.getY();
			// Zero moves are dropped, upward drags are always reported, and downward drags only
			// when the view shows its top.
			if (pullListener != null && dy != 0 && (dy < 0 || isReadyForPull())) {
				pullListener.onPull(dy);
			}
			break;
		default:
			break;
		}
		// The event still reaches the children, so the view scrolls as usual.
		return super.dispatchTouchEvent(ev);
	}
}
