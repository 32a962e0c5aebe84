/*
 * Extends the basic update with today's max and min temperature, a rain probability line and
 * humidity. It calls the parent first, then reads the remoteViews and weather fields the parent
 * left behind. It writes its extra views into that same RemoteViews and pushes the widget again.
 * With no weather, the four extra views get "--".
 */
package com.weather.radar.forecast.localdaily.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.util.AppUtils;

public abstract class DetailWidgetProvider extends BasicWidgetProvider {
    @Override
    public void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        super.updateWidgetContent(context, appWidgetManager, appWidgetId);

        // The parent assigns remoteViews on every path, including the empty-address one.
        if (remoteViews != null) {

            if (weather != null) {

                // Today's values come from the first daily entry. The Celsius path rounds
                // Fahrenheit first, then converts and rounds again.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())));
                }

                // rain probability
                StringBuilder rainProbability = new StringBuilder();
                rainProbability.append(context.getString(R.string.lbl_rain_probability)).append(" ");
                rainProbability.append("(").append(AppUtils.getPrecipTypeText(context, weather.getCurrently().getPrecipType())).append(")");
                try {
                    // A null probability is parsed as "0". The value is a fraction, so "0.5" gives
                    // (int)(0.5f * 100f) = 50 and the line ends in " 50%". Unparsable text falls
                    // back to " 0" in the catch.
                    float precip = Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability());
                    rainProbability.append(" ").append((int) (precip * 100f));
                } catch (NumberFormatException ex) {
                    rainProbability.append(" 0");
                }

                rainProbability.append("%");
                remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, rainProbability.toString());

                // humidity
                String currentLocationHumidity = context.getString(R.string.details_weather_humidity);
                // Humidity is a fraction. For example, 0.634 becomes 63.4, which rounds to 63 and
                // is shown after the label as "63%".
                long humidity = Math.round(weather.getCurrently().getHumidity() * 100.0);
                remoteViews.setTextViewText(R.id.tv_widget_humidity, currentLocationHumidity + " " + humidity + "%");

            } else {
                // This branch also runs when no address was selected. In that case these setters
                // target the views returned by createEmptyViews.
                remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, "--");
                remoteViews.setTextViewText(R.id.tv_widget_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, "--");
            }

            // This second push replaces the parent's with the same RemoteViews object, which now
            // carries the extra fields.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
