/*
 * Hands the widget host a WidgetHourlyFactory built from the intent, which carries the app widget
 * id.
 */
package com.weather.radar.forecast.localdaily.widgets.items;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetHourlyFactory(this, intent);
    }
}
