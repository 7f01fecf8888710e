/*
 * Lets the user pick a song, either from the device's music library or from an online search, and
 * returns it to the caller in the "music" extra with RESULT_OK. The "isonline" extra chooses the
 * mode: initViews either fills musicList from MediaStore or starts the first online page, and both
 * modes show the same musicList through the adapter. Online results are paged: scrolling to the
 * bottom bumps page and calls searchOnline again, with requesting keeping one request in flight at
 * a time. Picking an online song uses a cached mp3 when one exists. Otherwise a worker thread
 * downloads it and reports back through handler, which finishes the activity on success.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.MusicInfo;
import com.obvanex.appcloud.core.view.HeaderView;
import com.obvanex.appcloud.net.HttpHelper;
import com.obvanex.appcloud.net.HttpTask;
import com.obvanex.appcloud.net.RequestHelper;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.AppSettings;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.FileStore;
import com.obvanex.appcloud.node.NetConfig;
import com.obvanex.appcloud.ringtone.MusicAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索音乐
 */
public class SearchMusicActivity extends AppcloudActivity implements OnClickListener {
	private HeaderView headerView;

	/**
	 * Shares musicList with this activity, so clearing or filtering the list and then calling
	 * notifyDataSetChanged is how the screen is refreshed.
	 */
	MusicAdapter adapter;
	EditText searchEdit;
	ListView listView;
	/**
	 * Read from the intent before initViews runs, because initViews and every click path branch on
	 * it.
	 */
	boolean isOnline;
	/** 原音频列表 **/
	List<MusicInfo> musicList;

	/** 选中的音频 **/
	MusicInfo selectedMusic;
	/**
	 * The loading views are only looked up in online mode; they are used only on the download
	 * path, which runs only in online mode.
	 */
	private ImageView loadingImage;
	AnimationDrawable loadingAnimation;
	LinearLayout loadLayout;
	private TextView cancelView;
	/**
	 * Sent as page_size; with page they select which slice of results the server returns, e.g.
	 * page 3 asks for results 41 to 60.
	 */
	private int pageSize = 20;
	int page = 1;
	/**
	 * Set when a search request starts and cleared in its callback, even if parsing fails, so
	 * scroll events cannot stack up page requests.
	 */
	private boolean requesting;

	/**
	 * Runs on the main thread for the download worker: what 0 carries the saved file path in obj
	 * and returns the song, and what 1 hides the loader and reports failure.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				loadLayout.setVisibility(View.GONE);
				loadingAnimation.stop();
				// The remote url is replaced with the local file path, so the caller gets a
				// playable file rather than the server link.
				selectedMusic.setUrl((String) msg.obj);
				Intent intent = new Intent();
				intent.putExtra("music", selectedMusic);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 1:

				loadLayout.setVisibility(View.GONE);
				loadingAnimation.stop();
				Toast.makeText(SearchMusicActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 初始化，
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_music);

		// Missing extra means local mode.
		isOnline = getIntent().getBooleanExtra("isonline", false);

		initViews();
		// Local mode has already created and filled the list inside initViews; online mode reaches
		// here with null and starts empty.
		if (musicList == null) {
			musicList = new ArrayList<MusicInfo>();
		}
		adapter = new MusicAdapter(this, musicList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				selectedMusic = musicList.get(position);

				if (isOnline) {
					// The cache file name is id-name-artist.mp3, as loadLocalMusic parses it; the
					// name comes from the server, so it can contain path separators or "..".
					File file = new File(FileStore.getMusicDir(SearchMusicActivity.this) + File.separator + selectedMusic.getId()
							+ "-" + selectedMusic.getName() + "-" + selectedMusic.getArtist() + ".mp3");
					// If the built path escapes the music directory, the song is rejected before
					// anything is read or written.
					if (!isInsideDir(FileStore.getMusicDir(SearchMusicActivity.this), file)) {
						Toast.makeText(SearchMusicActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
						return;
					}
					// A file already downloaded under the same id, name and artist is returned at
					// once, without another request.
					if (file.exists()) {
						selectedMusic.setUrl(file.getPath());
						Intent intent = new Intent();
						intent.putExtra("music", selectedMusic);
						setResult(RESULT_OK, intent);
						finish();
						return;
					}
					loadLayout.setVisibility(View.VISIBLE);
					loadingAnimation.start();
					new Thread(new Runnable() {
						@Override
						public void run() {
							String path = FileStore.getMusicDir(SearchMusicActivity.this);
							File dir = new File(path);
							if (!dir.exists()) {
								// mkdir creates only the last directory, so this relies on the
								// parent of the music dir existing.
								dir.mkdir();
							}
							HttpClient httpclient = NetConfig.createHttpClient();

							HttpGet httpget = new HttpGet(selectedMusic.getUrl());
							if (AppSettings.useProxy()) {
								/**
								 * 需要代理时，通过代理服务器请求
								 */
								HttpHost proxy = NetConfig.getProxy(SearchMusicActivity.this);
								httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
								// 设置代理请求需要的请求头
								RequestHelper.addProxyHeaders(httpget);
							}

							try {
								HttpResponse response = httpclient.execute(httpget);
								File target = new File(path + File.separator + selectedMusic.getId()
										+ "-" + selectedMusic.getName() + "-" + selectedMusic.getArtist() + ".mp3");
								// The check is repeated in the worker because the directory path
								// is fetched again here.
								if (!isInsideDir(path, target)) {
									handler.sendEmptyMessage(1);
									return;
								}
								// Only a 200 reply is saved; any other status, or any exception
								// thrown from execute or the copy, ends in what 1.
								if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
									InputStream bis = response.getEntity().getContent();
									Log.i("result", "--------开始下载 ");
									FileOutputStream fos = new FileOutputStream(path + File.separator
											+ selectedMusic.getId() + "-" + selectedMusic.getName() + "-" + selectedMusic.getArtist() + ".mp3");
									byte[] buffer = new byte[8192];
									int ch = 0;
									try {
										while ((ch = bis.read(buffer)) != -1) {
											fos.write(buffer, 0, ch);
										}
									} catch (IOException e) {
										target.delete(); // a part of the song is not kept as the song
										// Rethrown so the outer catch reports failure through what
										// 1.
										throw e;
									} finally {
										fos.close();
										bis.close();
									}
									Log.i("result", "--------下载完成 ");
									Message message = new Message();
									message.what = 0;
									// This path must match the one built on click, so a later tap
									// finds the cached file.
									message.obj = path + File.separator + selectedMusic.getId() + "-" + selectedMusic.getName()
											+ "-" + selectedMusic.getArtist() + ".mp3";
									handler.sendMessage(message);
								} else {
									handler.sendEmptyMessage(1);
								}
							} catch (Exception e) {
								handler.sendEmptyMessage(1);
							}
						}
					}).start();
				} else {
					Intent intent = new Intent();
					intent.putExtra("music", selectedMusic);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		cancelView.setOnClickListener(this);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires whenever the last row is fully visible, which can happen on every scroll
				// event; while a page is still requested, the next one waits.
				if (firstVisibleItem + visibleItemCount == totalItemCount && !requesting) {
					View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
					// The last child's bottom must match the list height exactly, so a partly
					// visible last row does not trigger the next page.
					if (lastItemView != null && lastItemView.getBottom() == listView.getHeight()) {
						// page is incremented even when searchOnline then skips the call because a
						// request is in flight.
						page++;
						searchOnline();
					}
				}
			}
		});
	}

	/**
	 * Compares canonical paths, which resolve ".." and symlinks. The trailing separator matters:
	 * with base "/sdcard/music/", a file at "/sdcard/music2/a.mp3" fails the check, while
	 * "/sdcard/music/x/../a.mp3" becomes "/sdcard/music/a.mp3" and passes. If a path cannot be
	 * resolved, the file is treated as outside.
	 */
	private static boolean isInsideDir(String dirPath, File file) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void initViews() {
		headerView = (HeaderView) findViewById(R.id.header_view);

		searchEdit = (EditText) findViewById(R.id.edit_search);
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(
							INPUT_METHOD_SERVICE);
					// getCurrentFocus is expected to be non-null here, which holds while the
					// search box has focus after an IME action.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					if (searchEdit.getText().toString().trim().length() > 0) {
						if (isOnline) {
							// A new keyword restarts at page 1, which makes the callback clear the
							// old results.
							page = 1;
							searchOnline();
						} else {
							if (musicList == null || musicList.size() <= 0) {
								return true;
							}
							String sName = searchEdit.getText().toString().trim();
							// Non-matching songs are removed from musicList itself, so a second
							// search only narrows the current list; the cancel button reloads the
							// full library. The i-- makes the loop revisit the index that the next
							// item shifted into.
							for (int i = 0; i < musicList.size(); i++) {
								MusicInfo music = musicList.get(i);
								if (!music.getArtist().contains(sName) && !music.getName().contains(sName)) {
									musicList.remove(i);
									i--;
								}
							}
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(SearchMusicActivity.this, "输入歌曲名或歌手名", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				return false;
			}
		});

		listView = (ListView) findViewById(R.id.listview);

		if (!isOnline) {
			headerView.setTitle(R.string.local_music);

			loadLocalMusic();
		} else {
			headerView.setTitle(R.string.online_music);
			loadLayout = (LinearLayout) findViewById(R.id.layout_load);
			loadingImage = (ImageView) findViewById(R.id.loading);
			loadingImage.setImageResource(R.drawable.boot_loading);
			loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
			searchOnline();
		}
	}

	/**
	 * 加载本地MP3音乐
	 */
	private void loadLocalMusic() {
		if (musicList == null) {
			musicList = new ArrayList<MusicInfo>();
		}

		// Only rows with IS_MUSIC = 1 are read; no sort order is passed.
		Cursor cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_MUSIC + "=?", new String[] { "1" }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MusicInfo musicInfo = new MusicInfo();
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
				musicInfo.setName(title);

				String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				// The "<unknown>" artist placeholder is shown as an empty artist.
				if (artist.equals("<unknown>")) {
					musicInfo.setArtist("");
				} else {
					musicInfo.setArtist(artist);
				}

				String url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				// Files outside external storage are skipped entirely.
				if (url.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					musicInfo.setUrl(url);
					// Files in the app's music cache are named id-name-artist.mp3, and the name is
					// parsed back from that. For example, "12-Song-A-B.mp3" splits into [12, Song,
					// A, B.mp3], giving id "12", name "Song" and artist "A&B" once ".mp3" is
					// stripped.
					if (url.startsWith(CacheDirUtils.getDir(SearchMusicActivity.this, CacheDirUtils.MUSIC_DIR))) {
						String[] strings = musicInfo.getName().split("-");
						if (strings != null) {
							musicInfo.setId(strings[0]);
							musicInfo.setName(strings[1]);
							String artistName = "";
							for (int i = 2; i < strings.length; i++) {
								if (artistName.equals("")) {
									artistName += strings[i];
								} else {
									artistName += "&" + strings[i];
								}
							}
							musicInfo.setArtist(artistName.replace(".mp3", ""));
						}
					}
					musicList.add(musicInfo);
				}
			}

			cursor.close();
		}

	}

	/**
	 * 在线搜索音乐
	 */
	void searchOnline() {
		// The keyword is URL-encoded with the single-argument URLEncoder.encode, which uses the
		// platform default charset.
		final String url = AppConfig.getInstance(SearchMusicActivity.this).getRawRootPath() + "rings_ajax.php?"
				+ "appid=" + AppConfig.getInstance(SearchMusicActivity.this).getAppId() + "&ctfree=1&op=searchsong&keyword="
				+ URLEncoder.encode(searchEdit.getText().toString().trim()) + "&page=" + page + "&page_size="
				+ pageSize;

		if (!requesting) {
			requesting = true;
			HttpTask task = new HttpTask(this, new HttpHelper.Callback() {
				@Override
				public void onResult(Object result, Object containter) {
					try {
						JSONObject jObject = new JSONObject((String) result).getJSONObject("Result");
						// Page 1 replaces the list; later pages append to it.
						if (page == 1) {
							musicList.clear();
						}
						
						// When Total is 0, List is not read, so an empty first page just shows an
						// empty list.
						if (jObject.getInt("Total") > 0) {
							JSONArray songArray = jObject.getJSONArray("List");
							for (int i = 0; i < songArray.length(); i++) {
								MusicInfo music = new MusicInfo();
								JSONObject jsonObject = songArray.getJSONObject(i);
								music.setId(jsonObject.getString("quku_music_id"));
								music.setName(jsonObject.getString("name"));
								music.setArtist(jsonObject.getString("actorName"));
								music.setUrl(jsonObject.getString("song_url"));
								musicList.add(music);
							}
						}

						if (page == 1) {
							// A new first page stops whatever preview the adapter was playing,
							// since its row may be gone.
							adapter.stopPlayback();
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.i("result", "--------result = " + (String) result);
					requesting = false;
				}
			});
			task.start(new String[] { url });
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		headerView.refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		adapter.stopPlayback();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			searchEdit.setText("");
			// Online mode is left with an empty list until the next search; local mode reloads the
			// whole library.
			musicList.clear();
			if (!isOnline) {
				
				loadLocalMusic();
			}

			InputMethodManager imm = (InputMethodManager) searchEdit.getContext()
					.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
}
