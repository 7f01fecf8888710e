/*
 * Base for fragments that show part of a JSON item through bindData; the activity field is set
 * only by the one-argument constructor and otherwise stays null.
 */
package com.obvanex.appcloud.core.fragment;

import android.support.v4.app.Fragment;

import com.obvanex.appcloud.activity.AppcloudActivity;

import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {

	protected AppcloudActivity activity;

	/**
	 * 绑定数据
	 * 
	 * @param accessory 配件数据
	 */
	public abstract void bindData(JSONObject accessory);
	
	public BaseFragment() {
	}
	
	public BaseFragment(AppcloudActivity activity) {
		this.activity = activity;
	}

}
