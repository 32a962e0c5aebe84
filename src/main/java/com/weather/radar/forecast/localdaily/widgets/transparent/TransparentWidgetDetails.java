/*
 * Adds humidity, UV level, moon phase, precipitation and wind to the transparent widget built by
 * TransparentWidgetBase. The base builds and publishes the main views first. The detail fields are
 * then written onto the same remoteViews the base left in its field, and the views are published
 * again. When weatherEntity is null, wind, rain, humidity and UV show "--".
 */
package com.weather.radar.forecast.localdaily.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.util.AppUtils;

public abstract class TransparentWidgetDetails extends TransparentWidgetBase {
    @Override
    public void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        super.updateWidgetContent(context, appWidgetManager, widgetId);
        if (remoteViews != null) {
            if (weatherEntity != null) {
                // Humidity is scaled by 100 and rounded: 0.634 gives 63.4, shown as 63%.
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexLevel(context, weatherEntity.getCurrently().getUvIndex()));
                // The moon phase is a numeric string from the first daily entry;
                // Double.parseDouble throws on null or non-numeric text, and nothing here catches
                // it.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, AppUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                StringBuilder precipString = new StringBuilder();
                // Builds "(type) NN%". The probability "0.5" gives 0.5 * 100 = 50, so "(type)
                // 50%", and a null probability is read as "0". Text that fails to parse gives
                // "(type) 0%", since the space was added before the parse. The int cast truncates,
                // so "0.999" shows 99.
                precipString.append("(").append(AppUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    precipString.append(" ");
                    precipString.append(((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100)));
                } catch (NumberFormatException e) {
                    precipString.append("0");
                }
                precipString.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, precipString.toString());

                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            } else {
                // Also runs on the empty-state views when no address resolved, since the base
                // leaves weatherEntity null there.
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity,"--");
                remoteViews.setTextViewText(R.id.tv_uv_index,"--");

            }

            // Second publish of the same object, now carrying the detail fields.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

}
