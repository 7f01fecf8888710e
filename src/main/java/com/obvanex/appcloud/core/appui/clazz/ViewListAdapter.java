/*
 * Serves a fixed list of views to a ViewPager, one page per view, adding and removing the list's
 * own views rather than creating new ones.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of views, one page each.
 */
public class ViewListAdapter extends PagerAdapter {

	private final ArrayList<View> views;

	public ViewListAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view still attached to another parent is detached first, because addView throws on a
		// view that already has one.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
