/*
 * Normalizes one URL on a background thread and hands it to an OnResultListener on the UI thread;
 * null is delivered instead when there is no network or the URL is null or under four trimmed
 * characters.
 */
package com.obvanex.appcloud.node;

import android.content.Context;
import android.os.AsyncTask;

import com.obvanex.appcloud.net.NetworkTypeHelper;

public final class NodeLoadTask extends AsyncTask<String, Void, String> {

	private OnResultListener listener;
	private String url;
    private Context context;

	public interface OnResultListener {
		void onResult(String url);
	}
		
	public NodeLoadTask(Context context,OnResultListener listener){
		this.listener=listener;
        this.context=context;
	}
	
	private void deliverResult(String result){
		listener.onResult(result);
	}

	@Override
	protected String doInBackground(String... args) {
		
		url = args[0];
		if (url == null || url.trim().length() < 4 ) {
			return null;
		}
		url = Constants.normalizeUrl(args[0]);
		return url;
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}

	@Override
	protected void onPreExecute() {	
		// Without a network the task is cancelled before doInBackground, so onPostExecute never
		// runs and null is delivered directly here instead.
		if(!NetworkTypeHelper.isNetworkAvailable(context)){
			cancel(true);
			deliverResult(null);
		}else{
			super.onPreExecute();
		}
	}
}
