package com.obvanex.appcloud.app_imusicapp4038;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	AppServer server;

	@Before
	public void startServer() throws Exception {
		server = new AppServer(AppServer.defaultData()).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void startReachesHomePage() throws Exception {
		AppMain activity = Robolectric.buildActivity(AppMain.class).setup().get();
		String url = AppHost.waitForPage(activity);
		assertEquals(server.root() + "home?appid=4038", url);
		assertEquals("[首页]", AppHost.texts(activity.rootLayout.titleBar).toString());
		assertTrue(server.requests.toString(), server.requests.get(0).startsWith("/preindex"));
	}
}
