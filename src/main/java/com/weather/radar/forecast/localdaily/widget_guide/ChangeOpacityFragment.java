/*
 * Lets the user choose the opacity of widget backgrounds with a seek bar and previews the choice
 * on an image before saving. The seek bar progress is treated as a percent, while WidgetSettings
 * stores a float fraction. Values are therefore multiplied by 100 on load and divided by 100 for
 * preview and save. Only onApply() writes the setting and refreshes the widgets; dragging the bar
 * changes only the preview. A stored boolean flag decides whether a dark background image is shown
 * behind the preview.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.widgets.WidgetSettings;

public class ChangeOpacityFragment extends Fragment {

    Unbinder unbinder;
    /**
     * Cached in onCreate and used by every later callback.
     */
    private Context context;

    @BindView(R.id.seek_bar_opacity)
    AppCompatSeekBar seekBarOpacity;
    @BindView(R.id.iv_background_preview)
    ImageView ivBackgroundPreview;
    @BindView(R.id.iv_background)
    ImageView ivBackground;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;

    public static ChangeOpacityFragment newInstance() {
        Bundle args = new Bundle();
        ChangeOpacityFragment fragment = new ChangeOpacityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so context is set by the time the stored opacity is
        // read there.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_widget_opacity, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Turns the stored fraction into progress, for example 0.55 becomes 55. The cast
        // truncates, so 0.559 also gives 55.
        seekBarOpacity.setProgress((int) (WidgetSettings.getTransparentOpacity(context) * 100));
        // The preview uses the stored fraction directly, so it matches the bar before any drag.
        ivBackgroundPreview.setAlpha(WidgetSettings.getTransparentOpacity(context));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads progress from the bound seek bar. Progress 40 gives alpha 0.4. Dividing by
                // 100f keeps the result a float, which integer division would reduce to 0 for any
                // value below 100.
                ivBackgroundPreview.setAlpha(seekBarOpacity.getProgress() / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updateDarkBackground();
    }

    @OnClick(R.id.btn_apply)
    void onApply() {
        // The value is saved before updateAllWidgets runs, so the widgets redraw with the new
        // opacity.
        WidgetSettings.setTransparentOpacity(context, seekBarOpacity.getProgress() / 100f);
        AppUtils.updateAllWidgets(context);
        UtilsLib.showToast(context, context.getString(R.string.msg_set_opacity_successfully));
    }

    public void updateDarkBackground() {
        // The flag defaults to false, so the dark image stays hidden until the preference is
        // stored as true.
        if (!SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing. Its listener makes the container take taps on its area.
     */
    @OnClick(R.id.rl_container)
    void fakeClick() {}
}
