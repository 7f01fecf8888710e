package com.obvanex.appcloud.app_imusicapp4038;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startReachesHomePage() throws Exception {
		AppMain activity = startApp();
		assertEquals(server.root() + "home?appid=4038", AppHost.pageUrl(activity));
		assertEquals("[首页]", AppHost.texts(activity.rootLayout.titleBar).toString());
		// The very first request the app sends must be /preindex. The message prints the whole
		// request log on failure.
		assertTrue(server.requests.toString(), server.requests.get(0).startsWith("/preindex"));
	}
}
