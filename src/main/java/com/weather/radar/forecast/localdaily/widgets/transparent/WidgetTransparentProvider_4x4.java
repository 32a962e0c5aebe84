/*
 * Transparent 4x4 widget on TransparentWidgetDetails. On top of the base and detail fields, it
 * binds remote adapters and signals a data change for its widget id. Then it republishes the
 * views.
 */
package com.weather.radar.forecast.localdaily.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.util.AppUtils;

public class WidgetTransparentProvider_4x4 extends TransparentWidgetDetails {
    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getLayoutResId(Context context) {
        // The tallest matching height tier is chosen first; the plain layout is used otherwise.
        if (isExtraLargeHeightEnough(context)) return R.layout.view_widget_transparent_4x4_note8;
        return isLargeHeightEnough(context) ? R.layout.view_widget_transparent_4x4_s8 : (isCompactHeightEnough(context) ? R.layout.view_widget_transparent_4x4_hl : R.layout.view_widget_transparent_4x4);
    }

    @Override
    public void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Runs after the two publishes done by the superclasses; binding before the last
        // updateAppWidget means the published views include the adapters.
        super.updateWidgetContent(context, appWidgetManager, widgetId);
        if (remoteViews != null) {
            bindRemoteAdapters(context, remoteViews, widgetId);
            AppUtils.notifyWidgetDataChanged(context, widgetId);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public int getRowCount() {
        return 4;
    }
}
