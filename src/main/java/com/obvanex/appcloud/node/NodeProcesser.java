/*
 * Turns a page URL into a layout node and renders it for the activity. resolveState classifies the
 * URL and, for remote pages, sets nodeName, nodeParams and lastNodeName, which buildNodeUrl then
 * joins into the request URL. loadNode renders a local or default layout at once, or renders any
 * cached node and then fetches the node with a NodeLoader, re-rendering on success. loadGlobalNode
 * does the same for the theme node and then loads the home layout.
 */
package com.obvanex.appcloud.node;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;
import com.obvanex.appcloud.core.appui.beans.NodeBean;
import com.obvanex.appcloud.core.layout.LayoutFileUtil;
import com.obvanex.appcloud.core.layout.LayoutManager;
import com.obvanex.appcloud.net.NodeLoader;
import com.obvanex.appcloud.net.NodeLoader.LoadListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class NodeProcesser {
	AppcloudActivity activity;
	public NodeRenderer renderer;
	public String nodeName;
	public String nodeParams;
	private LayoutManager layoutManager;
	public NodeLoader loader = null;
	public volatile OnDoneListener listener = null;
	/**
	 * Set when a network fetch is cancelled or fails while no cached node was rendered; reset at
	 * the start of each network load.
	 */
	public volatile boolean loadCanceled = false;
    /**
     * Consecutive renders without a node; while above zero, resolveState stops loading URLs
     * outside the app's host.
     */
    private int errorCount = 0;
    public String lastNodeName;
	/** True once the theme node is applied: pages are then reloaded through their nodes. */
	public boolean nodeMode = false;
	
	/**
	 * Result of resolveState: USE_NULL renders default_layout, USE_LOCAL renders the layout file
	 * named by the URL, NEED_LOAD fetches a node, NOT_LOAD renders nothing.
	 */
	enum LoadState {
		STATE_USE_NULL, STATE_NOT_LOAD, STATE_NEED_LOAD, STATE_USE_LOCAL
	}

	/**
	 * Reads free_flow from node JSON and stores it as the int free_is_open in the free_cache
	 * preferences, committed synchronously; {"free_flow":"1"} stores 1 and a missing key stores 0.
	 * Malformed JSON is only logged.
	 */
	static void saveFreeFlow(String content) {
		try {
			JSONObject uiAttributeJson = new JSONObject(content);
			String free_flow = uiAttributeJson.optString("free_flow", "0");
			int free_is_open = Integer.valueOf(free_flow);
			SharedPreferences sharedPreferences = WacoApplication.getInstance().getSharedPreferences("free_cache", Context.MODE_PRIVATE);
			Editor edit = sharedPreferences.edit();
			edit.putInt("free_is_open", free_is_open);
			edit.commit();
			Log.i("NodeProcesser", "free_flow---- : "+free_is_open);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public interface OnDoneListener {
		void onFinished();
	}

	public NodeProcesser(AppcloudActivity activity) {
		this.activity = activity;
		this.layoutManager = activity.rootLayout.layoutManager;
		this.renderer = new NodeRenderer(activity);
	}

	/**
	 * Prefers the theme node stored under the base path when its content is non-empty; otherwise
	 * fetches it and loads the home layout only on HTTP 200, showing a toast on any other result.
	 */
	public final void loadGlobalNode() {
		NodeBean theme=NodeStore.getInstance(activity).getNode(AppConfig.getInstance(activity).getBasePath());
		Log.i("NodeProcesser", "old global node is null:"+(theme==null));
		if (theme != null && (theme.getContent()!=null && theme.getContent().length()>0)) {
			applyNode(theme);
			layoutManager.loadLayout(AppConfig.getInstance(activity).getHomeUrl());
			return;
		}
		
		new NodeLoader(activity,new LoadListener() {			
			@Override
			public void onLoaded(NodeBean b, int resultCode) {				
				if(resultCode==HttpURLConnection.HTTP_OK){
					applyNode(b);				
					layoutManager.loadLayout(AppConfig.getInstance(activity).getHomeUrl());
				}else{
					// failed loading theme
					Toast.makeText(activity, "没有加载到主题文件.", Toast.LENGTH_SHORT).show();
				}				
			}
		}).execute(new String[] { AppConfig.getInstance(activity).getBasePath(), null });
	}
	
    public final LoadState resolveState(String url) {
        LoadState state = LoadState.STATE_USE_NULL;
        if (url == null) {
            return LoadState.STATE_USE_NULL;
        }
 		else if (LayoutFileUtil.exists(url)) {
			return LoadState.STATE_USE_LOCAL;
        } else if (url.trim().length() < 4 || url.contains("file:///android_asset/error.html")) {
            return state;
		}

        try {
            String query = "";
            String path = url;
			int index = url.lastIndexOf('?');
			if (index >= 0) {
                query = url.substring(index + 1);
                path = url.substring(0, index);
			}
			index = path.indexOf("://");
			if (index >= 0) {
				path = path.substring(index + 4);
				index = path.lastIndexOf('/');
				if (index >= 0) {
                    lastNodeName = nodeName;
                    nodeName = path.substring(index + 1);
                    nodeParams = query;
                    EventReporter.report(activity,nodeName,0,null);
                    if(nodeName.equalsIgnoreCase("photo")){
                        if(url.contains(Constants.PIC_CID_PARAM)){
                            activity.controller.picViewer.setViewSinglePicFlag(true);
                            // The picture id starts four characters after where
                            // Constants.PIC_CID_PARAM begins and runs to the next '&'; an empty id
                            // selects 0, and a non-numeric one throws into the catch below.
                            String pcid = url.substring(url.indexOf(Constants.PIC_CID_PARAM)+4);
                            if(pcid.contains("&")){
                                pcid = pcid.substring(0,pcid.indexOf("&"));
                            }
                            if(pcid==null||pcid.length()==0) {
                                activity.controller.picViewer.setViewPicCid(0);
                            }else{
                                int pic_cid = Integer.valueOf(pcid);
                                activity.controller.picViewer.setViewPicCid(pic_cid);
                                nodeParams+=Constants.PHOTO_NODE_SUFFIX;
                            }
                        }else{
                            activity.controller.picViewer.setViewSinglePicFlag(false);
                        }
                    }else{
                        activity.controller.picViewer.setViewSinglePicFlag(false);
                    }
                    state = LoadState.STATE_NEED_LOAD;
				}
			}
		} catch (Exception e) {
			// handled by the host check in finally
		} finally{
            // URLs outside the app's own host are opened through the external link node
            String host = UrlUtils.getHost(url);
            // Returning here overrides any state from the try block. A foreign URL right after
            // another one, when lastNodeName is already the external link node, is not loaded;
            // otherwise it becomes the external link node with its query plus an appid parameter.
            if(host==null||!host.equalsIgnoreCase(AppConfig.getInstance(activity).getRootPath())){
                String previous=this.lastNodeName;
                if(previous!=null&&previous.equalsIgnoreCase(activity.getString(R.string.external_link_node))) {
                    return LoadState.STATE_NOT_LOAD;
                }
                nodeName = activity.getString(R.string.external_link_node);
                lastNodeName =nodeName;
                if(nodeParams==null)nodeParams="";
                nodeParams+="&appid="+AppConfig.getInstance(activity).getAppId();
                EventReporter.report(activity,nodeName,0,null);
                state = LoadState.STATE_NEED_LOAD;
                // After a failed render, foreign URLs are no longer loaded and the listener is
                // notified immediately.
                if(errorCount > 0)
                    state= LoadState.STATE_NOT_LOAD;
                return state;
            }
        }
		return state;
	}

	/**
	 * Joins the raw root path, NODE_URL_PATH, nodeParams and the node name; for nodeParams id=3
	 * and nodeName news the tail is id=3&node=news. Any exception yields an empty string, which
	 * loadNode treats as a failed render.
	 */
	private String buildNodeUrl() {
		String nodeUrl = "";
        try {
            if(nodeParams==null) nodeParams="";
            nodeUrl = AppConfig.getInstance(activity).getRawRootPath() + Constants.NODE_URL_PATH + nodeParams + "&node=" + nodeName;
		} catch (Exception e) {

		}
		return nodeUrl;
	}	
	
	public final void applyNode(NodeBean bean) {
		renderer.render(bean);
		activity.controller.progress.setProgress(90);
	}
	
	public final void applyPageNode(NodeBean node) {
        // Counts renders without a node; a rendered node clears the count.
        errorCount = node == null ? errorCount + 1 : 0;
		renderer.renderPage(node);
	}
	
	/**
	 * Stores the listener before resolving so notifyFinished can reach it; every state except
	 * NEED_LOAD notifies at the end of this method.
	 */
	public final void loadNode(String url ,OnDoneListener listener) {
		this.listener = listener;
		LoadState state = resolveState(url);
		if (state == LoadState.STATE_USE_NULL) {
			applyPageNode(LayoutFileUtil.load("default_layout"));
		} else if (state == LoadState.STATE_USE_LOCAL) {
			applyPageNode(LayoutFileUtil.load(url));
		} else if (state == LoadState.STATE_NEED_LOAD) {			
			loadCanceled = false;
			final String nodeUrl = buildNodeUrl();
		 	final String name=nodeName;
		 	 
			if (nodeUrl == null || nodeUrl.trim().length() == 0 || name==null || name.trim().length()==0) {				
				applyPageNode(null);
			} else {
			    // A cached node for the same request URL is rendered at once, and a successful
			    // network result replaces it.
			    final NodeBean cachedNode=NodeStore.getInstance(activity).getNode(nodeUrl);
                Log.i("NodeProcesser", "nodeUrl:" + (cachedNode != null) + "  " + nodeUrl);
			    if (cachedNode != null) {
					applyPageNode(cachedNode);
			    }

				if (loader != null) {
					loader.cancel(true);
					Log.i("NodeProcesser", "cancel for " + ((name == null) ? "null" : name));
					loader = null;
				}

				// a node fetched from the network always replaces the cached one
				final boolean refreshCache = true;
                loader=new NodeLoader(activity, new LoadListener() {

					@Override
					public void onLoaded(NodeBean b, int resultCode) {
						// a cancelled loader was already replaced by the newer one
						if (resultCode != NodeLoader.CANCELED) loader = null;
						// This unbraced if governs the whole result chain below, so nothing is
						// rendered or stored after the activity is destroyed.
						if(!activity.destroyed)
						if (resultCode == HttpURLConnection.HTTP_OK) {
							if(cachedNode==null || refreshCache){
								Log.i("NodeProcesser", "uiAttribute url : "+b.getUrl()+"   content : "+b.getContent());
								
							    applyPageNode(b);

								Log.i("NodeProcesser", "nodeUrl: request node network-----  " + name);

								if (name.equals("focus")) {
									saveFreeFlow(b.getContent());
								}

								// showsina is parsed only when the content contains that text; a
								// value of 1 sets Constants.showSina and any other value clears
								// it.
								if((b.getContent()).contains("showsina")){
									try {
										JSONObject sinaJson= new JSONObject(b.getContent());
										if(sinaJson.has("showsina")){
											int showsina = sinaJson.getInt("showsina");
											if(showsina==1){
												Constants.showSina=true;
											}else{
												Constants.showSina=false;
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							
						} else if(resultCode==NodeLoader.CANCELED){
							Log.i("NodeProcesser", "canceled:" + ((name == null) ? "null" : name));
							if(cachedNode==null) loadCanceled=true;
							
						}else{
							// On failure with a cached focus node, free_flow is taken from the
							// cached content instead.
							if (cachedNode != null && name.equals("focus")) {
								saveFreeFlow(cachedNode.getContent());
							}
							if(cachedNode==null){
                                loadCanceled=true;
							    // No cached node and the request failed, so applyPageNode is
							    // called with null.
							    applyPageNode(cachedNode);
                            }
						}
					}
				});
                loader.execute(new String[] { buildNodeUrl(), null });
            }
        } else if (state == LoadState.STATE_NOT_LOAD) {
		    
        }
		
		if(state!=LoadState.STATE_NEED_LOAD)notifyFinished();
	}

	/**
	 * Fires and clears the current listener, so repeated calls do nothing until loadNode sets a
	 * new one.
	 */
	public final void notifyFinished(){
		if(listener!=null){
			listener.onFinished();
			listener=null;
		}
	}
	
}
