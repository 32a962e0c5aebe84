/*
 * Shows one guide step: its description text and its image. The step arrives as a parcelable
 * WidgetGuide in the argument bundle, is read in onCreate() and is drawn in onViewCreated().
 * Because it travels in the arguments, the step is still available when the fragment is recreated.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.util.AppUtils;

public class PagerWidgetGuideItem extends Fragment {
    Unbinder unbinder;

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    /**
     * Set only from the arguments, and newInstance() always supplies them.
     */
    private WidgetGuide guide;

    public static PagerWidgetGuideItem newInstance(WidgetGuide widgetGuide) {
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate().
        args.putParcelable("widgetGuide", widgetGuide);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the views bound in onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no arguments are set, guide stays null.
        if (getArguments() != null) {
            guide = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on guide being set in onCreate(). It runs each time the view is created.
        tvStepDescription.setText(guide.description);
        // imageRes is a drawable resource id that is loaded into the bound image view.
        AppUtils.loadImage(getContext(), guide.imageRes, ivStepOfGuide, false);
    }
}
