/*
 * Shows the titles of the device's current default ringtone, alarm and notification sounds, and
 * each row opens SystemRingActivity to choose another. onCreate wires the three rows to onClick.
 * onResume rereads the defaults from RingtoneManager every time the screen comes back, so a choice
 * made in SystemRingActivity shows on return. onClick passes the row's label and its
 * RingtoneManager type as the title and type extras.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.view.HeaderView;

public class MyRingActivity extends AppcloudActivity implements View.OnClickListener{
	private HeaderView headerView;
	private TextView ringtoneText,alarmText,notificationText;
	private LinearLayout ringtoneLayout,alarmLayout,notificationLayout;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_my_ring);
		 headerView = (HeaderView) findViewById(R.id.header_view);
	     // 设置标题
		 headerView.setTitle(R.string.my_ring);
		// All three rows share this activity as their click listener, and onClick tells them apart
		// by view id.
		ringtoneLayout = (LinearLayout) this .findViewById(R.id.layout_ringtone);
		alarmLayout = (LinearLayout) this .findViewById(R.id.layout_alarm);
		notificationLayout = (LinearLayout) this .findViewById(R.id.layout_notification);
		alarmLayout.setOnClickListener(this);
		ringtoneLayout.setOnClickListener(this);
		notificationLayout.setOnClickListener(this);
		
		ringtoneText = (TextView) this.findViewById(R.id.tv_ringtone);
		alarmText = (TextView) this.findViewById(R.id.tv_alarm);
		notificationText = (TextView) this.findViewById(R.id.tv_notification);
		 
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// When no Ringtone object comes back, the label keeps its earlier text; the same check
		// follows for the alarm and the notification.
		Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null)
        {
            ringtoneText.setText(ringtone.getTitle(this));
        }
        Ringtone alarm = RingtoneManager.getRingtone(this, RingtoneManager.getActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_ALARM));
        if (alarm != null) {
        	alarmText.setText(alarm.getTitle(this));
		}
		
		Ringtone notification = RingtoneManager.getRingtone(this, RingtoneManager.getActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_NOTIFICATION));
        if (notification != null) {
        	notificationText.setText(notification.getTitle(this));
		}
        
		headerView.refresh();
	}
	@Override
	public void onClick(View v) {
		// The type extra carries the RingtoneManager constant for the sound kind the clicked row
		// shows.
		Intent intent = new Intent(this, SystemRingActivity.class);
		switch (v.getId()) {
		case R.id.layout_ringtone:
			intent.putExtra("title", getString(R.string.ringtone));
			intent.putExtra("type",RingtoneManager.TYPE_RINGTONE);
			break;
		case R.id.layout_alarm:
			intent.putExtra("title", getString(R.string.alarm));
			intent.putExtra("type",RingtoneManager.TYPE_ALARM);
			break;
		case R.id.layout_notification:
			intent.putExtra("title", getString(R.string.notification_ring));
			intent.putExtra("type",RingtoneManager.TYPE_NOTIFICATION);
			break;

		default:
			break;
		}
		startActivity(intent);
	}
	
	
	@Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
