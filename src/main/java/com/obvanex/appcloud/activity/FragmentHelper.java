package com.obvanex.appcloud.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** Places support fragments in an area of the activity's layout named by its view id ("middle" ...). */
public final class FragmentHelper {
	private final FragmentActivity activity;

	public FragmentHelper(FragmentActivity activity) {
		this.activity = activity;
	}

	public final void addFragment(String containerName, Fragment fragment, String tag) {
		// The container is looked up by name as an R.id resource at run time; a name with no such
		// id gives 0.
		int containerId = activity.getResources().getIdentifier(containerName, "id", activity.getPackageName());
		activity.getSupportFragmentManager().beginTransaction().add(containerId, fragment, tag).commit();
	}
}
