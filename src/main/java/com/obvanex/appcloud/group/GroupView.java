package com.obvanex.appcloud.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The group page body: the header (gallery) over the page. The header collapses to give the page
 * the room and expands again; scrollState is the header height shown (0 collapsed,
 * maxScrollState expanded).
 */
public class GroupView extends LinearLayout {
	public int scrollState = 0;
	public int maxScrollState = 0;
	private boolean expanded = true;

	public GroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public final void expand() {
		expanded = true;
		if (getChildCount() > 0) {
			getChildAt(0).setVisibility(View.VISIBLE);
		}
		// Matches the last laid-out header height; before the first layout this stays 0.
		scrollState = maxScrollState;
	}

	public final void collapse() {
		expanded = false;
		if (getChildCount() > 0) {
			getChildAt(0).setVisibility(View.GONE);
		}
		scrollState = 0;
	}

	/** Takes the expanded header height as the maximum once it is laid out. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A header not yet laid out has height 0 and must not reset the maximum; while collapsed
		// it is GONE.
		if (expanded && getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
			maxScrollState = getChildAt(0).getHeight();
			scrollState = maxScrollState;
		}
	}
}
