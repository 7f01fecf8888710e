package com.obvanex.appcloud.net;

import android.content.Context;

import com.obvanex.appcloud.node.DeviceUtils;
import com.obvanex.appcloud.node.NetConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/** HTTP GET through the configured proxy, and the callback the load tasks deliver to. */
public final class HttpHelper {

	/** Receives a task's result (null on failure) and the tag the task was made with. */
	public interface Callback {
		void onResult(Object result, Object extra);
	}

	/** Told how many bytes of a download are done; returns false to stop it. */
	public interface Progress {
		boolean onProgress(long done, long total);
	}

	private HttpHelper() {
	}

	/**
	 * Downloads url into file through a ".part" file that takes the final name only when complete
	 * (the name the update check looks for). Returns the file, or null on failure.
	 */
	public static File downloadFile(Context context, String url, File file, Progress progress) {
		File part = new File(file.getPath() + ".part");
		// With resume false every call starts over and overwrites a leftover .part. A failed
		// rename counts as a failed download.
		if (download(context, url, part, false, progress) && part.renameTo(file)) {
			return file;
		}
		part.delete();
		return null;
	}

	/**
	 * Downloads url into dest. With resume, an existing partial file is continued when the server
	 * honours the range, else the file is written again from the start. True when complete.
	 */
	public static boolean download(Context context, String url, File dest, boolean resume, Progress progress) {
		// A null or empty URL fails without any request.
		if (url == null || url.length() == 0) {
			return false;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpHost proxy = NetConfig.getProxy(context);
			URL u = new URL(url);
			conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(
					new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHostName(), proxy.getPort()))));
			conn.setConnectTimeout(NetConfig.CONNECT_TIMEOUT);
			conn.setReadTimeout(NetConfig.SO_TIMEOUT);
			// Resuming continues from the bytes already in dest, but only when dest is an existing
			// file.
			long start = resume && dest.isFile() ? dest.length() : 0;
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				return false;
			}
			// A 200 answer means the server ignored the range and sent the whole body, so the file
			// is written again from byte 0.
			if (code == HttpURLConnection.HTTP_OK) {
				start = 0;
			}
			long length = conn.getContentLength();
			// E.g. 1000 bytes on disk and a 206 with Content-Length 500 give a total of 1500. An
			// unknown length gives -1.
			long total = length < 0 ? -1 : start + length;
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			in = conn.getInputStream();
			// Appends only when continuing a 206; otherwise any old content is truncated.
			out = new FileOutputStream(dest, start > 0);
			long done = start;
			// The first call reports the resumed offset before any read and lets the caller cancel
			// early.
			if (progress != null && !progress.onProgress(done, total)) {
				return false;
			}
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				if (progress != null && !progress.onProgress(done, total)) {
					return false;
				}
			}
			// With an unknown length, any normal end of stream counts as complete. A short body
			// fails and leaves dest for a later resume.
			return total < 0 || done >= total;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// nothing left to do
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The body of url, or null when the request fails or the status is not 200. */
	public static byte[] getBytes(Context context, String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		try {
			HttpClient client = NetConfig.createHttpClient();
			HttpGet get = new HttpGet(url);
			HttpHost proxy = NetConfig.getProxy(context);
			if (proxy != null) {
				// The proxy is set on this client only, together with the headers the proxy needs.
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				RequestHelper.addProxyHeaders(get);
			}
			String ua = DeviceUtils.getUserAgent();
			if (ua != null) {
				get.setHeader("User-Agent", ua);
			}
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK || entity == null) {
				if (entity != null) {
					// An unused body is consumed so its connection is released.
					EntityUtils.consume(entity);
				}
				return null;
			}
			return EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			// malformed URL
			e.printStackTrace();
			return null;
		}
	}

	/** The body of url as UTF-8 text, or null on failure. */
	public static String getString(Context context, String url) {
		byte[] body = getBytes(context, url);
		if (body == null) {
			return null;
		}
		try {
			return new String(body, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
	}
}
