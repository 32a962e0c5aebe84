/*
 * Loads the radar screen's settings and location and pushes them to the attached RadarView. load
 * first builds an AppSettings from the Fahrenheit preference and the saved wind speed unit. It
 * then looks up the stored address by name, reports it, and, when one is found, reports its
 * latitude and longitude through onPositionChanged. loadAddress reads getView() directly, so the
 * view must be attached before load.
 */
package com.weather.radar.forecast.localdaily.radar;

import android.content.Context;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.models.AppSettings;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.WindSpeed;
import com.weather.radar.forecast.localdaily.radar.base.ViewReference;
import com.weather.radar.forecast.localdaily.util.AppUtils;

public class RadarPresenter extends ViewReference<RadarView> {

    private Context context;
    private String addressName;

    private double latitude = 0, longitude = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    private AppSettings settings;

    RadarPresenter(Context context, String addressName) {
        this.context = context;
        this.addressName = addressName;
    }

    private void loadAddress() {
        try {
            // Exceptions from the lookup or from the view callbacks are logged, and the position
            // report is then skipped.
            Address address = ApplicationModules.getAddressByName(context, addressName);
            getView().onAddressLoaded(address);
            if (address != null) {
                this.latitude = address.getGeometry().getLocation().getLat();
                this.longitude = address.getGeometry().getLocation().getLng();
                getView().onPositionChanged(latitude,longitude);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadSettings() {
        if (AppUtils.isFahrenheit(context)) {
            // F when AppUtils reports Fahrenheit, otherwise C.
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        // Falls back to the Kmh name when no wind unit has been saved.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        settings = new AppSettings(temperatureUnit, windSpeedUnit);

        if (getView() != null) {
            getView().onSettingsLoaded(settings);
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void load() {
        loadSettings();
        loadAddress();
    }
}
