package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image page of the header gallery: the image is zoomed to fill the page (cropped at the sides).
 */
public class ZoomImageView extends ImageView {

	public ZoomImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Scales uniformly until both sides fill the view, cropping what overflows.
		setScaleType(ScaleType.CENTER_CROP);
		// Fills its parent both ways, i.e. the whole pager page.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
