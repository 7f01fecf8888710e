package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertEquals;

import com.obvanex.appcloud.app_imusicapp4038.AppTest;

import org.junit.Test;

public class LocalPreference_APITest extends AppTest {

	@Test
	public void valuesPersistAcrossStarts() throws Exception {
		((LocalPreference_API) startApp().controller.getApi("localPreference")).putString("city", "杭州");
		LocalPreference_API api = (LocalPreference_API) startApp().controller.getApi("localPreference");
		assertEquals("杭州", api.getString("city", ""));
		assertEquals("-", api.getString("none", "-"));
	}
}
