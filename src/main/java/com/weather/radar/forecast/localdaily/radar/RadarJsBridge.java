/*
 * Receives JSON strings that page scripts send to the Android object's returnAndroid method and
 * dispatches them to a RadarJsCallback. A "layouts" array of objects with a "name" is reduced to a
 * list of names for onLayersReceived. A "url" string goes to onUrlReceived, but only when no
 * "layouts" key is present. Empty input is ignored, and parse errors are logged rather than thrown
 * back to the page.
 */
package com.weather.radar.forecast.localdaily.radar;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.annotations.SerializedName;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RadarJsBridge {
    private RadarJsCallback target;

    class LayerItem {
        /**
         * Gson maps each array element's "name" onto layerName.
         */
        @SerializedName("name")
        public String layerName;
    }


    public RadarJsBridge(Context context, RadarJsCallback target) {
        this.target = target;
    }

    @JavascriptInterface
    public void returnAndroid(String data) {
        try {
            DebugLog.logd("\n************\ndata: " + data + "\n************");

            if (TextUtils.isEmpty(data)) {
                return;
            }

            JSONObject object = new JSONObject(data);

            if (object.has("layouts")) {//layouts

                List<String> layerNames = new ArrayList<>();
                // For example, {"layouts":[{"name":"a"},{"name":"b"}]} yields ["a","b"]; an empty
                // array still delivers an empty list.
                List<LayerItem> listLayerName = DataUtils.getListData(object.getJSONArray("layouts").toString(), LayerItem.class);
                if (!UtilsLib.isEmptyList(listLayerName))
                    for (LayerItem layerItem : listLayerName) {
                        layerNames.add(layerItem.layerName);
                    }
                if (target != null)
                    target.onLayersReceived(layerNames);
                DebugLog.logd("\n************\n\nlayers: " + layerNames.size() + "\n************");

            } else if (object.has("url")) {//URL
                String url = object.getString("url");
                if (target != null)
                    target.onUrlReceived(url);
            }

        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
}
