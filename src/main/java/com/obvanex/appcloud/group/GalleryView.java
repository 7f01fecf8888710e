package com.obvanex.appcloud.group;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Header gallery: a pager of images that reports taps on its pages.
 */
public class GalleryView extends ViewPager {
	/** Height of the gallery when its parent does not fix one. */
	private static final int DEFAULT_HEIGHT_DP = 130;
	private GalleryItemClickListener itemClickListener;

	public interface GalleryItemClickListener {
		void onItemClick(int position);
	}

	public GalleryView(Context context) {
		super(context);
		// Height is wrap_content; onMeasure then applies the default banner height.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public final int getCurrentIndex() {
		return getCurrentItem();
	}

	/** Scrolls to the image smoothly. */
	public final void scrollToIndex(int index) {
		setCurrentItem(index, true);
	}

	/** Jumps to the image. */
	public final void setCurrentIndex(int index) {
		setCurrentItem(index, false);
	}

	public final void setAdapter(GalleryImageAdapter adapter) {
		super.setAdapter(adapter);
	}

	public final void setPageListener(OnPageChangeListener listener) {
		// Replaces any listener set before.
		setOnPageChangeListener(listener);
	}

	public final void setItemClickListener(GalleryItemClickListener listener) {
		itemClickListener = listener;
	}

	/** Each page added by the adapter reports a tap as a click on its position. */
	@Override
	public void addView(final View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// The position is looked up at tap time, so it stays right after the adapter's views
		// change.
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null && getAdapter() instanceof GalleryImageAdapter) {
					int position = ((GalleryImageAdapter) getAdapter()).indexOf(v);
					if (position >= 0) {
						itemClickListener.onItemClick(position);
					}
				}
			}
		});
	}

	/** A pager measures to all the room it gets; without a fixed height take a banner height. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// For example, 130 dp at density 2 is 260 px, and an AT_MOST limit of 200 gives 200.
			int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
