/*
 * Reacts to connectivity broadcasts by recording the active network type and retuning how often
 * RefreshScheduler refreshes: 900 s on wifi or 3G, 600 s on 4G, 1800 s on 2G or "unkown", and 900
 * s for any other type. With no usable network it records "no" and stops the scheduler. Static
 * fields remember that wifi was seen, so the first switch from wifi to mobile in the process can
 * show a free-flow toast once.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;
import com.obvanex.appcloud.net.NetworkTypeHelper;
import com.obvanex.appcloud.core.layout.refresh.RefreshScheduler;
import com.obvanex.appcloud.node.AppSettings;

/**
 * 检测网络的类
 * 
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * Static, so the one-time hint holds across receiver instances for the life of the process; no
	 * code here sets it back to true.
	 */
	private static boolean bFirst = true;
	/**
	 * Stays -1 until a wifi connection is seen, and is set to the mobile type when the hint fires.
	 */
	private static int mLastNetworkType = -1;
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.i("NetworkStateReceiver", "接收到网络变化广播 : " + action);
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			int sleepSec = 900;
			String ntwType = null;
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				int connectionType = networkInfo.getType();
				if (connectionType == ConnectivityManager.TYPE_WIFI)
					ntwType = "wifi";
				else if (connectionType == ConnectivityManager.TYPE_MOBILE)
					ntwType = NetworkTypeHelper.getMobileNetworkType(context);
				else // ethernet, VPN, bluetooth ...
					ntwType = "other";
				Log.i("NetworkStateReceiver", "接收到网络变化广播 : " + ntwType);
				if (connectionType == ConnectivityManager.TYPE_WIFI) {
					mLastNetworkType = connectionType;
				}
				// Example: a wifi event sets mLastNetworkType to TYPE_WIFI, then a mobile event
				// passes all three tests, clears bFirst, and shows a toast only when free_is_open
				// in the free_cache preferences is 1.
				if ((connectionType == ConnectivityManager.TYPE_MOBILE) && //上次是wifi到3g,或者2g的时候进行流量提示
					(mLastNetworkType == ConnectivityManager.TYPE_WIFI) && bFirst) {
					mLastNetworkType = ConnectivityManager.TYPE_MOBILE;
					bFirst = false;
					SharedPreferences sharedPreferences = WacoApplication.getAppContext().getSharedPreferences(
							"free_cache", Context.MODE_PRIVATE);
					int freeEnable = sharedPreferences.getInt("free_is_open", 0);
					if (freeEnable == 1) {
						if (AppSettings.isFreeFlowAvailable()) {
							Toast.makeText(WacoApplication.getAppContext(), R.string.free_flow_hint,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(WacoApplication.getAppContext(), R.string.free_flow_hint_1,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				NetworkTypeHelper.setNetworkType(ntwType);
				// Types outside these checks, such as "other", keep the 900 default.
				if (ntwType.equals("wifi") || ntwType.equals("3G")) {
					sleepSec = 900;
				} else if (ntwType.equals("4G")) {
					sleepSec = 600;
				} else if (ntwType.equals("2G") || ntwType.equals("unkown")) {
					sleepSec = 1800;
				}
				// The same interval goes to the scheduler and is stored on the helper.
				RefreshScheduler.getInstance().setRefreshInterval(sleepSec);
				NetworkTypeHelper.setSleepSeconds(sleepSec);
			} else {
				NetworkTypeHelper.setNetworkType("no");
				RefreshScheduler.getInstance().stop();
			}
		}
		
	}

}
