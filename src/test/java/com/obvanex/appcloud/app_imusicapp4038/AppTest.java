package com.obvanex.appcloud.app_imusicapp4038;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;

/** Base of the tests that run the app against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected AppServer server;

	@Before
	public void startServer() throws Exception {
		server = new AppServer(AppServer.defaultData()).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts AppMain from its launcher intent and waits for the home page. */
	protected AppMain startApp() throws InterruptedException {
		// setup() takes the activity through create, start, postCreate, resume and visible before
		// the wait begins.
		AppMain activity = Robolectric.buildActivity(AppMain.class).setup().get();
		AppHost.waitForPage(activity);
		return activity;
	}
}
