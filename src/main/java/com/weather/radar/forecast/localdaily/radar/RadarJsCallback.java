/*
 * Callbacks for the messages RadarJsBridge parses from the page: layer names, or a URL to open.
 */
package com.weather.radar.forecast.localdaily.radar;

import java.util.List;

public interface RadarJsCallback {
    void onLayersReceived(List<String> layers);

    void onUrlReceived(String value);
}
