package com.obvanex.appcloud.node;

/** Process-wide app state: whether the app is in active use (cleared on BACK). */
public final class AppState {
	/**
	 * Static, so it lasts as long as the process; a new process starts it as true again.
	 */
	public static boolean active = true;
}
