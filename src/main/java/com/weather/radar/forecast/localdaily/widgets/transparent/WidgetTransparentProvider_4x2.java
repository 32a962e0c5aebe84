/*
 * Transparent 4x2 widget using the detail fields of TransparentWidgetDetails; it picks a
 * height-specific layout and reports two rows.
 */
package com.weather.radar.forecast.localdaily.widgets.transparent;

import android.content.Context;

import com.weather.radar.forecast.localdaily.R;

public class WidgetTransparentProvider_4x2 extends TransparentWidgetDetails {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getLayoutResId(Context context) {
        // The extra-large, large and compact checks run in that order; the plain layout is used
        // when none passes.
        if (isExtraLargeHeightEnough(context)) return R.layout.view_widget_transparent_4x2_note8;
        return isLargeHeightEnough(context) ? R.layout.view_widget_transparent_4x2_s8 : (isCompactHeightEnough(context) ? R.layout.view_widget_transparent_4x2_hl : R.layout.view_widget_transparent_4x2);
    }

    @Override
    public int getRowCount() {
        return 2;
    }
}
