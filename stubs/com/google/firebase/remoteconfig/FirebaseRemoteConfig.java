// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (the real client needs a Firebase
// project and server this app does not have). It works offline: setDefaultsAsync reads the app's
// defaults XML resource (<defaultsMap><entry><key/><value/></entry>...</defaultsMap>), the getters return
// those defaults, and fetchAndActivate completes unsuccessfully, as a client with no server would.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0.0;

    private static final Pattern TRUE_PATTERN = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** Needs FirebaseApp.initializeApp first (throws IllegalStateException otherwise). */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context appContext = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseRemoteConfig(appContext);
        }
        return instance;
    }

    /**
     * The settings are only stored and nothing in this stub reads them, while the library uses the
     * minimum fetch interval to throttle fetches.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Loads the default values from an XML resource (res/xml). */
    public Task<Void> setDefaultsAsync(int resourceId) {
        // Parsing runs on the calling thread and the returned task is already complete, whereas
        // the library's setDefaultsAsync finishes its work in the background.
        try {
            Map<String, String> parsed = parseDefaults(resourceId);
            synchronized (defaults) {
                defaults.clear();
                defaults.putAll(parsed);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** There is no Remote Config server: the task fails and only the defaults stay in effect. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new Exception("Remote Config fetch failed: no Remote Config server is available."));
    }

    public long getLong(String key) {
        String value = getValue(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_LONG;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    public String getString(String key) {
        String value = getValue(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    public boolean getBoolean(String key) {
        String value = getValue(key);
        return value != null ? TRUE_PATTERN.matcher(value.trim()).matches() : DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public double getDouble(String key) {
        String value = getValue(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_DOUBLE;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_DOUBLE;
        }
    }

    private String getValue(String key) {
        synchronized (defaults) {
            return defaults.get(key);
        }
    }

    private Map<String, String> parseDefaults(int resourceId) throws IOException, org.xmlpull.v1.XmlPullParserException {
        Map<String, String> result = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String currentTag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                    if ("entry".equals(currentTag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(currentTag)) {
                        key = parser.getText() != null ? parser.getText().trim() : null;
                    } else if ("value".equals(currentTag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && !key.isEmpty()) {
                        result.put(key, value != null ? value : "");
                    }
                    currentTag = null;
                }
                event = parser.next();
            }
        } finally {
            parser.close();
        }
        return result;
    }
}
