/*
 * Transparent 5x1 widget on TransparentWidgetBaseAlt, without detail fields; it only chooses a
 * layout by height and reports one row.
 */
package com.weather.radar.forecast.localdaily.widgets.transparent;

import android.content.Context;

import com.weather.radar.forecast.localdaily.R;

public class WidgetTransparentProvider_5x1 extends TransparentWidgetBaseAlt {
    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getLayoutResId(Context context) {
        // Largest height tier is checked first, then large and compact, with the plain layout as
        // fallback.
        if (isExtraLargeHeightEnough(context)) return R.layout.view_widget_transparent_5x1_note8;
        return isLargeHeightEnough(context) ? R.layout.view_widget_transparent_5x1_s8 : (isCompactHeightEnough(context) ? R.layout.view_widget_transparent_5x1_hl : R.layout.view_widget_transparent_5x1);
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
