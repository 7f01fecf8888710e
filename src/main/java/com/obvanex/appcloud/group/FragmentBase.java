package com.obvanex.appcloud.group;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.ImageSwitcher;

import com.obvanex.appcloud.core.layout.LayoutManager;

/**
 * Base of the group tab pages: each page has its own page container and handler.
 */
public abstract class FragmentBase extends Fragment {
	/** Handler of this page; the group receiver and CacheManager post to it. */
	public Handler handler;
	/** Page container of this tab; becomes the activity's layoutManager while the tab is current. */
	public LayoutManager layoutManager;
	/**
	 * DiscoverFragment leaves these gallery fields unset.
	 */
	public GalleryView galleryView;
	public GalleryAdapter galleryPagerAdapter;
	public ImageSwitcher imageSwitcher;
	/**
	 * DiscoverFragment writes currentUrl through this when it becomes visible.
	 */
	public CacheManager cacheManager;
	/** "first" for tab 0. */
	public String startMode;
	/** URL of the discover node that feeds the header gallery. */
	public String scroller;

	/** Whether a node refresh should also reload this page. */
	public abstract boolean isForceRefresh();

	/** Puts the loaded page in place. */
	public abstract void loadPage();

	/** Reloads the page. */
	public abstract void loadFragment();
}
