/*
 * Frame layout base that, when constructed with a BaseActivity as its context, keeps that activity
 * for getBaseActivity and calls its onViewAttached hook; for any other context the reference stays
 * null.
 */
package com.weather.radar.forecast.localdaily.radar.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements BaseViewGroup {
    private BaseActivity baseActivity;

    public BaseFrameLayout(Context context) {
        super(context);
        bindBaseActivity(context);
    }

    private void bindBaseActivity(Context context) {
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
            baseActivity.onViewAttached();
        }
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

}
