/*
 * Connects MainActivity's views and click handlers to a layout. The constructor looks up required
 * views by id and stores two of them in the activity's fields. It attaches debounced listeners and
 * keeps each clicked view so unbind can detach its listener.
 */
package com.weather.radar.forecast.localdaily;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    private View viewWarningAutoStartManager;
    private View viewProgressLoading;
    private View viewSplash;

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
        View view;
        // One lookup serves both a field and a click method, so the description names both; a
        // missing view makes findRequiredView throw with that description.
        view = Utils.findRequiredView(source, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager' and method 'showDialogAutoStartManager'");
        target.ivWarningAutoStartManager = Utils.castView(view, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager'", AppCompatImageView.class);
        viewWarningAutoStartManager = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showDialogAutoStartManager();
            }
        });
        // Both the loading indicator and the splash layout route taps to fakeClick; these views
        // are kept only so their listeners can be detached later.
        view = Utils.findRequiredView(source, R.id.progress_loading, "method 'fakeClick'");
        viewProgressLoading = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fakeClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_splash, "method 'fakeClick'");
        viewSplash = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fakeClick();
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // Unbinding twice throws, because target is cleared on the first call; the listener and
        // field references are then dropped so the activity's views can be released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivDarkBackground = null;
        target.ivWarningAutoStartManager = null;

        viewWarningAutoStartManager.setOnClickListener(null);
        viewWarningAutoStartManager = null;
        viewProgressLoading.setOnClickListener(null);
        viewProgressLoading = null;
        viewSplash.setOnClickListener(null);
        viewSplash = null;
    }
}
