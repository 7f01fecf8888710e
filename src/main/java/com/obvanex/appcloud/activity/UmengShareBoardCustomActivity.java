/*
 * Shows a share board and returns the tapped target to the caller as an int "choice" extra with
 * RESULT_OK, finishing on any tap. A non-empty "weixin_id" extra selects the layout with the two
 * WeChat buttons; otherwise the standard layout with spare empty slots is used. The buttons common
 * to both layouts are wired afterwards. Codes run from 0 (WeChat) to 6 (more). The empty area and
 * empty slots return -1, so tapping outside works as a cancel.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.obvanex.appcloud.app_imusicapp4038.R;

/**
 * 分享对话框
 * 传入微信id时使用带微信和微信朋友圈按钮的布局，否则使用标准布局
 */
public class UmengShareBoardCustomActivity extends Activity implements
		OnClickListener {
	private View weixinButton, friendsButton, qqZoneButton, sinaWeiboButton,
			txWeiboButton, renrenButton, moreButton, emptyView, empty1Button,empty2Button,empty3Button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String weixinId = getIntent().getStringExtra("weixin_id");

		// Null and empty are handled the same way, so the caller can leave the extra out to get
		// the standard layout.
		if(null != weixinId && weixinId.length()>0){
			setContentView(R.layout.umeng_shareboard_custom_weixin);
			weixinButton = findViewById(R.id.share_weixin);
			friendsButton = findViewById(R.id.share_friends);
			weixinButton.setOnClickListener(this);
			friendsButton.setOnClickListener(this);
		} else {
			setContentView(R.layout.umeng_shareboard_custom);
			empty2Button = findViewById(R.id.share_empty2);
			empty3Button = findViewById(R.id.share_empty3);
			empty2Button.setOnClickListener(this);
			empty3Button.setOnClickListener(this);
		}
		
		
		// These ids are looked up after either layout is set, so both layouts must contain them.
		qqZoneButton = findViewById(R.id.share_qqzone);
		sinaWeiboButton = findViewById(R.id.share_sinaweibo);
		txWeiboButton = findViewById(R.id.share_txweibo);
		renrenButton = findViewById(R.id.share_renren);
		moreButton = findViewById(R.id.share_more);
		emptyView = findViewById(R.id.empty);
		empty1Button = findViewById(R.id.share_empty1);

		qqZoneButton.setOnClickListener(this);
		sinaWeiboButton.setOnClickListener(this);
		txWeiboButton.setOnClickListener(this);
		renrenButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		emptyView.setOnClickListener(this);
		empty1Button.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Stays -1 for any id without a case, such as the empty area and the empty slots.
		int choice = -1;
		switch (v.getId()) {
		case R.id.share_weixin:
			choice = 0;
			break;
		case R.id.share_friends:
			choice = 1;
			break;	
		case R.id.share_qqzone:
			choice = 2;
			break;
		case R.id.share_sinaweibo:
			choice = 3;
			break;
		case R.id.share_txweibo:
			choice = 4;
			break;
		case R.id.share_renren:
			choice = 5;
			break;
		case R.id.share_more:
			choice = 6;
			break;
		}
		Intent intent = new Intent();
		intent.putExtra("choice", choice);
		setResult(RESULT_OK, intent);
		finish();
	}

}
