package com.obvanex.appcloud.core.listeners;

/** Records the window a finishing activity asked to go back to (finishWithTarget). */
public final class ExitListener {
	private static ExitListener instance;

	/**
	 * null until a finishing activity sets it. It is shared through the single instance.
	 */
	public String target;

	public static synchronized ExitListener getInstance() {
		if (instance == null) {
			instance = new ExitListener();
		}
		return instance;
	}
}
