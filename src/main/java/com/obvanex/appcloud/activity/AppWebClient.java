/*
 * Routes the app's WebView page events and subresource loads. Page starts record each page URL and
 * its cookies, page finishes hide the loading bar, and load errors swap in a bundled error page
 * with a JavaScript helper for retrying. When caching is on, shouldInterceptRequest answers a
 * request from a disk cache or from a pipe. A background thread feeds that pipe: it downloads the
 * URL, writes it to the pipe and the cache, and retries on failure. The cookie and webUrl maps are
 * shared between the UI thread and those fetch threads, and a URL counts as a page only after
 * onPageStarted has put it in webUrl.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvanex.appcloud.net.RequestHelper;
import com.obvanex.appcloud.node.AppSettings;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.DeviceUtils;
import com.obvanex.appcloud.node.NetConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AppWebClient extends WebViewClient {

	/**
	 * Owning activity; the callbacks and the error helper use its controller's loading view, its
	 * layout manager and its network helper.
	 */
	protected AppcloudActivity mActivity;
	private static final String TAG = "AppWebClient";
	private boolean isFirstLoad = true;//是否为首次加载应用页面的标志

	/**
	 * Cookie string per page URL, captured in onPageStarted and sent only with a fetch for that
	 * exact URL.
	 */
	private Map<String, String> cookie = null;
	/**
	 * Page URLs seen by onPageStarted, with the same URL as key and value; such URLs skip the disk
	 * cache both ways and, after repeated failure, bring up the error page.
	 */
	private Map<String, String> webUrl = null;

	public AppWebClient(AppcloudActivity activity) {
		super();
		this.mActivity = activity;
		// filled on the UI thread and read by the fetch threads
		cookie = Collections.synchronizedMap(new HashMap<String, String>());
		webUrl = Collections.synchronizedMap(new HashMap<String, String>());

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true; // loaded above; false would let the WebView load it a second time
	}
	/**
	 * Start time of the latest page load, read by the finish log and by the fetch threads' timing
	 * logs.
	 */
	long time;

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// the error page's helper is not left to the pages that follow it
		if (!url.startsWith("file:///android_asset/")) {
			view.removeJavascriptInterface("errHelper");
		}
		webUrl.put(url, url);
		time = System.currentTimeMillis();
		Log.d(TAG, "start load time : " + time + "   " + url);
		// Creates the CookieSyncManager instance that onPageFinished later gets and syncs.
		CookieSyncManager.createInstance(mActivity);
		cookie.put(url, CookieManager.getInstance().getCookie(url)); // 保存页面cookie，以便于拦截请求时使用
		// The loading bar is shown for the first page only, while every finish and every error
		// hides it.
		if (isFirstLoad) {
			isFirstLoad = false;
			mActivity.controller.loadingView.showLoadingBar();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		CookieSyncManager.getInstance().sync();
		mActivity.controller.loadingView.hideLoadingBar();
		// When free order is enabled, each finished page has its free_order_ct script function
		// called with the stored free_phone value inside single quotes.
		if (AppSettings.isFreeOrderEnabled()) {
			view.loadUrl("javascript:free_order_ct('"
					+ AppSettings.getString("free_phone") + "')"); // 免单
		}
		Log.d(TAG, "load finish time : "
				+ (System.currentTimeMillis() - time) + "   " + url);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Any certificate error cancels the load, so the page is not shown.
		handler.cancel();
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		Log.i("TAG", "resource url : " + url);

		super.onLoadResource(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
		Log.e(TAG, "shouldInterceptRequest : " + url);

		String type = null;

		// Only when caching is on and the URL has none of these substrings does the request take
		// the cache path; all others fall through to default loading at the end.
		if (AppSettings.isCacheEnabled() && !url.contains("ajax")
				&& !url.contains("musicform")
				&& !url.contains("net_error.png")) {
			try {

				// The MIME type comes from substring tests anywhere in the URL and the first match
				// wins; for example 'a/b.css?v=1.png' gets image/png, and anything unmatched is
				// served as text/html.
				if (url.contains(".png")) {
					type = "image/png";
				} else if (url.contains(".jpg")) {
					type = "image/jpeg";
				} else if (url.contains(".css")) {
					type = "text/css";
				} else if (url.contains(".js")) {
					type = "application/x-javascript";
				} else if (url.contains(".gif")) {
					type = "image/gif";
				} else if (url.contains("cache.manifest")) {
					type = "text/cache-manifest";
				} else if (url.contains(".node.json")
						|| url.contains("cache.manifest")) {
					type = "application/json";
				} else {
					type = "text/html";
				}

				// Only non-page URLs are read from the cache; a cached file is returned at once
				// and no network fetch starts, while a page URL always goes to the network.
				if (!webUrl.containsKey(url)) {
					String dir = CacheDirUtils.getDir(mActivity,
							CacheDirUtils.WEB_CACHE);
					String path = dir + "/" + Constants.toFileName(url);
					File file = new File(path);
					if (file.exists()) {
						return new WebResourceResponse(type, null,
								new FileInputStream(file));
					}
				}

				// The pipe's read end goes back to the WebView at once while the thread below
				// writes the download into it; closing the write end ends the stream the WebView
				// reads.
				final PipedOutputStream pop = new PipedOutputStream();
				PipedInputStream is = new PipedInputStream(pop);

				new Thread(new Runnable() {

					@Override
					public void run() {
						int count = 0;
						boolean complete = false;
						// Retries up to 3 failures (network errors or non-200 codes); a 404 ends
						// at once without retry, and 200 ends after copying the body or where it
						// breaks off.
						while (!complete) {
							try {
								HttpResponse response;
								HttpParams httpParams = new BasicHttpParams();
								HttpConnectionParams.setConnectionTimeout(
										httpParams, NetConfig.CONNECT_TIMEOUT);
								HttpConnectionParams.setSoTimeout(httpParams,
										NetConfig.SO_TIMEOUT);
								httpParams.setParameter(
										"http.protocol.expect-continue", false);
								HttpClient httpclient = new DefaultHttpClient(
										httpParams);
								// Each attempt builds a new client with the configured timeouts
								// and proxy.
								HttpHost proxy = NetConfig.getProxy(mActivity);
								httpclient.getParams().setParameter(
										ConnRoutePNames.DEFAULT_PROXY, proxy);
								HttpGet httpget = new HttpGet(url);
								RequestHelper.addProxyHeaders(httpget);
								httpget.setHeader("User-Agent",
										DeviceUtils.getUserAgent());
								httpget.setHeader("Connection", "close");
								// The saved cookie is sent only when one was stored for this exact
								// URL, which holds just for page URLs recorded in onPageStarted.
								if (cookie.containsKey(url)) {
									httpget.setHeader("cookie",
											cookie.get(url));
								}
								response = httpclient.execute(httpget);
								int resCode = response.getStatusLine()
										.getStatusCode();

								if (resCode == HttpURLConnection.HTTP_OK) {
									InputStream in = response.getEntity()
											.getContent();
									byte[] b = new byte[1024];

									FileOutputStream fos = null;
									File f = null;
									// A non-page URL is also written to its cache file while it
									// streams, replacing any earlier copy.
									if (!webUrl.containsKey(url)) {
										String dirStr = CacheDirUtils
												.getDir(mActivity,
														CacheDirUtils.WEB_CACHE);
										File dir = new File(dirStr);
										if (!dir.exists()) {
											dir.mkdirs();
										}

										String path = dirStr
												+ "/"
												+ Constants
														.toFileName(url);
										f = new File(path);
										if (!f.exists()) {
											f.createNewFile();
										}
										fos = new FileOutputStream(path);
									}

									int len = 0;
									boolean sent = false;
									try {
										while ((len = in.read(b)) != -1) {
											sent = true;
											pop.write(b, 0, len);
											if (fos != null) {
												fos.write(b, 0, len);
											}
										}
									} catch (IOException e) {
										// what is in the pipe can't be taken back, so no retry
										// sends the body again; a cut body is not cached
										complete = sent;
										if (fos != null) {
											fos.close();
											f.delete();
										}
										throw e;
									}
									if (fos != null) {
										fos.flush();
										fos.close();
									}
									complete = true;
								} else {
									// A non-200 reply releases the connection; 404 is final, and
									// any other code counts as a failed attempt.
									httpget.abort();
									if (resCode == HttpURLConnection.HTTP_NOT_FOUND) {
										complete = true;
									} else {
										count++;
									}
								}
								Log.i("TAG",
										"InterceptRequest url :   "
												+ time
												+ "   "
												+ System.currentTimeMillis()
												+ "  "
												+ (System
														.currentTimeMillis() - time)
												+ "   "
												+ response
														.getStatusLine()
														.getStatusCode()
												+ " " + url + "  ");
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								Log.e(TAG, "load time error1 : "
										+ e.toString());
								count++;
							} catch (IllegalStateException e) {
								e.printStackTrace();
								Log.e(TAG, "load time error2 : "
										+ e.toString());
								count++;
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(TAG, "load time error3 : "
										+ e.toString() + "  " + url);
								count++;
							}

							// A finished transfer closes the pipe so the WebView sees the end of
							// the body.
							if (complete) {
								try {
									pop.flush();
									pop.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								break;
							}

							// After the third failure a page URL gets the error page; for any URL
							// the pipe is then closed, handing the WebView an empty body.
							if (count >= 3) {
								if (webUrl.containsKey(url)) {
									// the web view is touched on its own (UI) thread only
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											onReceivedError(view, WebViewClient.ERROR_CONNECT, "error", url);
										}
									});
								}
								try {
									pop.flush();
									pop.close();
								} catch (IOException e) {
									e.printStackTrace();
								}

								break;
							}
						}
					}
				}).start();
				return new WebResourceResponse(type, null, is);
			} catch (Exception e) {
				// Any exception during setup, such as opening the cached file or the pipe, falls
				// through to default loading below.
				e.printStackTrace();
			}
		}
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Binds a new helper to the failing URL under the name errHelper, then loads the bundled
		// error page chosen by Constants.useNewErrorPage; onPageStarted removes the helper once a
		// non-asset page starts.
		super.onReceivedError(view, errorCode, description, failingUrl);
		mActivity.controller.loadingView.hideLoadingBar();
		Log.i("loadurl", "load url error." + errorCode);
		ErrHelper helper = new ErrHelper();
		helper.setErrorView(view, failingUrl);
		view.addJavascriptInterface(helper, "errHelper");
		if (!Constants.useNewErrorPage) {
			view.loadUrl("file:///android_asset/error.html");
		} else {
			view.loadUrl("file:///android_asset/new_error.html");
		}
	}

	/**
	 * Object exposed to the error page's JavaScript as errHelper; it holds the WebView and the URL
	 * that failed, which setErrorView must fill before the page calls refresh.
	 */
	public class ErrHelper implements com.obvanex.appcloud.core.fragment.ErrorFragment.ErrorHelper {
		private WebView webView;
		private String url;

		public void setErrorView(WebView webView, String url) {
			this.webView = webView;
			this.url = url;
		}

		@JavascriptInterface
		public void refresh() {
			// In node mode the failing URL is reloaded through the layout manager, otherwise
			// straight in the same WebView.
			if (mActivity.networkHelper.nodeMode) {
				mActivity.layoutManager.loadPage(url);
			} else {
				webView.loadUrl(url);
			}
		}
		
		@JavascriptInterface
		public void setNetConnect() {
			// Opens the system Wi-Fi settings with a slide animation.
			mActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)); // 添加网络信息
			mActivity.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}
}
