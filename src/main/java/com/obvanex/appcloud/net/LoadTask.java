package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.AsyncTask;

/** Base of the URL load tasks: runs in the background and hands (result, tag) to the callback unless aborted. */
public abstract class LoadTask extends AsyncTask<String, Integer, Object> {

	protected final Context context;
	protected final Object tag;
	private final HttpHelper.Callback callback;

	protected LoadTask(Context context, Object tag, HttpHelper.Callback callback) {
		this.context = context;
		this.tag = tag;
		this.callback = callback;
	}

	/** Starts loading the URLs on the shared thread pool. */
	public final void start(String... urls) {
		// THREAD_POOL_EXECUTOR lets loads run in parallel instead of one after another on
		// AsyncTask's serial executor.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
	}

	/** Stops the task; an aborted task never calls back. */
	public final void abort(boolean mayInterrupt) {
		cancel(mayInterrupt);
	}

	@Override
	protected void onPostExecute(Object result) {
		// An aborted task's result is dropped here, so its callback never fires.
		if (!isCancelled() && callback != null) {
			callback.onResult(result, tag);
		}
	}
}
