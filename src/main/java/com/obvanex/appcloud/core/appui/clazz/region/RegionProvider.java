/*
 * Loads the region_china.json asset once, in the constructor, into a JSON array of provinces and
 * returns name lists by position for a three-level province, city and county picker. Each province
 * object has a name, an optional type and a sub array. For type 0, sub holds counties directly;
 * for any other type it holds cities, and each city's own sub holds its counties. The positions
 * passed in are those of the lists this class returned earlier.
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import android.content.Context;

import com.obvanex.appcloud.node.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegionProvider {

	/**
	 * While this is null, getProvinces returns an empty list.
	 */
	private JSONArray data = null;

	public RegionProvider(Context ctx) {
		String jsonStr = null;
		try {
			InputStream is = ctx.getAssets().open("region_china.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			jsonStr = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		data = JsonUtil.parseArray(jsonStr);
	}

	/**
	 * 获取所有的省
	 */
	public List<String> getProvinces() {
		List<String> provinces = new ArrayList<String>();
		if (data != null) {
			JSONObject province = null;
			for (int i = 0; i < data.length(); i++) {
				province = JsonUtil.getObjectUnchecked(data, i);
				provinces.add(JsonUtil.optString(province, "name", ""));
			}
		}
		return provinces;
	}

	/**
	 * 获取对应省份的城市列表
	 * 
	 * @param index 省份序号
	 */
	public List<String> getCities(int index) {
		List<String> cities = new ArrayList<String>();
		JSONObject province = JsonUtil.getObjectUnchecked(data, index);
		// A missing type counts as 1, the city-and-county layout; only type 0 is listed as a
		// single city bearing the province's own name.
		int type = JsonUtil.optInt(province, "type", 1);

		if (type == 0) {// 直辖市
			cities.add(JsonUtil.optString(province, "name", ""));
		} else {
			JSONArray ctys = JsonUtil.optArray(province, "sub",null);
			if (ctys != null) {
				JSONObject city;
				for(int i =0;i<ctys.length();i++){
					city = JsonUtil.getObjectUnchecked(ctys, i);
					cities.add(JsonUtil.optString(city, "name", ""));
				}
			}
		}
		return cities;
	}

	/**
	 * 获取对应城市的辖区列表
	 * 
	 * @param pindex 省份序号
	 * @param cindex 城市序号
	 */
	public List<String> getCounties(int pindex, int cindex) {
		List<String> counties = new ArrayList<String>();
		JSONArray subAreas;
		JSONObject province = JsonUtil.getObjectUnchecked(data, pindex);
		int type = JsonUtil.optInt(province, "type", 1);
		// For type 0, cindex is not used: the counties come from the province's own sub array,
		// matching the one city that getCities listed.
		if (type == 0) {
			subAreas = JsonUtil.optArray(province, "sub", null);
			
		} else {
			JSONArray cities =  JsonUtil.optArray(province, "sub",null);
			JSONObject city =  JsonUtil.getObjectUnchecked(cities,cindex);
			subAreas = JsonUtil.optArray(city, "sub", null);
		}
		if (subAreas != null) {
			JSONObject area;
			for(int i =0;i<subAreas.length();i++){
				area = JsonUtil.getObjectUnchecked(subAreas, i);
				counties.add(JsonUtil.optString(area, "name", ""));
			}
			
		}
		return counties;
	}
}
