/*
 * Asks the server's preindex endpoint what to do at startup, sending the app id, IMSI and
 * installed version code, then acts on the JSON reply. The reply's status decides whether to set a
 * custom home URL, offer an update, or switch to a redirect URL. A splash image named in the reply
 * is fetched in the background when it has changed or is not cached. For an update, a package
 * already in the download cache is offered for install; otherwise a dialog shows the version
 * details and starts a download. Outcomes without an update end in showHint, which shows a toast
 * or signals the caller's Handler.
 */
package com.obvanex.appcloud.core.appui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadDialog;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.net.ApkDownloadTask;
import com.obvanex.appcloud.net.HttpTask;
import com.obvanex.appcloud.net.ImageLoadTask;
import com.obvanex.appcloud.net.HttpHelper.Callback;
import com.obvanex.appcloud.net.NetworkTypeHelper;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.core.appui.clazz.AppUiBase;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.BitmapCache;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.DeviceUtils;
import com.obvanex.appcloud.node.EventReporter;
import com.obvanex.appcloud.node.JsonUtil;
import com.obvanex.appcloud.node.StringUtils;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * The parsed reply is kept in these fields rather than in locals, so the dialog listeners created
 * in checkUpdate read them when clicked; a later checkUpdate overwrites them.
 */
public final class UpdateChecker extends AppUiBase {

	static public String			UPDATE_TAG				= "UpdateSoftware";


	public UpdateChecker(AppcloudActivity parent) {
		super(parent);
	}



	// Start - {{ 解析结果参数

	/**
	 * 状态码
	 */
	private int						status					= -1;

	/**
	 * 重定向标识ＵＲＬ
	 */
	private String					redirectUrl;

	/**
	 * 新版本更新时间
	 */
	private String					updateTime;

	/**
	 * 最新版本
	 */
	private String					version;

	/**
	 * 最新版本编码
	 */
	private String					versionCode;

	/**
	 * 主页
	 */
	private String					homeUrl;

	/**
	 * 安装包文件名称
	 */
	String							fileName;

	/**
	 * 安装包大小
	 */
	String							appSize;

	/**
	 * 安装包下载地址
	 */
	String							downloadUrl;

	/**
	 * 版本说明
	 */
	private String					feature;

	/**
	 * Reassigned from the reply's "upgrademode", which defaults to 1 when absent. A value of 1 is
	 * forced mode: no cancel button, a dialog that can't be cancelled, Back exits the app, and the
	 * download goes through DownloadDialog. Any other value lets the user cancel and downloads
	 * with ApkDownloadTask.
	 */
	int								upgradeMode				= 0;
	/**
	 * Absolute path of a package found already downloaded; it is set before the install dialog
	 * opens and read by that dialog's confirm button.
	 */
	String							installPath;

	// End - }} 解析结果参数


	public void checkUpdate(final Handler handler) {
		// Kept for showHint: with a null handler, hints are shown as toasts; otherwise the caller
		// is sent message 0 instead.
		this.handler = handler;
		// 终端唯一标识

		AppConfig appconfig = AppConfig.getInstance(activity);
		// The base comes from the "root_path" config entry, and the query carries the app id and
		// the IMSI.
		String preIndexUrl = appconfig.getConfig().get("root_path") + "preindex?appid=" + appconfig.getAppId()
		        + "&IMSI=" + DeviceUtils.getImsi();

		// getVersionCode yields 0 if the package lookup fails, so the server then receives
		// versioncode=0.
		preIndexUrl += "&versioncode=" + this.getVersionCode();

		// Without a network no request is made, and showHint(1) reports the network error.
		if (preIndexUrl == null || preIndexUrl.length() == 0 || !NetworkTypeHelper.isNetworkAvailable(activity)) {
			this.showHint(1);
			return; // 网络不通告警提示
		}
		Log.i(UPDATE_TAG, "start to check splash img." + preIndexUrl);


		HttpTask httpTask = new HttpTask(activity, new Callback() {
			@Override
			public void onResult(Object result, Object url) {
				Log.i(UPDATE_TAG, "finish check version. result = " + result);
				// Progress advances by 30 on every reply, failed or not, before the reply is
				// examined.
				UpdateChecker.this.activity.controller.progress.addProgress(30);
				if (result == null) {
					// 与服务器连接失败
					showHint(0);
				}
				else {
					String resultStr = (String) result;

					// 对于http请求结果，需要先判断一下是否是重定向项
					Log.i("tag", "----------------result = " + resultStr);
					// status is read from the top level of the reply and every other value from
					// its nested "list" object.
					JSONObject resultObj = JsonUtil.parseObject(resultStr);
					JSONObject listObj = JsonUtil
					        .optObject(resultObj, "list");

					{

						// A missing status counts as 0, the plain case that only sets the home
						// URL.
						status = JsonUtil.optInt(resultObj, "status", 0);
						redirectUrl = JsonUtil.optString(listObj,
						        "redrecturl", null);
						appSize = JsonUtil.optString(listObj, "appsize", "");
						updateTime = JsonUtil.optString(listObj, "updatetime", "");
						version = JsonUtil.optString(listObj, "version", "");
						versionCode = JsonUtil.optString(listObj, "versioncode", "");
						homeUrl = JsonUtil.optString(listObj, "homeurl", null);

						fileName = JsonUtil.optString(listObj, "appfilename", "");
						downloadUrl = JsonUtil.optString(listObj, "appdownloadurl", "");
						// The text arrives URL-encoded; for example "fix+bugs%21" becomes "fix
						// bugs!" for the dialog.
						feature = URLDecoder.decode(JsonUtil.optString(listObj, "feature", ""));

						// The default here is 1, so a reply without the key is treated as a forced
						// upgrade.
						upgradeMode = JsonUtil.optInt(listObj, "upgrademode", 1);

						String coverUrl = JsonUtil.optString(listObj, "icon_img", null);
						// The splash image is fetched in the background only when its URL differs
						// from the one saved under "splash_img" or the bitmap cache lacks it. An
						// unchanged, cached image therefore costs no download.
						if (!TextUtils.isEmpty(coverUrl)) {
							final LocalPreference_API api = new LocalPreference_API(activity);
							String oldSplashImgUrl = api.getString("splash_img", "");
							if (!coverUrl
									.equals(oldSplashImgUrl)
									|| !BitmapCache.getInstance(activity).hasCache(coverUrl)) {
								// 之前的地址和新的地址不一样，或者两者虽一样但本地没有相关文件的时候才后台下载
								Log.i(UPDATE_TAG, "new splash img = " + coverUrl);
								new ImageLoadTask(activity, coverUrl, false, coverUrl == null, new Callback() {
									@Override
									public void onResult(Object result, Object url) {
										// The URL is saved from the load callback, after the
										// fetch, so the next check compares against it.
										api.putString("splash_img", (String) url);
									}
								}).start(coverUrl);
							}
						}

					}

					// Set once the update path is taken; if it stays false, the check ends with
					// showHint(2), "no update".
					boolean updateAboutAction = false;
					// Status 0 and 1 set the custom URL from homeurl, and 2 sets it from
					// redrecturl. Any other value changes nothing, and only 1 can lead to an
					// update.
					switch (status) {
						case 0:
							AppConfig.getInstance(activity).setCustomUrl(homeUrl);
							break;
						case 1:
							// 通过homeUrl字段记录首页的路径
							AppConfig.getInstance(activity).setCustomUrl(homeUrl);
							String fileVer = versionCode;
							// An empty versioncode, or one above the installed code, means an
							// update. For example, installed 12 with reply "13" gives 12 < 13,
							// while reply "12" falls through to showHint(2).
							if (fileVer == null || fileVer.trim().length() <= 0
							        || getVersionCode() < Integer.parseInt(fileVer)) {
								// 需要更新
								updateAboutAction = true;

								// Makes the package name unique per version. Version "2.1",
								// versioncode "13" and appfilename "dl/app.apk" give
								// "2.1.13_app.apk", since getName drops the directories.
								fileName = new File(version).getName() + "." + versionCode + "_"
								        + new File(fileName).getName();

								// 在下载目录下查找对应的安装包是否存在,存在就不再下载
								String fPath = null;
								// A file of that name in the cache "download" directory is reused
								// for install instead of being downloaded again.
								File file = new File(CacheDirUtils.getDir(activity, "download")
								        + File.separator + fileName);
								if (file.exists()) {
									fPath = file.getAbsolutePath();
								}

								if (fPath != null) {
									// 存在已下载过的版本
									updateAboutAction = true;
									installPath = fPath;

									final AlertDialog dialog = new AlertDialog.Builder(activity).create();
									// The dialog is shown before setContentView so the custom
									// layout replaces the content AlertDialog builds when first
									// shown.
									dialog.show();
									dialog.setContentView(R.layout.warn_install_loaded_version);

									((Button) dialog.findViewById(R.id.btn_sure))
									        .setOnClickListener(new android.view.View.OnClickListener() {
										        @Override
										        public void onClick(View v) {
											        // Hands the package to the system installer as an
											        // APK file URI in a new task, then finishes this
											        // activity.
											        Intent intent = new Intent(Intent.ACTION_VIEW);
											        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											        intent.setDataAndType(Uri.fromFile(new File(installPath)),
											                "application/vnd.android.package-archive");
											        activity.startActivity(intent);
											        activity.overridePendingTransition(android.R.anim.slide_in_left,
											                android.R.anim.slide_out_right);
											        activity.finish();
										        }
									        });
								}
								else {
									// 弹出升级提醒对话框

									if (upgradeMode == 0) {
										// 非强制更新才提示
										showHint(3);
									}

									// showHint(3) above has no message: with a handler it still
									// sends message 0, and without one it shows nothing.
									final AlertDialog dialog = new AlertDialog.Builder(activity).create();
									dialog.show();
									dialog.setContentView(R.layout.warn_new_version);

									// 控件初始化
									TextView tvVersion = (TextView) dialog.findViewById(R.id.tv_versioncode);
									TextView tvUploadTime = (TextView) dialog.findViewById(R.id.tv_updatetime);
									TextView tvSize = (TextView) dialog.findViewById(R.id.tv_filesize);
									TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_updatemsg);
									tvVersion.setText(version);
									tvUploadTime.setText(updateTime);
									tvSize.setText(appSize);
									tvMsg.setText(feature);

									Button btnUpdate = (Button) dialog.findViewById(R.id.btn_update);
									Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

									// Back is handled only on its first ACTION_DOWN. It dismisses
									// the dialog, exits the app in forced mode, and consumes the
									// key; other keys fall through.
									dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(DialogInterface dialog, int keyCode,
										        KeyEvent event) {
											if (keyCode == KeyEvent.KEYCODE_BACK) {
												if (event.getRepeatCount() == 0
												        && event.getAction() == KeyEvent.ACTION_DOWN) {
													dialog.dismiss();
													if (upgradeMode == 1) {
														activity.controller.appManager.exitApp();
													}
													return true;
												}
											}
											return false;
										}
									});

									if (upgradeMode == 1) {
										// 强制升级需要将取消按钮设置为不可见、将Dialog设置为不可取消显示
										btnCancel.setVisibility(View.GONE);
										dialog.setCancelable(false);
									}
									else {
										dialog.setCancelable(true);
									}

									btnUpdate.setOnClickListener(new android.view.View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// An empty appdownloadurl falls back to the
											// "update_url" config entry.
											String urlPath = downloadUrl;
											if (StringUtils.isEmpty(urlPath)) {
												urlPath = AppConfig.getInstance(activity).getConfig()
												        .get("update_url");
											}
											// Forced mode starts DownloadDialog with url, fileName
											// and fileSize extras. Otherwise ApkDownloadTask
											// downloads in the background, and an event of type 2
											// named "down_" plus the file name is reported.
											if (upgradeMode == 1) {
												// 使用内置下载程序
												Intent intent = new Intent(activity, DownloadDialog.class);
												intent.putExtra("url", urlPath);
												intent.putExtra("fileName", fileName);
												intent.putExtra("fileSize", appSize);
												activity.startActivity(intent);
												dialog.dismiss();
											}
											else {
												// 非强制更新使用后台下载任务
												new ApkDownloadTask(activity, fileName).execute(urlPath);
												EventReporter.report(activity, null, 2, "down_" + fileName);
												dialog.dismiss();
											}
										}
									});
									btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
								}
							}
							break;
						case 2:
							// 含有重定向地址的,更改当前的访问地址
							AppConfig.getInstance(activity).setCustomUrl(redirectUrl);
							break;
						default:
							break;
					}

					if (!updateAboutAction) {
						showHint(2);
					}
				}
			}

		});

		httpTask.start(preIndexUrl);
	}

	/**
	 * 提示信息
	 * 
	 * @param whatHint 0:检查更新失败,1:本地没网络,2:没有可更新版本
	 */
	private void showHint(int whatHint) {
		String msg = null;
		switch (whatHint) {
			case 0:
				msg = activity.getResources().getString(R.string.check_update_check_failed);
				break;
			case 1:
				msg = activity.getResources().getString(R.string.check_update_net_err);
				break;
			case 2:
				msg = activity.getResources().getString(R.string.check_update_no_update);
				break;
		}
		// A toast appears only when there is no handler. With a handler, every call, whatever the
		// code, sends empty message 0, so the caller learns that the check ended but not which
		// hint applies.
		if (this.handler == null && msg != null) {
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
		else if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}


	private Handler	handler;

	/**
	 * Returns the installed version code from PackageManager, or 0 when the app's own package is
	 * not found, which makes any positive server versioncode count as newer.
	 */
	private int getVersionCode() {
		/**
		 * 当前版本
		 */
		PackageManager pm = activity.getPackageManager();
		PackageInfo pinfo;
		try {
			pinfo = pm.getPackageInfo(activity.getPackageName(), 0);
			return pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

}
