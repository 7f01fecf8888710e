/*
 * Hands the pager one fragment per position, in the list's order.
 */
package com.obvanex.appcloud.group;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over the tab pages; empty when there are no tabs.
 */
public final class TabPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Held as given, not copied, so later changes to the caller's list change the page count.
	 */
	private final List<FragmentBase> fragments;

	public TabPagerAdapter(FragmentManager fm, List<FragmentBase> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public final Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public final int getCount() {
		// A null list counts as 0 pages, so the pager does not call getItem on it.
		return fragments == null ? 0 : fragments.size();
	}
}
