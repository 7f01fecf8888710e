/*
 * Holds layout JSON for four page regions and a map of per-view layouts keyed by view id. clone
 * makes a deep copy by re-parsing each JSON's text, so the copy shares no JSONObject with the
 * original. toJsonArray flattens the views in ascending id order and writes each id into its
 * stored object.
 */
package com.obvanex.appcloud.node;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LayoutConfig implements Cloneable{
	
    JSONObject header;
    JSONObject body;
	JSONObject sidebar;
	JSONObject footer;
	/**
	 * TreeMap keeps view ids sorted ascending, which fixes the order of toJsonArray's output.
	 */
	Map<Integer, JSONObject> views = new TreeMap<Integer, JSONObject>();
	
	@Override
	public final Object clone(){
		LayoutConfig copy = null;
		try{
			// super.clone copies only references; the steps below replace each JSON field and the
			// map with independent copies.
			copy = (LayoutConfig)super.clone();
		}
		catch(CloneNotSupportedException ex){
	         System.out.println(ex.toString());
		}
		if(header != null){
			copy.header = copyJson(header);
		}
		if(footer != null){
			copy.footer = copyJson(footer);
		}
		if(sidebar != null){
			copy.sidebar = copyJson(sidebar);
		}
		if(body != null){
			copy.body = copyJson(body);
		}
		
		if(views != null){
			Map<Integer, JSONObject> from = views;
			Map<Integer, JSONObject> to = new TreeMap<Integer, JSONObject>();
			for(Integer viewId : from.keySet()){
				JSONObject viewLayoutJson = from.get(viewId);
				// Views whose JSON is null or fails to re-parse are left out of the copy's map.
				viewLayoutJson = copyJson(viewLayoutJson);
				if(viewLayoutJson == null){
					continue;
				}
				to.put(viewId, viewLayoutJson);
			}
			copy.views =  to;
			
		}
		
		return copy;
	}
	
	private static JSONObject copyJson(JSONObject origin){
		JSONObject viewLayoutJson = null;
		if(origin != null){
			try{
				// Serialising and parsing again builds a new object tree, so edits to the copy do
				// not reach the original.
				viewLayoutJson = new JSONObject(origin.toString());
			}catch(JSONException e){
				e.printStackTrace();
				viewLayoutJson = null;
			}
		}
		return viewLayoutJson;
	}
	
	public final Map<Integer, JSONObject> getViews() {
		return views;
	}
	
	public final JSONArray toJsonArray(){
		if(views == null){
			return null;
		}
		JSONArray retArray = new JSONArray();
		Iterator<Entry<Integer, JSONObject>> iterator = views.entrySet().iterator();
		
		while(iterator.hasNext()){
			try {
				Entry<Integer, JSONObject> entry = iterator.next();
				int viewId = entry.getKey();
				JSONObject viewJson = entry.getValue();
				// This writes into the stored object itself, so views keep "viewId" afterwards;
				// {3:{"w":1}} becomes [{"w":1,"viewId":3}].
				viewJson.put("viewId", viewId);
				retArray.put(viewJson);
			} catch (Exception e) {
			}
		}
		
		
		return retArray;
	}
	
	public final void setSidebar(JSONObject json) {
		sidebar = json;		
	}
	
	public final JSONObject getSidebar() {
		return sidebar;
	}
	
	public final void setBody(JSONObject json) {
		body = json;		
	}
	
	public final JSONObject getBody() {
		return body;
	}
	
	public final JSONObject getHeader() {
		return header;
	}
	
	public final void setHeader(JSONObject json) {
		header = json;		
	}
	
	public final void setFooter(JSONObject json) {
		footer = json;
	}
	
	public final JSONObject getFooter() {
		return footer;
	}
}
