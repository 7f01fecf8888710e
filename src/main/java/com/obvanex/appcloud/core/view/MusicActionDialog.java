/*
 * Shows a full-screen action menu for one SongItem, with share, favorite, delete, ring and cancel
 * entries. showFor stores the song and shows the dialog. Each click first dismisses the dialog and
 * then acts on the stored song: share builds a JSON payload for the share API, favorite sends an
 * HTTP request and toasts the server's notice, delete is handed to the ActionListener, and ring
 * opens a page through the activity's data manager. Share and ring cast the context to
 * AppcloudActivity, so the dialog must be built with one for them to work.
 */
package com.obvanex.appcloud.core.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.net.HttpHelper;
import com.obvanex.appcloud.net.HttpTask;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.DeviceUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *<p>  
 *歌曲操作dialog
 *</p>
 */
public final class MusicActionDialog extends Dialog implements View.OnClickListener {


    private Context context;
    private ActionListener actionListener;
    /**
     * The song every action reads. Only showFor sets it, so calling show() directly leaves it null
     * or still holding the previous song.
     */
    private SongItem lyric;
    
    public MusicActionDialog(Context context) {
        super(context, R.style.my_dialog);
        this.context = context;
        View root = View.inflate(this.context, R.layout.popupwindow_down_menu, null);
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Stretches the window as well as the content, so the menu covers the whole screen and the
        // root view catches taps outside the items.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        root.findViewById(R.id.txt_share).setOnClickListener(this);
        root.findViewById(R.id.txt_store).setOnClickListener(this);
        root.findViewById(R.id.txt_del).setOnClickListener(this);
        root.findViewById(R.id.txt_ring).setOnClickListener(this);
        root.findViewById(R.id.txt_cancel).setOnClickListener(this);
        
        root.findViewById(R.id.root).setOnClickListener(this);
        
    }

    public void showFor(SongItem lrc){
    	this.lyric = lrc;
    	show();
    }
    
    @Override
    public void onClick(View v) {
        // Dismisses before the switch, so cancel and the root background close the menu even
        // though they have no case below.
        dismiss();
        switch (v.getId()) {
            case R.id.txt_share:
                UmengShare_API umengShareApi = (UmengShare_API) ((AppcloudActivity)context).controller.getApi("uMengShare");
                JSONObject jsonObject = new JSONObject();
                try {

                	// The payload holds name and artist as the message, the image URL, type 2, and
                	// a nested musiccontent object with the play URL, artist and title.
                	jsonObject.put("message", lyric.getName() + " " + lyric.getArtist());
                    jsonObject.put("title", "音乐分享");
                    String shareUrl="ttt";
                    jsonObject.put("url", shareUrl);
                    jsonObject.put("downloadurl", shareUrl);
                    jsonObject.put("img_url", (lyric.getImageUrl()));
                    jsonObject.put("type", 2);
                    JSONObject musicContent = new JSONObject();
                    musicContent.put("play_url", lyric.getPlayUrl());
                    musicContent.put("author",lyric.getArtist());
                    musicContent.put("title", lyric.getTitle());
                    jsonObject.put("musiccontent", musicContent);
                    umengShareApi.setContent(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                umengShareApi.setContent("");
                break;
            case R.id.txt_store:
                // The favorite URL joins the song's server URL, its own query params, op=add and
                // type=1, the URL-encoded play URL and the device IMSI.
                String url = lyric.serverUrl + "/favorites_ajax.php?" + lyric.urlParams + "&op=add&type=1" + "&url=" + URLEncoder.encode(lyric.getPlayUrl()) + "&IMSI=" + DeviceUtils.getImsi();
                //调用json收藏接口
                HttpHelper.Callback callback = new HttpHelper.Callback() {
                    @Override
                    public void onResult(Object result, Object arg1) {
                        // A null result shows nothing. Otherwise the body is parsed as JSON and
                        // its notice field is toasted, with a fixed fallback text when notice is
                        // absent. A body that is not JSON only prints a stack trace.
                        if(null != result){
                            try {
                                JSONObject jsonObject = new JSONObject((String) result);
                                Toast.makeText(context, jsonObject.optString("notice", "收藏失败"), Toast.LENGTH_SHORT).show();
                                Log.e("DD", "result=" + URLDecoder.decode(jsonObject.toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                HttpTask task = new HttpTask(context, "",callback);
                // The request runs through HttpTask with the single URL passed as a one-element
                // array, and its result arrives in the callback above.
                task.start(new String[]{url});
                break;

            case R.id.txt_del:

            // Deletion is left to the listener, which receives the stored song. Nothing happens
            // when no listener is set.
            if(actionListener!=null){
            	actionListener.onAction(lyric);	
            }
            	
                break;

            case R.id.txt_ring:

                // The ring page URL is the server URL plus /rings, the song's query params and its
                // ring id, and it is opened as a TYPE_RING page.
                String ringUrl = lyric.serverUrl + "/rings?" + lyric.urlParams + "&ringid="+lyric.getRingId();
                ((AppcloudActivity)context).appDataManager.openPage(ringUrl, Constants.TYPE_RING);
                break;
        }
    }

    
    public void setActionListener(ActionListener listener){
    	this.actionListener = listener;
    }
    
    public static interface ActionListener{
    	void onAction(SongItem lyric);
    }

}
