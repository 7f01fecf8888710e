/*
 * Lists the system sounds of the ringtone type passed in the "type" extra, titled by the "title"
 * extra, for preview through RingtoneAdapter. A background thread reads every ringtone and its URI
 * from RingtoneManager. It hands the finished list to handler, which appends it to ringList on the
 * main thread and refreshes the adapter. With no type extra, nothing is loaded and the list stays
 * empty. Playback is stopped when the activity is destroyed.
 */
package com.obvanex.appcloud.activity;

import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.SystemRingtoneBean;
import com.obvanex.appcloud.core.view.HeaderView;
import com.obvanex.appcloud.ringtone.RingtoneAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统铃声
 */
public class SystemRingActivity extends AppcloudActivity {

	private HeaderView headerView;
	private ListView listView;
	private RingtoneAdapter adapter;
	List<SystemRingtoneBean> ringList = new ArrayList<SystemRingtoneBean>();
	/**
	 * Holds a RingtoneManager type constant, or -1 when the extra is absent.
	 */
	private int ringType;
	
	/**
	 * Runs on the main thread; what 0 is sent by the loader thread with the ringtones it read, which go into ringList here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				ringList.addAll((List<SystemRingtoneBean>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			}
		};
	};

	/**
	 * 初始化，
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_system_ring);
		ringType = getIntent().getIntExtra("type", -1);
		initViews();
		// Gets the same ringType as the loader, so the adapter can handle the rows by type.
		adapter = new RingtoneAdapter(this, ringList, ringType);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

			}
		});
		
		if (ringType != -1) {
			// Ringtones are read off the main thread into a list of their own; the adapter's ringList
			// only changes on the main thread, in the handler.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					RingtoneManager rManager = new RingtoneManager(SystemRingActivity.this);
					rManager.setType(ringType);
					// Rows are read by cursor position; getRingtone(i) and getRingtoneUri(i) refer
					// to the same position i.
					int rNum = rManager.getCursor().getCount();
					List<SystemRingtoneBean> loaded = new ArrayList<SystemRingtoneBean>();
					for (int i = 0; i < rNum; i++) {
						SystemRingtoneBean ring = new SystemRingtoneBean();
						ring.setRingtone(rManager.getRingtone(i));
						ring.setUri(rManager.getRingtoneUri(i));
						loaded.add(ring);
					}
					handler.obtainMessage(0, loaded).sendToTarget();
				}
			}).start();
		}
	}

	private void initViews() {
		headerView = (HeaderView) findViewById(R.id.header_view);
		headerView.setTitle(getIntent().getStringExtra("title"));

		listView = (ListView) findViewById(R.id.listview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		headerView.refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.stopPlayback();
	}

}
