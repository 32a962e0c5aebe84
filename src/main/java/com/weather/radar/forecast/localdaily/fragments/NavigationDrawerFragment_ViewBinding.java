/*
 * Binds NavigationDrawerFragment's view fields from a root view and routes clicks on two of them
 * to the fragment's handlers, then undoes all of it in unbind. The constructor looks up each id,
 * checks its type and assigns it to the target; the two clickable views are also kept here so
 * unbind can detach their listeners after clearing the fragment's fields.
 */
package com.weather.radar.forecast.localdaily.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weather.radar.forecast.localdaily.R;

public class NavigationDrawerFragment_ViewBinding implements Unbinder {
  private NavigationDrawerFragment target;

  /**
   * Held only so unbind can remove the click listener, which captures target.
   */
  private View autoStartManagerView;

  private View backgroundLocationView;

  public NavigationDrawerFragment_ViewBinding(final NavigationDrawerFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source, quoting this description in the
    // message; castView then checks the view's type.
    view = Utils.findRequiredView(source, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
    target.llAutoStartManager = Utils.castView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
    autoStartManagerView = view;
    // DebouncingOnClickListener ignores further clicks until the first has been handled, so a
    // rapid double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.rlAutoStartManager = Utils.findRequiredViewAsType(source, R.id.rl_auto_start_manager, "field 'rlAutoStartManager'", RelativeLayout.class);
    target.rlShareLocationData = Utils.findRequiredViewAsType(source, R.id.rl_share_location_data, "field 'rlShareLocationData'", RelativeLayout.class);
    target.tgShareLocationData = Utils.findRequiredViewAsType(source, R.id.tg_share_location_data, "field 'tgShareLocationData'", ToggleButton.class);
    view = Utils.findRequiredView(source, R.id.fr_background_location, "field 'frBackgroundLocation' and method 'showDialogRequestBackgroundLocation'");
    target.frBackgroundLocation = Utils.castView(view, R.id.fr_background_location, "field 'frBackgroundLocation'", FrameLayout.class);
    backgroundLocationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showDialogRequestBackgroundLocation();
      }
    });
  }

  @Override
  public void unbind() {
    NavigationDrawerFragment target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAutoStartManager = null;
    target.rlAutoStartManager = null;
    target.rlShareLocationData = null;
    target.tgShareLocationData = null;
    target.frBackgroundLocation = null;

    // Each listener captures target, so it is removed here; otherwise the views would keep the
    // fragment reachable.
    autoStartManagerView.setOnClickListener(null);
    autoStartManagerView = null;
    backgroundLocationView.setOnClickListener(null);
    backgroundLocationView = null;
  }
}
