/*
 * Runs the full update flow with one of four height-dependent layouts. It then binds the widget's
 * remote adapters, sends a data-changed notice and pushes the views a third time. It reports 3
 * rows.
 */
package com.weather.radar.forecast.localdaily.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.util.AppUtils;

public class WidgetProvider_5x3 extends FullWidgetProvider {
    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }

    @Override
    public int getLayoutResId(Context context) {
        // The height checks are tested from largest to compact and the first match wins, with the
        // plain layout as fallback.
        if (isExtraLargeHeightEnough(context)) {
            return R.layout.view_widget_5x3_note8;
        } else if (isLargeHeightEnough(context)) {
            return R.layout.view_widget_5x3_s8;
        } else if (isCompactHeightEnough(context)) {
            return R.layout.view_widget_5x3_hl;
        } else {
            return R.layout.view_widget_5x3;
        }
    }

    @Override
    public void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The summary and full providers have each pushed these views already. remoteViews still
        // refers to the same object and is extended further here.
        super.updateWidgetContent(context, appWidgetManager, appWidgetId);
        if (remoteViews != null) {
            // This also runs when no address was selected, and then binds onto the views from
            // createEmptyViews.
            bindRemoteAdapters(context, remoteViews, appWidgetId);
            // The data-changed notice is sent before the last push of the views carrying the
            // adapters.
            AppUtils.notifyWidgetDataChanged(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public int getRowCount() {
        return 3;
    }
}
