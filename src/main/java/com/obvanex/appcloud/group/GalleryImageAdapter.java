/*
 * Pages a ViewPager over a given list of image views, adding and removing those same view objects
 * instead of creating new ones.
 */
package com.obvanex.appcloud.group;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obvanex.appcloud.core.appui.clazz.ZoomImageView;

import java.util.List;

/**
 * Pager adapter over the gallery's image views.
 */
public final class GalleryImageAdapter extends PagerAdapter {
	/**
	 * The list is held by reference, not copied.
	 */
	private List<ZoomImageView> views;

	public GalleryImageAdapter(List<ZoomImageView> views) {
		this.views = views;
	}

	/** Replaces the image views (a refreshed node) and rebuilds the pages. */
	public final void setViews(List<ZoomImageView> views) {
		this.views = views;
		notifyDataSetChanged();
	}

	public final int indexOf(View view) {
		return views.indexOf(view);
	}

	@Override
	public final int getCount() {
		return views.size();
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view can have only one parent, so it leaves any earlier container first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public final int getItemPosition(Object object) {
		int index = views.indexOf(object);
		// Views no longer in the list report POSITION_NONE and are dropped on
		// notifyDataSetChanged; views that remain report their current index.
		return index < 0 ? POSITION_NONE : index;
	}
}
