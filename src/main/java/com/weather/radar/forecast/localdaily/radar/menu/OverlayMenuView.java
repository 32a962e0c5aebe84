package com.weather.radar.forecast.localdaily.radar.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.radar.RadarType;
import com.weather.radar.forecast.localdaily.radar.RadarTypeListener;
import com.weather.radar.forecast.localdaily.radar.base.BaseFrameLayout;
import com.weather.radar.forecast.localdaily.radar.helper.RadarTypeFactory;

import java.util.List;

/**
 * Drop-down list of the radar overlay layers the page reported, in RadarLayer order. The stored
 * layer is shown with its active icon; a tap hands the chosen type to the listener, which saves it.
 */
public class OverlayMenuView extends BaseFrameLayout {

    private RadarTypeListener listener;
    private List<RadarType> radarTypes;
    private LinearLayout llOverlayMenu;

    public OverlayMenuView(Context context, List<String> allowedLayerKeys, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        // Keys the page did not report are left out; null or empty keys give an empty menu.
        this.radarTypes = RadarTypeFactory.getRadarTypes(context, allowedLayerKeys);

        LayoutInflater.from(context).inflate(R.layout.view_overlay_menu, this, true);
        llOverlayMenu = findViewById(R.id.ll_overlay_menu);
        bindItems(PreferenceHelper.getRadarType(context));
    }

    private void bindItems(String selectedType) {
        llOverlayMenu.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final RadarType radarType : radarTypes) {
            View itemView = inflater.inflate(R.layout.item_overlay_menu, llOverlayMenu, false);
            ImageView ivOverlayIcon = itemView.findViewById(R.id.iv_overlay_icon);
            TextView tvOverlayTitle = itemView.findViewById(R.id.tv_overlay_title);

            boolean active = radarType.type.equalsIgnoreCase(selectedType);
            tvOverlayTitle.setText(radarType.title);
            tvOverlayTitle.setTextColor(ContextCompat.getColor(getContext(), active ? R.color.radar_menu_text_active : R.color.radar_menu_text));
            ivOverlayIcon.setImageResource(active ? radarType.iconActive : radarType.icon);
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onRadarTypeSelected(radarType);
                }
            });
            llOverlayMenu.addView(itemView);
        }
    }
}
