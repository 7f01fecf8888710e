package com.obvanex.appcloud.app_imusicapp4038;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AppServer;

/**
 * Starts the app under Robolectric outside surefire ("mvn -q test-compile exec:java"): runs the
 * server stand-in, launches AppMain, waits for the home page, prints the screen and writes
 * target/screen.png. Also the tests' helper to start the app and wait for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	public static void main(String[] args) {
		// Running the class through JUnitCore makes the Robolectric runner set up the Android
		// environment even outside surefire.
		Result result = new JUnitCore().run(AppHost.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.out.println("AppHost " + (result.wasSuccessful() ? "OK" : "FAILED"));
		// Robolectric's main thread is not a daemon: leave explicitly.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void runApp() throws Exception {
		AppServer server = new AppServer(AppServer.defaultData()).start();
		try {
			AppMain activity = Robolectric.buildActivity(AppMain.class).setup().get();
			String url = waitForPage(activity);
			System.out.println("title bar: " + texts(activity.rootLayout.titleBar));
			System.out.println("tab bar: " + texts(activity.rootLayout.bottomBar));
			System.out.println("web view: " + url);
			View root = activity.getWindow().getDecorView();
			// createBitmap rejects a width or height of 0, which a decor view that was never laid
			// out reports, so each side is at least 1.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			new File("target").mkdirs();
			FileOutputStream out = new FileOutputStream("target/screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("wrote target/screen.png");
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper (and lets background requests finish) until the page web view has a URL. */
	public static String waitForPage(com.obvanex.appcloud.activity.AppcloudActivity activity) throws InterruptedException {
		String url = null;
		// At most 400 rounds of about 50 ms, so roughly 20 s; after that it goes on and may return
		// null.
		for (int i = 0; i < 400 && url == null; i++) {
			idle(50);
			url = pageUrl(activity);
		}
		// Gives work queued after the first load about 300 ms more to settle before callers read
		// the screen.
		idle(300);
		return pageUrl(activity);
	}

	public static String pageUrl(com.obvanex.appcloud.activity.AppcloudActivity activity) {
		View view = activity.layoutManager.webviewHolder.getView();
		// Null while the holder shows anything other than a WebView.
		return view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
	}

	/** Calls a JavaScript interface of the page web view as page script does: only @JavascriptInterface methods. */
	public static Object js(com.obvanex.appcloud.activity.AppcloudActivity activity, String name, String method, Object... args) throws Exception {
		Object api = api(activity, name);
		for (Method m : api.getClass().getMethods()) {
			// Matches by name and argument count only, so the first overload with that count wins.
			// Arguments must already fit the parameter types, because invoke only unboxes and
			// widens.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
				return m.invoke(api, args);
			}
		}
		// A method without @JavascriptInterface counts as missing, since page script could not
		// reach it either.
		throw new NoSuchMethodException(name + "." + method);
	}

	/** Idles the main looper for about ms milliseconds of real time. */
	public static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			// The loop runs at least once even for ms 0. The sleep lets background threads post
			// their results.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		// One more idle after the deadline runs whatever was posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews below view, in order. */
	public static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		// A view that is not VISIBLE hides its whole subtree, even children marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return list;
		}
		// Empty texts are skipped, so blank labels never show up as "" entries.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			list.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return list;
	}

	/** The JavaScript interface of that name on the page web view, as a page's script reaches it. */
	public static Object api(com.obvanex.appcloud.activity.AppcloudActivity activity, String name) {
		return shadowOf((WebView) activity.layoutManager.webviewHolder.getView()).getJavascriptInterface(name);
	}

	/** A page's song JSON for catalog songs on the stand-in; their MP3s get media info of the catalog length. */
	public static String songs(AppServer server, int... ids) throws Exception {
		JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(server.data, "catalog.json").toPath()), "UTF-8"));
		JSONArray out = new JSONArray();
		for (int id : ids) {
			// Ids map to catalog positions: 1001 is index 0, 1004 is index 3. An id outside the
			// catalog throws JSONException.
			JSONObject c = all.getJSONObject(id - 1001);
			String f = server.root() + "files/" + id;
			out.put(new JSONObject().put("id", id).put("name", c.getString("name")).put("artist", c.getString("actorName"))
					.put("url", f + ".mp3").put("img_url", f + ".png").put("lrc_url", f + ".lrc").put("ringid", "r" + id));
			// Without this registration ShadowMediaPlayer cannot prepare the URL. The duration is
			// the catalog length in ms (20 s gives 20000), and the preparation delay is 0.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f + ".mp3"), new ShadowMediaPlayer.MediaInfo(c.getInt("seconds") * 1000, 0));
		}
		return out.toString();
	}
}
