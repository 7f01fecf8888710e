/*
 * Null-tolerant wrappers around org.json reads: each getter catches any exception, logs it at
 * verbose level and returns a default, so callers never see a throw for a missing key or a wrong
 * type. The parse helpers turn a string into an object or array, or return null when it does not
 * parse. optArrayOrIndexed also accepts an object whose values are objects and gathers those
 * values into an array.
 */
package com.obvanex.appcloud.node;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
	
	private static String TAG = "JSONUtil";
	
    public static long optLong(JSONObject obj, String key) {
        // The default is fixed at 3600 rather than given by the caller; it is also returned when
        // obj is null or the key is missing or not a number.
        long ret = 3600;
        if (obj != null) {
            try {
                ret = obj.getLong(key);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return ret;
    }
    

    /**
     * 字符串转为JSONObject
     * @param json 
     */
    public static JSONObject parseObject(String json){
    	JSONObject jo = null;
		try {
			// Every exception, a null string included, is swallowed silently here, whereas
			// parseArray prints a stack trace.
			jo = new JSONObject(json);
		} catch (Exception e) {
		}
		return jo;
    }
    
    /**
     * 字符串转为JSONArray
     * @param json 
     */
    public static JSONArray parseArray(String json){
    	JSONArray ja = null;
		try {
			ja = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ja;
    }
    
    /**
     * The caller's default is returned when obj is null or getString throws for a missing key.
     */
    public static String optString(JSONObject obj, String key, String defaultValue) {
        String ret = defaultValue;
        if (obj != null) {
            try {
                ret = obj.getString(key);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return ret;
    }
    
    public static JSONObject parseObjectOrNull(String jsonStr) {
        JSONObject json = null;
        try {
            // Only JSONException is caught, so other exceptions reach the caller, unlike
            // parseObject.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Returns defaultValue when json is null or the key is missing or not convertible to an int.
     */
    public static int optInt(JSONObject json, String key, int defaultValue) {
        int ret = defaultValue;
        if (json != null) {
            try {
                ret = json.getInt(key);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return ret;
    }

    /**
     * The value is read as a double and narrowed to float, so precision beyond float range is
     * lost.
     */
    public static float optFloat(JSONObject obj, String key, float defaultValue) {
        float ret = defaultValue;
        if (obj != null) {
            try {
                ret = (float) obj.getDouble(key);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return ret;
    }

    /**
     * A present but non-array value also falls back to defaultValue.
     */
    public static JSONArray optArray(JSONObject obj, String key, JSONArray defaultValue) {
        JSONArray ret = defaultValue;
        if (obj != null) {
            try {
                ret = obj.getJSONArray(key);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return ret;
    }

    /**
     * 获取一个JSONArray数组，若<b>key</b>指向的是JSONArray，直接返回；否则<br>
     * 解析一个JSONObject数据，提取所有子JSONObject元素,作为新的JSONArray的元素<br>
     */
    public static JSONArray optArrayOrIndexed(JSONObject json, String key) {
        JSONArray array = null;
        if (json != null) {
            try {
                array = json.getJSONArray(key);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
            
            // Falls back to treating the key as an object of objects only when no array was found
            // there.
            if (array == null) {
                JSONObject components = JsonUtil.optObject(json, key);
                // An empty object leads to a null result rather than an empty array.
                if (components != null && components.length() != 0) {
                    @SuppressWarnings("unchecked")
                    Iterator<String> cs_iter = components.keys();
                    
                    while (cs_iter.hasNext()) {
                        // The order of elements follows the key iteration order of the JSONObject.
                        String name = cs_iter.next().toString();
                        JSONObject nextProps = JsonUtil.optObject(components, name);
                        // Non-object values are skipped; {"a":{...},"b":3,"c":{...}} therefore
                        // yields an array of two objects, and null if none qualify.
                        if (nextProps == null) {
                            continue;
                        }
                        
                        if (array == null) {
                            array = new JSONArray();
                        }
                        try {
                            array.put(nextProps);
                        } catch (Exception e) {
                            Log.v(JsonUtil.TAG, e.getMessage());
                        }
                    }
                }
            }
        }
        return array;
    }
    
    public static JSONObject getObject(JSONArray array, int i) {
        JSONObject obj = null;
        if (array != null) {
            try {
                // An index out of range or a non-object element gives null.
                obj = array.getJSONObject(i);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return obj;
    }

    public static JSONObject optObject(JSONObject obj, String key) {
        JSONObject ret = null;
        if (obj != null) {
            try {
                ret = obj.getJSONObject(key);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return ret;
    }

    public static int[] toIntArray(JSONArray array) {
        int[] ret = null;
        if (array != null) {
            int len = array.length();
            // A null or empty array gives null, not an empty int array.
            if (len > 0) {
                ret = new int[len];
                for (int i = 0; i < ret.length; i++) {
                    try {
                        // Elements that cannot be read as int stay 0, so [1,"x",3] becomes
                        // [1,0,3].
                        ret[i] = array.getInt(i);
                    } catch (Exception e) {
                        Log.v(JsonUtil.TAG, e.getMessage());
                    }
                }
            }
        }


        return ret;
    }

    public static int optIntAt(JSONArray array, int index, int defaultValue) {
        int ret = defaultValue;
        if (array != null) {
            try {
                ret = array.getInt(index);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return ret;
    }

    /**
     * The default is always 0 when the array is null or the index is unreadable.
     */
    public static float optFloatAt(JSONArray array, int index) {
        float ret = 0;
        if (array != null) {
            try {
                ret = (float) array.getDouble(index);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return ret;
    }

    public static String getFirstString(JSONArray array) {
        String ret = null;
        if (array != null) {
            try {
                // An empty array gives null.
                ret = array.getString(0);
            } catch (Exception e) {
                Log.v(JsonUtil.TAG, e.getMessage());
            }
        }
        return ret;
    }
    
    public static boolean optBoolean(JSONObject obj, String key, boolean defaultValue){
    	boolean ret = defaultValue;    	
    	try {
    		boolean hasField = true;
    		// isNull is true for both a missing key and an explicit JSON null, so both return
    		// defaultValue; a null obj throws here and is caught, also returning defaultValue.
    		if(obj.isNull(key)){
    			hasField = false;
    		}
			if(hasField){
				// A value that is not a boolean makes getBoolean throw, and defaultValue is kept.
				ret = obj.getBoolean(key);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;  
    }
    
    public static JSONObject getObjectUnchecked(JSONArray array, int idx){
    	JSONObject json = null;
    	try{
    		// An index out of range or an element that is not a JSONObject (ClassCastException) is
    		// caught and yields null.
    		json = (JSONObject) array.get(idx);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return json;
    }
    
}
