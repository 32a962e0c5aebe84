/*
 * Binds the four view fields of a ChangeOpacityFragment from its root view and wires two click
 * targets to it. The apply button calls onApply() and the container calls fakeClick(). Both
 * clicked views are kept in fields so that unbind() can remove their listeners after it nulls
 * every bound field.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weather.radar.forecast.localdaily.R;

public class ChangeOpacityFragment_ViewBinding implements Unbinder {
  private ChangeOpacityFragment target;

  private View viewApply;

  private View viewContainer;

  public ChangeOpacityFragment_ViewBinding(final ChangeOpacityFragment target, View source) {
    this.target = target;

    View view;
    target.ivBackground = Utils.findRequiredViewAsType(source, R.id.iv_background, "field 'ivBackground'", ImageView.class);
    target.ivBackgroundPreview = Utils.findRequiredViewAsType(source, R.id.iv_background_preview, "field 'ivBackgroundPreview'", ImageView.class);
    target.seekBarOpacity = Utils.findRequiredViewAsType(source, R.id.seek_bar_opacity, "field 'seekBarOpacity'", AppCompatSeekBar.class);
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_apply, "method 'onApply'");
    viewApply = view;
    // The debouncing listener drops repeated clicks that arrive before the first is handled, so a
    // fast double tap saves and shows the toast once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onApply();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_container, "method 'fakeClick'");
    viewContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
  }

  @Override
  public void unbind() {
    ChangeOpacityFragment target = this.target;
    // A second call finds target already null and throws, so unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBackground = null;
    target.ivBackgroundPreview = null;
    target.seekBarOpacity = null;
    target.ivDarkBackground = null;

    // Removing the listeners releases the anonymous classes that hold target.
    viewApply.setOnClickListener(null);
    viewApply = null;
    viewContainer.setOnClickListener(null);
    viewContainer = null;
  }
}
