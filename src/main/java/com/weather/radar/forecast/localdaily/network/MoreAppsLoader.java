/*
 * Fetches the more-apps JSON once per loadMoreApps call, saves its moreapp string through
 * ShareUtils and passes it to a MoreAppsCallback. If no response has arrived after 10 seconds, a
 * timeout delivers an empty string and drops the callback. A later response is then still saved
 * but no longer reported.
 */
package com.weather.radar.forecast.localdaily.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.util.ShareUtils;

import org.json.JSONObject;

public class MoreAppsLoader implements ResponseCallback {

    private final Context context;
    private volatile boolean isLoading = false;
    private MoreAppsCallback callback;
    /**
     * Created at construction, so the loader must be built on a thread with a Looper; the timeout
     * runs on that thread.
     */
    private Handler timeoutHandler = new Handler();
    public interface MoreAppsCallback {
        void onResult(String jsonData);
    }

    public MoreAppsLoader(Context context, MoreAppsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void loadMoreApps() {
        if (context == null) {
            return;
        }
        isLoading = true;
        // This runnable is never removed; after a response it finds isLoading false and does
        // nothing.
        timeoutHandler.postDelayed(() -> {
            if (isLoading) {
                isLoading = false;
                if (callback != null) {
                    callback.onResult("");
                    callback = null;
                }
            }
        }, 10000);
        NetworkRequest request = new NetworkRequest();
        request.sendRequestWithContext(context, "http://apps.example/moreapp.php?app_id=com.weather.radar.forecast.localdaily",
                "com.weather.radar.forecast.localdailyxxxMORE_APPS_API", false, this);
    }

    @Override
    public void onResponse(boolean isSuccess, Object response) {
        isLoading = false;
        if (context == null) {
            return;
        }
        if (isSuccess) {
            try {
                // A body that isn't JSON or lacks a moreapp string lands in the catch and reports
                // an empty string.
                JSONObject jsonObject = new JSONObject(String.valueOf(response));
                String jsonMoreApp = jsonObject.getString("moreapp");
                DebugLog.loge(jsonMoreApp);
                ShareUtils.saveMoreAppsInfo(context,jsonMoreApp);
                if (callback != null) {
                    callback.onResult(jsonMoreApp);
                }

            } catch (Exception e) {
                DebugLog.loge(e);
                if (callback != null) {
                    callback.onResult("");
                }
            }
        } else {
            DebugLog.loge(response);
            if (callback != null) {
                callback.onResult("");
            }
        }
    }


}
