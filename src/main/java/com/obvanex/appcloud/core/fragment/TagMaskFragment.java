/*
 * Shows a bottom-aligned overlay with a title, subtitle and tag taken from the "attachment" object
 * of the item data. Tapping the overlay opens that attachment's href and target through the host
 * activity's appDataManager. bindData fills the views and the click target, and setMaskVisible
 * shows or hides all the overlay views together, hiding them when there is no attachment.
 */
package com.obvanex.appcloud.core.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.JsonUtil;

import org.json.JSONObject;

public final class TagMaskFragment extends BaseFragment {

	private View rootView;

	public TagMaskFragment() {
	}

	public TagMaskFragment(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.masking_tag, null, false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// These are RelativeLayout params with ALIGN_PARENT_BOTTOM, so the view is pinned to the
		// bottom only inside a RelativeLayout parent.
		rootView.setLayoutParams(layoutParams);

		// Binds null so the overlay starts in the no-attachment state; rootView must be set before
		// bindData, which looks up its children.
		bindData(null);
		return rootView;
	}

	@Override
	public void bindData(JSONObject data) {

		JSONObject accessory = JsonUtil.optObject(data, "attachment");

		TextView titleView = (TextView) rootView.findViewById(R.id.tv_title);
		TextView subtitleView = (TextView) rootView.findViewById(R.id.tv_subtitle);
		TextView tagView = (TextView) rootView.findViewById(R.id.tv_tag);
		View enterView = rootView.findViewById(R.id.iv_enter);

		if (accessory == null) {
			setMaskVisible(rootView, false);
			return;
		}

		setMaskVisible(rootView, true);
		titleView.setText(JsonUtil.optString(accessory, "title", ""));
		subtitleView.setText(JsonUtil.optString(accessory, "subtitle", ""));
		tagView.setText(JsonUtil.optString(accessory, "tag", ""));

		// The null defaults mean a missing href or target reaches openPage as null.
		String href = JsonUtil.optString(accessory, "href", null);
		String target = JsonUtil.optString(accessory, "target", null);

		// The link is stored in the view's tag, so the listener reads whatever the latest bindData
		// stored.
		rootView.setTag(new TagInfo(href, target));

		rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TagInfo taginfo = (TagInfo) v.getTag();
				// Uses getActivity rather than the activity field, and the host must be an
				// AppcloudActivity for this cast.
				AppcloudActivity activity = (AppcloudActivity) getActivity();
				activity.appDataManager.openPage(taginfo.href, taginfo.target);;
			}
		});

	}
	
	/**
	 * Looks each view up by id on every call, so it works on any root inflated from masking_tag.
	 */
	private static void setMaskVisible(View rootView, boolean visible) {

		View maskView = rootView.findViewById(R.id.layout_mask);
		TextView titleView = (TextView) rootView.findViewById(R.id.tv_title);
		TextView subtitleView = (TextView) rootView.findViewById(R.id.tv_subtitle);
		TextView tagView = (TextView) rootView.findViewById(R.id.tv_tag);
		ImageView enterView = (ImageView) rootView.findViewById(R.id.iv_enter);

		int visibility = View.GONE;

		if (visible) {
			visibility = View.VISIBLE;
		}

		maskView.setVisibility(visibility);
		titleView.setVisibility(visibility);
		subtitleView.setVisibility(visibility);
		tagView.setVisibility(visibility);
		enterView.setVisibility(visibility);
	}

	public final class TagInfo {

		String href;
		String target;

		public TagInfo(String href, String target) {
			this.href = href;
			this.target = target;
		}

	}

}
