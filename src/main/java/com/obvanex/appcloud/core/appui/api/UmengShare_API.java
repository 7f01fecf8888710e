package com.obvanex.appcloud.core.appui.api;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.UmengShareBoardCustomActivity;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.JsonUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMusic;
import com.umeng.socialize.sso.UMSsoHandler;

import org.json.JSONObject;

/**
 * The "uMengShare" page API: setContent(json) opens the share board, and the chosen platform gets
 * the message, title, URL and image (or song) through the Umeng social service.
 */
public class UmengShare_API extends ApiBase {

	public static final String INTERFACE_NAME = "uMengShare";
	/** Request code of the share board. */
	public static final int REQUEST_SHARE_BOARD = 0x3A1;
	/** Config key of the WeChat app id; when set, the board offers WeChat and Moments. */
	public static final String CONFIG_WEIXIN_ID = "weixin_id";
	/** Share type of a song (musiccontent). */
	public static final int TYPE_MUSIC = 2;

	/**
	 * Static: one service shared by every instance, so the handlers set in the constructor apply
	 * process-wide and are set again by each new instance.
	 */
	public static UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	/** Board choices 0..5, in the order UmengShareBoardCustomActivity numbers them; 6 is "more". */
	private static final SHARE_MEDIA[] CHOICES = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
			SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.RENREN };
	private static final int CHOICE_MORE = 6;

	private final String weixinId;
	/** Content waiting for the board's answer. */
	private JSONObject pendingContent;

	public UmengShare_API(AppcloudActivity activity) {
		super(activity);
		weixinId = AppConfig.getInstance(activity).getConfig().get(CONFIG_WEIXIN_ID);
		SocializeConfig config = mController.getConfig();
		// WeChat and Moments get handlers only when an app id is configured. The other platforms
		// always get one, with no app id.
		if (weixinId != null && weixinId.length() > 0) {
			config.setSsoHandler(new UMSsoHandler(SHARE_MEDIA.WEIXIN, weixinId));
			config.setSsoHandler(new UMSsoHandler(SHARE_MEDIA.WEIXIN_CIRCLE, weixinId));
		}
		config.setSsoHandler(new UMSsoHandler(SHARE_MEDIA.QZONE, null));
		config.setSsoHandler(new UMSsoHandler(SHARE_MEDIA.SINA, null));
		config.setSsoHandler(new UMSsoHandler(SHARE_MEDIA.TENCENT, null));
		config.setSsoHandler(new UMSsoHandler(SHARE_MEDIA.RENREN, null));
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * Opens the share board for the content: keys message, title, url (or downloadurl), img_url,
	 * type (2 = song) and musiccontent {play_url, author, title}. Malformed or empty JSON is ignored.
	 */
	@JavascriptInterface
	public void setContent(String json) {
		JSONObject content = JsonUtil.parseObject(json);
		if (content == null) {
			return;
		}
		// Only one share waits at a time; calling again before the board answers replaces the
		// first.
		pendingContent = content;
		Intent intent = new Intent(mActivity, UmengShareBoardCustomActivity.class);
		// The board gets the WeChat id, which may be null, and uses it to decide whether to offer
		// WeChat.
		intent.putExtra("weixin_id", weixinId);
		mActivity.startActivityForResult(intent, REQUEST_SHARE_BOARD);
	}

	/** The board's answer: a platform choice shares the pending content, -1 shares nothing. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SHARE_BOARD) {
			return;
		}
		JSONObject content = pendingContent;
		// Cleared before the checks, so a cancelled board leaves nothing to share later.
		pendingContent = null;
		if (content == null || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		int choice = data.getIntExtra("choice", -1);
		// A choice is an index into CHOICES, e.g. 3 shares to SINA. 6 goes to the system chooser.
		// Anything else, such as a missing choice (-1), shares nothing.
		if (choice >= 0 && choice < CHOICES.length) {
			// The content is set on the shared service before posting.
			mController.setShareMedia(buildShareContent(content));
			mController.postShare(mActivity, CHOICES[choice]);
		} else if (choice == CHOICE_MORE) {
			shareWithSystem(content);
		}
	}

	private BaseShareContent buildShareContent(JSONObject content) {
		BaseShareContent share = new BaseShareContent();
		share.setShareContent(JsonUtil.optString(content, "message", ""));
		share.setTitle(JsonUtil.optString(content, "title", ""));
		share.setTargetUrl(targetUrl(content));
		String imageUrl = JsonUtil.optString(content, "img_url", "");
		JSONObject music = JsonUtil.optObject(content, "musiccontent");
		// A song is shared only for type 2 with a musiccontent object, with img_url as its cover.
		// Otherwise an image is shared when img_url is set, else text only.
		if (JsonUtil.optInt(content, "type", 0) == TYPE_MUSIC && music != null) {
			UMusic song = new UMusic(JsonUtil.optString(music, "play_url", ""));
			song.setAuthor(JsonUtil.optString(music, "author", ""));
			song.setTitle(JsonUtil.optString(music, "title", ""));
			song.setThumb(imageUrl);
			share.setShareMedia(song);
		} else if (imageUrl.length() > 0) {
			share.setShareMedia(new UMImage(mActivity, imageUrl));
		}
		return share;
	}

	/** "More": the message and URL go to the system's share chooser. */
	private void shareWithSystem(JSONObject content) {
		String text = JsonUtil.optString(content, "message", "");
		String url = targetUrl(content);
		if (url.length() > 0) {
			// Message and URL are joined by one space; with no URL the message goes alone.
			text = text + " " + url;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, JsonUtil.optString(content, "title", ""));
		send.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser's title is the share title, "" when absent.
		mActivity.startActivity(Intent.createChooser(send, JsonUtil.optString(content, "title", "")));
	}

	private static String targetUrl(JSONObject content) {
		String url = JsonUtil.optString(content, "url", "");
		// url first, then downloadurl; "" when neither is set.
		if (url.length() == 0) {
			url = JsonUtil.optString(content, "downloadurl", "");
		}
		return url;
	}
}
