/*
 * Writes a value through the page's localPreference interface, starts the app again and reads the
 * value back, and also checks that a missing key returns the caller's default.
 */
package com.obvanex.appcloud.core.appui.api;

import static com.obvanex.appcloud.app_imusicapp4038.AppHost.js;
import static org.junit.Assert.assertEquals;

import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;

import org.junit.Test;

public class LocalPreference_APITest extends AppTest {

	@Test
	public void valuesPersistAcrossStarts() throws Exception {
		js(startApp(), "localPreference", "putString", "city", "杭州");
		AppMain again = startApp();
		assertEquals("杭州", js(again, "localPreference", "getString", "city", ""));
		assertEquals("-", js(again, "localPreference", "getString", "none", "-"));
	}
}
