/*
 * Fetches one node URL in the background and checks that its UTF-8 body parses as a JSON object.
 * It stores the result in NodeStore and hands the node and a result code to the listener on the
 * main thread. The code is set during doInBackground and read in onPostExecute: 200 on success,
 * the server's status for any non-200 reply, FAILED for errors or non-JSON bodies. When the task
 * is cancelled, AsyncTask calls onCancelled instead, which reports CANCELED with no node.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obvanex.appcloud.core.appui.beans.NodeBean;
import com.obvanex.appcloud.node.JsonUtil;
import com.obvanex.appcloud.node.NetConfig;
import com.obvanex.appcloud.node.NodeStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a node (JSON) from the server, keeps it in NodeStore and reports it with the HTTP code.
 */
public final class NodeLoader extends AsyncTask<String, Void, NodeBean> {
	/** Result code of a cancelled load. */
	public static final int CANCELED = -2;
	/** Result code of a failed connection or a body that is not a JSON object. */
	public static final int FAILED = -1;

	public interface LoadListener {
		void onLoaded(NodeBean node, int resultCode);
	}

	private final Context context;
	private final LoadListener listener;
	/**
	 * Written on the worker thread before doInBackground returns, and read afterwards in
	 * onPostExecute.
	 */
	private int resultCode = FAILED;

	public NodeLoader(Context context, LoadListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** params[0] is the node URL. */
	@Override
	protected NodeBean doInBackground(String... params) {
		String url = params[0];
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(NetConfig.CONNECT_TIMEOUT);
			conn.setReadTimeout(NetConfig.SO_TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The listener receives the raw status, e.g. 404, and a null node.
				resultCode = code;
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Cancelling stops the read early. The partial body then usually fails the JSON check.
			while ((n = in.read(buf)) > 0 && !isCancelled()) {
				out.write(buf, 0, n);
			}
			in.close();
			String content = new String(out.toByteArray(), "UTF-8");
			if (JsonUtil.parseObject(content) == null) {
				Log.w("NodeLoader", "not a node: " + url);
				resultCode = FAILED;
				return null;
			}
			NodeBean node = new NodeBean(url, content);
			// A node loaded after cancellation is not stored.
			if (!isCancelled()) {
				NodeStore.getInstance(context).putNode(node);
			}
			resultCode = 200;
			return node;
		} catch (Exception e) {
			Log.w("NodeLoader", "load failed: " + url + " " + e);
			resultCode = FAILED;
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(NodeBean node) {
		// listener must not be null. It gets null and a negative or non-200 code on failure.
		listener.onLoaded(node, resultCode);
	}

	@Override
	protected void onCancelled(NodeBean node) {
		listener.onLoaded(null, CANCELED);
	}
}
