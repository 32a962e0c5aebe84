/*
 * Runs the summary update from the parent, then adds a detail block to the same RemoteViews and
 * pushes it again. Sunrise and sunset are shown in the location's time using the parent's stored
 * offset. Rain chance, wind, humidity and UV are taken from the current conditions. When the
 * parent found no cached weather, the six detail views get "--".
 */
package com.weather.radar.forecast.localdaily.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;

/**
 * Adds sunrise, sunset, rain chance, wind, humidity and UV on top of the summary update. It relies
 * on weather and timezoneOffset having been set by the super call.
 */
public abstract class FullWidgetProvider extends SummaryWidgetProvider {
    @Override
    public void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        super.updateWidgetContent(context, appWidgetManager, appWidgetId);

        if (remoteViews != null) {

            if (weather != null) {

                // The first daily entry is treated as today, and both sunrise and sunset come from
                // it.
                DataDay data = weather.getDaily().getData().get(0);


                // Hour
                if (timeFormat.equals("12h")) {

                    // The seconds value is multiplied by 1000L to get milliseconds in long
                    // arithmetic. It is then formatted with the parent's timezoneOffset, so it
                    // shows the location's time rather than the device's.
                    remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatUtils.formatDateWithOffset(1000L * data.getSunriseTime(), timezoneOffset, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_sunset, DateFormatUtils.formatDateWithOffset(1000L * data.getSunsetTime(), timezoneOffset, "hh:mm a"));

                } else {
                    remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatUtils.formatDateWithOffset(1000L * data.getSunriseTime(), timezoneOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_sunset, DateFormatUtils.formatDateWithOffset(1000L * data.getSunsetTime(), timezoneOffset, "HH:mm"));
                }

                // rain probability
                StringBuilder precipitation = new StringBuilder();
                // Unlike the detail provider's line, there is no leading label here. The text is
                // just the precipitation type in parentheses followed by the percentage, e.g. "(…)
                // 50%".
                precipitation.append("(").append(AppUtils.getPrecipTypeText(context, weather.getCurrently().getPrecipType())).append(")");
                try {
                    // A null value is read as "0" and unparsable text falls back to " 0". A
                    // fraction such as 0.25 becomes (int)(0.25f * 100f) = 25.
                    float precip = Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability());
                    precipitation.append(" ").append((int) (precip * 100f));
                } catch (NumberFormatException ex) {
                    precipitation.append(" 0");
                }

                precipitation.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, precipitation.toString());

                // wind
                String currentWindSpeed = formatWindSpeed(context, weather.getCurrently().getWindSpeed());
                remoteViews.setTextViewText(R.id.tv_wind, currentWindSpeed);

                // Humidity is a fraction that is scaled and rounded. For example, 0.8 becomes 80.0
                // and is shown as "80%".
                double humidityD = weather.getCurrently().getHumidity() * 100.0;
                String humidity = String.valueOf(Math.round(humidityD)) + "%";
                remoteViews.setTextViewText(R.id.tv_humidity, humidity);

                // uv
                remoteViews.setTextViewText(R.id.tv_uv_index, AppUtils.getUvIndexLevel(context, weather.getCurrently().getUvIndex()));

            } else {
                // This branch also runs when no address was selected, so the setters then target
                // the empty views.
                remoteViews.setTextViewText(R.id.tv_sunrise, "--");
                remoteViews.setTextViewText(R.id.tv_sunset, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            }

            // Pushes again so the widget shows the detail block on top of the parent's summary
            // push.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
