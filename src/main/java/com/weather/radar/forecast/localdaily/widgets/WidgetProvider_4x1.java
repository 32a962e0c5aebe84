/*
 * Wires the basic update flow to one of four height-dependent layouts, and reports a row count of
 * 1.
 */
package com.weather.radar.forecast.localdaily.widgets;

import android.content.Context;

import com.weather.radar.forecast.localdaily.R;

public class WidgetProvider_4x1 extends BasicWidgetProvider {
    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x1.class;
    }

    @Override
    public int getLayoutResId(Context context) {
        // The checks run from the tallest requirement down and the first one that passes wins. If
        // none passes, the plain layout is used.
        if (isExtraLargeHeightEnough(context)) {
            return R.layout.view_widget_4x1_note8;
        } else if (isLargeHeightEnough(context)) {
            return R.layout.view_widget_4x1_s8;
        } else if (isCompactHeightEnough(context)) {
            return R.layout.view_widget_4x1_hl;
        } else {
            return R.layout.view_widget_4x1;
        }
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
