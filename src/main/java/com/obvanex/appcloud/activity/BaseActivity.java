package com.obvanex.appcloud.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/** Base of the app's activities: a support FragmentActivity with a log tag, a fragment helper, and the list of open ones. */
public class BaseActivity extends FragmentActivity {

	private static final List<BaseActivity> openActivities = new ArrayList<BaseActivity>();

	protected final String TAG = getClass().getSimpleName();
	public FragmentHelper fragmentHelper;

	/** The app's activities created and not yet destroyed, oldest first. */
	public static List<BaseActivity> getOpenActivities() {
		// A copy, so callers can loop over it while activities are created or destroyed without
		// touching the live list.
		return new ArrayList<BaseActivity>(openActivities);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentHelper = new FragmentHelper(this);
		// Added only after the helper exists, so every listed activity has a fragmentHelper.
		openActivities.add(this);
	}

	@Override
	protected void onDestroy() {
		openActivities.remove(this);
		super.onDestroy();
	}
}
