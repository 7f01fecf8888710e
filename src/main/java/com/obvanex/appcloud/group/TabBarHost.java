package com.obvanex.appcloud.group;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.search.SyncHorizontalScrollView;

/**
 * The group screen's frame: the tab pages' pager filling it and the tab strip over its top,
 * just above where the pages' content starts (100dp, as GalleryFragment lays out its page).
 */
public final class TabBarHost extends FrameLayout {
	static final int CONTENT_TOP_DP = 100;
	static final int STRIP_HEIGHT_DP = 44;
	public final AppcloudActivity activity;
	public final SyncHorizontalScrollView tabScrollView;
	public final ViewPager viewPager;

	public TabBarHost(AppcloudActivity activity) {
		super(activity);
		this.activity = activity;
		setBackgroundColor(Color.WHITE);
		float density = getResources().getDisplayMetrics().density;
		viewPager = new ViewPager(activity);
		// FragmentPagerAdapter places the pages in the container with this id (the tab buttons
		// take the small ids 0, 1, 2 ...).
		viewPager.setId(R.id.group_pager);
		// Added before the strip: a FrameLayout draws later children on top, so the strip stays
		// over the pages.
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		tabScrollView = new SyncHorizontalScrollView(activity);
		LayoutParams stripParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (STRIP_HEIGHT_DP * density));
		// The strip ends where the content starts: a margin of 100 - 44 = 56dp. At density 2 that
		// is a 112px margin and an 88px strip.
		stripParams.topMargin = (int) ((CONTENT_TOP_DP - STRIP_HEIGHT_DP) * density);
		addView(tabScrollView, stripParams);
	}
}
