// Stand-in for com.utility.DataUtils (the app maker's own helper library, not available): Gson parsing
// of a JSON string into an object or a list; returns null when the text cannot be parsed.
package com.utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class DataUtils {

    public static <T> T parserObject(String json, Class<T> clazz) {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static <T> List<T> getListData(String json, Class<T> clazz) {
        try {
            Type type = TypeToken.getParameterized(List.class, clazz).getType();
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }
}
