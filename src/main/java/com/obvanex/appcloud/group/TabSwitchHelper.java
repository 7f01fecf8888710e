package com.obvanex.appcloud.group;

import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.obvanex.appcloud.search.SyncHorizontalScrollView;

/**
 * Ties the tab strip and the pager together: a checked tab shows its page, a selected page
 * selects its tab (MSG_SELECT_TAB on the tab fragment's handler).
 */
public final class TabSwitchHelper implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
	private final GroupTabFragment groupTabFragment;
	private SyncHorizontalScrollView scrollView;

	public TabSwitchHelper(GroupTabFragment groupTabFragment) {
		this.groupTabFragment = groupTabFragment;
		// This replaces any page listener set on this pager before.
		groupTabFragment.tabBarHost.viewPager.setOnPageChangeListener(this);
	}

	/** Listens to the rebuilt strip; each button's id is its tab index. */
	public final void bind(RadioGroup radioGroup, SyncHorizontalScrollView scrollView) {
		this.scrollView = scrollView;
		radioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		ViewPager pager = groupTabFragment.tabBarHost.viewPager;
		// Button ids are tab indexes, and -1 comes when the check is cleared. Skipping the page
		// already shown stops the MSG_SELECT_TAB round trip from setting it again.
		if (checkedId >= 0 && pager.getCurrentItem() != checkedId) {
			pager.setCurrentItem(checkedId);
		}
	}

	@Override
	public final void onPageSelected(int position) {
		Message msg = new Message();
		msg.what = groupTabFragment.MSG_SELECT_TAB;
		msg.arg1 = position;
		groupTabFragment.handler.sendMessage(msg);
	}

	/** Keeps the strip following a drag, on the same rule as MSG_SELECT_TAB's scroll. */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		RadioGroup group = groupTabFragment.tabRadioGroup;
		// The offset is measured from the third tab, so this needs at least three tabs.
		if (scrollView != null && group.getChildCount() > 2 && position < group.getChildCount()) {
			View tab = group.getChildAt(position);
			// The current tab is kept two tabs in from the strip's start. With 80px tabs, position
			// 3 and offset 0.5: 240 + 40 - 160 = 120.
			int x = tab.getLeft() + (int) (positionOffset * tab.getWidth()) - group.getChildAt(2).getLeft();
			scrollView.scrollTo(x, 0);
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		// nothing to do: the tab follows in onPageSelected
	}
}
