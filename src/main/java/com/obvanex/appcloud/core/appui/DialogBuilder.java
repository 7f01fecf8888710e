package com.obvanex.appcloud.core.appui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.clazz.AppUiBase;
import com.obvanex.appcloud.core.dialog.DialogHelper;
import com.obvanex.appcloud.node.JsonUtil;

import org.json.JSONObject;

/**
 * Builds the dialog a page asks for through the "showdialog" plugin: keys title, content, okTitle,
 * cancelTitle, okCallback, cancelCallback; a callback runs as javascript:name() in the page.
 */
public final class DialogBuilder extends AppUiBase {

	private final JSONObject data;

	public DialogBuilder(AppcloudActivity activity, JSONObject data) {
		super(activity);
		this.data = data;
	}

	/** Shows the dialog on the UI thread. */
	public final void showDialog() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Built and shown on the UI thread, since showDialog may be called from another
				// thread.
				build().show();
			}
		});
	}

	/** A Cancel button is added only when a cancel label or callback is given. */
	private AlertDialog build() {
		String title = JsonUtil.optString(data, "title", null);
		String content = JsonUtil.optString(data, "content", null);
		// With no okTitle the OK button uses the R.string.sure label.
		String okTitle = JsonUtil.optString(data, "okTitle", activity.getString(R.string.sure));
		String cancelTitle = JsonUtil.optString(data, "cancelTitle", null);
		final String okCallback = JsonUtil.optString(data, "okCallback", null);
		final String cancelCallback = JsonUtil.optString(data, "cancelCallback", null);

		// callbacks run in this activity's current page
		DialogHelper.getInstance(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A missing title or content leaves that part of the dialog out.
		if (title != null) {
			builder.setTitle(title);
		}
		if (content != null) {
			builder.setMessage(content);
		}
		builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Called with okCallback even when the key is absent and it is null.
				DialogHelper.callJavascript(okCallback);
			}
		});
		// A label alone gives a Cancel button whose callback name is null. A callback alone gets
		// the R.string.cancel label.
		if (cancelTitle != null || cancelCallback != null) {
			if (cancelTitle == null) {
				cancelTitle = activity.getString(R.string.cancel);
			}
			builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DialogHelper.callJavascript(cancelCallback);
				}
			});
		}
		return builder.create();
	}
}
