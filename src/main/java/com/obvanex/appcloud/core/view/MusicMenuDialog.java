/*
 * Shows a full-screen song menu whose share, ring, collect and download buttons call JavaScript in
 * the page held by the activity's LayoutManager. setData parses a JSON string into the data field.
 * On each click, the function name is read from that JSON under share_func, ring_func,
 * collect_func or down_func, and the function is called with the whole JSON as its argument. Until
 * some string has parsed successfully, every button only dismisses the dialog.
 */
package com.obvanex.appcloud.core.view;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.layout.LayoutManager;
import com.obvanex.appcloud.node.AppDataManager;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class MusicMenuDialog extends Dialog implements View.OnClickListener {
      
    private LayoutManager layout;
    private AppDataManager bridge;
    private AppcloudActivity activity;
    
    /**
     * Holds the last successfully parsed menu data. A failed parse prints the error and keeps the
     * previous value.
     */
    private JSONObject data;

    public MusicMenuDialog(AppcloudActivity activity) {

        super(activity, R.style.my_dialog);
        layout = activity.layoutManager;
        bridge = activity.appDataManager;
        this.activity = activity;
        View root = View.inflate(this.activity, R.layout.popupwindow_music_menu, null);
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        root.findViewById(R.id.txt_share).setOnClickListener(this);
        root.findViewById(R.id.txt_collect).setOnClickListener(this);
        root.findViewById(R.id.txt_down).setOnClickListener(this);
        root.findViewById(R.id.txt_ring).setOnClickListener(this);
        root.findViewById(R.id.txt_cancel).setOnClickListener(this);
        
        root.findViewById(R.id.root).setOnClickListener(this);
    }

    public void setData(String jsonstr){
    	try {
			data = new JSONObject(jsonstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Holds the function name chosen by the most recent click. It is package-visible and
     * overwritten on each action.
     */
    String funcName = "";

    private Handler handler = new Handler();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_share:
            	if(data!=null){
            		// A missing key yields an empty name, so the call becomes the prefix followed
            		// directly by the parenthesised JSON.
            		funcName = JsonUtil.optString(data, "share_func", "");
            		System.out.println("------------分享 = "+data.toString());
            		// The JSON text is inlined as an object literal. With share_func "onShare",
            		// the script is JS_PREFIX + "onShare({...})" with the full data object inside.
            		layout.executeScript(Constants.JS_PREFIX+funcName+"("+data.toString()+")");
            	}
                break;

            case R.id.txt_ring:
            	if(data!=null){
            		funcName = JsonUtil.optString(data, "ring_func", "");
            		System.out.println("------------彩铃 = "+data.toString());
            		layout.executeScript(Constants.JS_PREFIX+funcName+"("+data.toString()+")");
            	}
                break;
            case R.id.txt_collect:
            	if(data!=null){
            		funcName = JsonUtil.optString(data, "collect_func", "");
            		System.out.println("------------收藏 = "+data.toString());
            		layout.executeScript(Constants.JS_PREFIX+funcName+"("+data.toString()+")");
            	}
                break;
            
            case R.id.txt_down:
            	if(data!=null){
            		funcName = JsonUtil.optString(data, "down_func", "");
            		System.out.println("------------下载 = "+data.toString());
            		layout.executeScript(Constants.JS_PREFIX+funcName+"("+data.toString()+")");
            	}
                break;
        }
        
        // Runs after every click, including cancel and root, which have no case above.
        dismiss();
    }

}
