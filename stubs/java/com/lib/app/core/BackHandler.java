package com.lib.app.core;

/**
 * Stand-in for the BackHandler of the com.lib.app.core library (not served by any registry):
 * the shared back-key handler the activity notifies on BACK; it counts the presses it receives.
 */
public final class BackHandler {

	private static BackHandler instance;

	private int backPressCount;

	private BackHandler() {
	}

	public static synchronized BackHandler getInstance() {
		if (instance == null) {
			instance = new BackHandler();
		}
		return instance;
	}

	/** Records one BACK press. */
	public synchronized void onBackPressed() {
		backPressCount++;
	}

	/** How many BACK presses were received. */
	public synchronized int getBackPressCount() {
		return backPressCount;
	}
}
