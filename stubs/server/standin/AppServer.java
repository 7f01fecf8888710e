package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (not the real one): serves nodes, pages, the song catalog, update
 * info and media files from the data folder beside it, and is the HTTP proxy the app sends its
 * requests through. Binary media (mp3, png, apk, mp4) is made here by code.
 */
public class AppServer implements HttpHandler {

	/** The config asset points at 18736; a scratch copy of the project may use another port. */
	public static final int PORT = Integer.getInteger("standin.port", 18736);

	public final File data;
	private HttpServer server;

	/** Latest app version offered by preindex; the app's own versionCode is 1. */
	public volatile int latestVersionCode = 1;
	public volatile int upgradeMode = 0;
	public volatile String homeUrl;
	public volatile String redirectUrl;
	public volatile String iconImg;
	/** Paths that answer 500, to let a run break the network for one resource. */
	public final List<String> failing = Collections.synchronizedList(new ArrayList<String>());
	/** Paths whose body breaks off halfway, to let a run cut the network in the middle of a download. */
	public final List<String> breaking = Collections.synchronizedList(new ArrayList<String>());
	/** Favourites added, as "IMSI url". */
	public final List<String> favorites = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Cookie header of each request that sent one, as "path cookie". */
	public final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());

	public AppServer(File data) {
		this.data = data;
	}

	public static File defaultData() {
		File f = new File("stubs/server/data");
		return f.isDirectory() ? f : new File(System.getProperty("standin.data", "stubs/server/data"));
	}

	public AppServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public String root() {
		return "http://127.0.0.1:" + PORT + "/";
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host != null && !(host.equals("127.0.0.1") || host.equals("localhost"))) {
				send(ex, 502, "text/plain", bytes("stand-in: no route to " + host));
				return;
			}
			String path = uri.getRawPath();
			Map<String, String> q = query(uri.getRawQuery());
			requests.add(path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
			if (ex.getRequestHeaders().containsKey("Cookie")) {
				cookies.add(path + " " + ex.getRequestHeaders().getFirst("Cookie"));
			}
			if (failing.contains(path)) {
				send(ex, 500, "text/plain", bytes("failing"));
				return;
			}
			if (q.containsKey("node")) {
				serveFile(ex, new File(data, "nodes/" + safe(q.get("node")) + ".json"), "application/json");
			} else if (path.endsWith("/preindex")) {
				send(ex, 200, "application/json", bytes(preindex(q).toString()));
			} else if (path.endsWith("rings_ajax.php")) {
				send(ex, 200, "application/json", bytes(search(q).toString()));
			} else if (path.endsWith("favorites_ajax.php")) {
				String key = q.get("IMSI") + " " + q.get("url");
				boolean added = !favorites.contains(key) && favorites.add(key);
				send(ex, 200, "application/json", bytes(new JSONObject().put("notice", added ? "收藏成功" : "已收藏").toString()));
			} else if (path.startsWith("/files/")) {
				serveMedia(ex, safe(path.substring(7)));
			} else {
				String name = safe(path.substring(1));
				File page = new File(data, "www/" + (name.length() == 0 ? "home" : name) + ".html");
				serveFile(ex, page, "text/html; charset=utf-8");
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", bytes(String.valueOf(e)));
		}
	}

	private JSONObject preindex(Map<String, String> q) throws Exception {
		int current = Integer.parseInt(q.containsKey("versioncode") ? q.get("versioncode") : "0");
		JSONObject list = new JSONObject();
		JSONObject res = new JSONObject().put("list", list);
		if (iconImg != null) {
			list.put("icon_img", iconImg);
		}
		if (redirectUrl != null) {
			return res.put("status", 2).put("list", list.put("redrecturl", redirectUrl));
		}
		if (homeUrl != null) {
			list.put("homeurl", homeUrl);
		}
		if (latestVersionCode <= current) {
			return res.put("status", 0);
		}
		String name = "app-" + latestVersionCode + ".apk";
		File file = new File(data, "files/" + name);
		long size = file.isFile() ? file.length() : made(name).length;
		JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(data, "update.json").toPath()), "UTF-8"));
		list.put("version", "1." + latestVersionCode).put("versioncode", String.valueOf(latestVersionCode))
				.put("appsize", (size + 1023) / 1024 + "KB").put("updatetime", info.getString("updatetime")).put("appfilename", name)
				.put("appdownloadurl", root() + "files/" + name).put("upgrademode", upgradeMode)
				.put("feature", URLEncoder.encode(info.getString("feature"), "UTF-8"));
		return res.put("status", 1);
	}

	/** Searches the catalog by keyword in name and artist, a page at a time. */
	private JSONObject search(Map<String, String> q) throws Exception {
		String key = q.containsKey("keyword") ? q.get("keyword").toLowerCase() : "";
		int page = Integer.parseInt(q.containsKey("page") ? q.get("page") : "1");
		int size = Integer.parseInt(q.containsKey("page_size") ? q.get("page_size") : "20");
		JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(data, "catalog.json").toPath()), "UTF-8"));
		JSONArray hits = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject s = all.getJSONObject(i);
			if (s.getString("name").toLowerCase().contains(key) || s.getString("actorName").toLowerCase().contains(key)) {
				hits.put(s);
			}
		}
		JSONArray pageList = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(hits.length(), page * size); i++) {
			JSONObject s = new JSONObject(hits.getJSONObject(i).toString());
			s.put("song_url", root() + "files/" + s.getString("quku_music_id") + ".mp3");
			pageList.put(s);
		}
		return new JSONObject().put("Result", new JSONObject().put("Total", hits.length()).put("List", pageList));
	}

	private void serveMedia(HttpExchange ex, String name) throws Exception {
		File file = new File(data, "files/" + name);
		if (file.isFile()) {
			serveFile(ex, file, name.endsWith(".txt") || name.endsWith(".lrc") ? "text/plain; charset=utf-8" : "application/octet-stream");
		} else if (name.endsWith(".mp3")) {
			send(ex, 200, "audio/mpeg", mp3(seconds(name)));
		} else if (name.endsWith(".png") || name.endsWith(".jpg")) {
			send(ex, 200, "image/png", png(40, 40, 0xFF000000 | (name.hashCode() & 0xFFFFFF)));
		} else if (name.endsWith(".apk") || name.endsWith(".mp4")) {
			send(ex, 200, "application/octet-stream", made(name));
		} else {
			send(ex, 404, "text/plain", bytes("not found"));
		}
	}

	/** The bytes served for an apk or mp4 that is not in the data folder. */
	private static byte[] made(String name) {
		byte[] b = new byte[64 * 1024];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i * 31 + name.length());
		}
		return b;
	}

	/** A song lasts as many seconds as its catalog entry says (10 when it isn't in it). */
	private int seconds(String name) throws Exception {
		String id = name.substring(0, name.length() - 4);
		JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(data, "catalog.json").toPath()), "UTF-8"));
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("quku_music_id").equals(id)) {
				return all.getJSONObject(i).optInt("seconds", 10);
			}
		}
		return 10;
	}

	/** Silent MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz: 417 bytes a frame, 26 ms each. */
	public static byte[] mp3(int seconds) {
		int frames = seconds * 44100 / 1152;
		byte[] out = new byte[frames * 417];
		for (int i = 0; i < frames; i++) {
			int o = i * 417;
			out[o] = (byte) 0xFF;
			out[o + 1] = (byte) 0xFB;
			out[o + 2] = (byte) 0x90;
			out[o + 3] = (byte) 0x00;
		}
		return out;
	}

	/** A solid-colour PNG. */
	public static byte[] png(int w, int h, int argb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(argb >> 16);
				raw.write(argb >> 8);
				raw.write(argb);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int4(ihdr, w);
		int4(ihdr, h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		int4(out, body.length);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(body);
		out.write(type.getBytes("US-ASCII"));
		out.write(body);
		int4(out, (int) crc.getValue());
	}

	private static void int4(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private void serveFile(HttpExchange ex, File f, String type) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", bytes("not found: " + f.getName()));
			return;
		}
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		if (breaking.contains(ex.getRequestURI().getRawPath())) {
			os.write(body, 0, body.length / 2);
			os.flush();
			ex.close(); // the connection closes short of the length sent
			return;
		}
		os.write(body);
		os.close();
	}

	/** Keeps a requested name inside the data folder. */
	private static String safe(String name) {
		return name.replace("..", "").replace('\\', '/');
	}

	private static byte[] bytes(String s) throws UnsupportedEncodingException {
		return s.getBytes("UTF-8");
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}
}
