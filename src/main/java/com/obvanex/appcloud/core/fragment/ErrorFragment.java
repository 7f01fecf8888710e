package com.obvanex.appcloud.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the bundled error.html in a WebView that fills the fragment.
 */
public final class ErrorFragment extends Fragment {

	private ErrorHelper helper;

	/** The system recreates the fragment with this one; the page then has no helper. */
	public ErrorFragment() {
	}

	public ErrorFragment(ErrorHelper helper) {
		this.helper = helper;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);

		if (helper != null) {
			// The page reaches the helper under the name errHelper, and only when one is given.
			webView.addJavascriptInterface(helper, "errHelper");
		}

		webView.loadUrl("file:///android_asset/error.html");

		return webView;
	}

	/** What error.html calls as errHelper: reload the failed page, open the network settings. */
	public interface ErrorHelper {
		void refresh();

		void setNetConnect();
	}

}
