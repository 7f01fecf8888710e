package com.obvanex.appcloud.search;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view of the group tab strip; it follows the selected page.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {

	public SyncHorizontalScrollView(Context context) {
		super(context);
		// Only the bar is hidden; the strip still scrolls by touch and by code.
		setHorizontalScrollBarEnabled(false);
	}
}
