/*
 * Checks the cascading province, city and county spinners of RegionSelectActivity and the extras
 * it returns.
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegionSelectActivityTest extends AppTest {

	/** Picks the entries at those positions (the cascade refills the next spinner), taps the button; returns the result. */
	private String pick(int button, int... positions) throws Exception {
		RegionSelectActivity r = Robolectric.buildActivity(RegionSelectActivity.class).setup().get();
		int[] ids = {R.id.province_spinner, R.id.city_spinner, R.id.county_spinner};
		for (int i = 0; i < 3; i++) {
			// idle(0) still runs the looper twice, so the previous selection can refill this
			// spinner before a choice is made in it.
			AppHost.idle(0);
			Spinner s = (Spinner) r.findViewById(ids[i]);
			s.setSelection(positions[i]);
		}
		AppHost.idle(0);
		r.findViewById(button).performClick();
		Intent data = shadowOf(r).getResultIntent();
		// Renders the code, then the province, city id and name, and county id and name; -9 marks
		// a missing id, and a cancel returns no intent.
		return shadowOf(r).getResultCode() + (data == null ? "" : " " + data.getStringExtra("province") + " " + data.getIntExtra("city_id", -9)
				+ data.getStringExtra("city") + " " + data.getIntExtra("county_id", -9) + data.getStringExtra("county"));
	}

	@Test
	public void spinnersCascadeAndOkReturnsTheRegion() throws Exception {
		// Positions 3, 1, 2 give province 4:广东, city id 2 and county id 3; position 0 everywhere
		// gives empty province and county names with ids of 1.
		assertEquals(Activity.RESULT_OK + " 4:广东 2深圳 3南山区", pick(R.id.btn_ok, 3, 1, 2));
		assertEquals(Activity.RESULT_OK + " 2:北京 1北京 3西城区", pick(R.id.btn_ok, 1, 0, 2));
		assertEquals(Activity.RESULT_OK + "  1全部 1", pick(R.id.btn_ok, 0, 0, 0));
		assertEquals(Activity.RESULT_CANCELED + "", pick(R.id.btn_cancel, 3, 1, 2));
	}
}
