/*
 * Shows the "desc" text of an item's "infos" object in a scrollable TextView overlay above the
 * bottom bar, and hides the view when that text is empty.
 */
package com.obvanex.appcloud.core.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.BitmapUtils;
import com.obvanex.appcloud.node.JsonUtil;

import org.json.JSONObject;

public final class TextMaskFragment extends BaseFragment {

	private String description;

	private TextView textView;
	
	public TextMaskFragment() {
	}
	
	public TextMaskFragment(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		textView = (TextView) inflater.inflate(R.layout.textview_masking, null, false);
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		// The view is 80dp tall with a 42dp bottom margin; both ABOVE layout_bottom and
		// ALIGN_PARENT_BOTTOM apply, which assumes a RelativeLayout parent.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, BitmapUtils.dip2px(80));
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.layout_bottom);
		layoutParams.bottomMargin = BitmapUtils.dip2px(42);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textView.setLayoutParams(layoutParams);
		// textView must be set before bindData writes to it.
		bindData(null);
		return textView;
	}

	@Override
	public void bindData(JSONObject data) {
		
		JSONObject infos = JsonUtil.optObject(data, "infos");
		description = JsonUtil.optString(infos, "desc", "");
		// Null is checked as well as the empty default; either way the text is cleared, so no old
		// description stays behind while the view is hidden.
		if (description == null || description.length() == 0) {
			textView.setText("");
			textView.setVisibility(View.GONE);
			return;
		}

		textView.setVisibility(View.VISIBLE);
		textView.setText(description);

	}

}
