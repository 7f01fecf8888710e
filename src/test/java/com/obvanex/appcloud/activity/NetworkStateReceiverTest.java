/*
 * Tests how connectivity changes drive the home page's periodic refresh and a free-flow toast. net
 * sets the active network, with a negative type meaning none, then broadcasts CONNECTIVITY_ACTION
 * and idles. homeNodeLoads counts server requests ending in node=home. refreshes advances the main
 * looper clock to just before an interval and then past it.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class NetworkStateReceiverTest extends AppTest {

	private AppMain a;

	private void net(int type, int sub) throws Exception {
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, sub, true, NetworkInfo.State.CONNECTED));
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.idle(100);
	}

	private int homeNodeLoads() {
		int n = 0;
		// toArray copies the request list before it is read, so requests added meanwhile do not
		// disturb the loop.
		for (String r : server.requests.toArray(new String[0])) {
			n += r.endsWith("node=home") ? 1 : 0;
		}
		return n;
	}

	/** Home node reloads seen after s-1 seconds, then after s seconds. */
	private String refreshes(int s) throws Exception {
		int n = homeNodeLoads();
		// For example, refreshes(900) idles 899 s, counts, then idles 1 s more; "0,1" means no
		// reload before 900 s and exactly one reload by 900 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s - 1));
		AppHost.idle(300);
		String before = (homeNodeLoads() - n) + ",";
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.idle(500);
		return before + (homeNodeLoads() - n);
	}

	/** Refresh interval per network type (other types keep the default), stop when offline, free-flow hint once on Wi-Fi to mobile. */
	@Test
	public void networkChanges() throws Exception {
		a = startApp();
		// Startup timers get 3 s before any network change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		a.getSharedPreferences("free_cache", 0).edit().putInt("free_is_open", 1).commit();
		net(ConnectivityManager.TYPE_WIFI, 0);
		// The expected intervals are 900 s for Wi-Fi and Ethernet, 600 s for LTE, 1800 s for EDGE,
		// and no reloads with no network.
		assertEquals("0,1", refreshes(900));
		int shown = ShadowToast.shownToastCount();
		net(ConnectivityManager.TYPE_ETHERNET, 0);
		// Switching from Wi-Fi to Ethernet shows no toast.
		assertEquals(shown, ShadowToast.shownToastCount());
		assertEquals("0,1", refreshes(900));
		net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(a.getString(R.string.free_flow_hint_1), ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		assertEquals("0,1", refreshes(600));
		net(ConnectivityManager.TYPE_WIFI, 0);
		// A second switch from Wi-Fi to mobile shows no further toast, so the hint appears once.
		net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("0,1", refreshes(1800));
		net(-1, 0);
		assertEquals("0,0", refreshes(1800));
	}
}
