/*
 * Builds and shows three weather dialogs from forecast model objects: current conditions, an
 * extended current-details sheet, and a single day or single hour. Each show method inflates its
 * layout on its first call and keeps the child views in fields. Every later call refills those
 * same views from its arguments, detaches the cached root from whatever parent it had, and puts it
 * in a new Dialog that spans the full width and is centered. Raw values are treated as Fahrenheit,
 * mph, inches and millibars and are converted for display through the preferences read on each
 * call. isFahrenheit and is12HourFormat pick the temperature scale and the clock style.
 */
package com.weather.radar.forecast.localdaily.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.models.Precipitation;
import com.weather.radar.forecast.localdaily.models.Pressure;
import com.weather.radar.forecast.localdaily.models.WindSpeed;
import com.weather.radar.forecast.localdaily.models.weather.Currently;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.DataHour;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;

import java.text.DecimalFormat;

/**
 * Holds the cached views for all three dialogs, so reusing one instance lets later calls skip
 * inflation. The views stay bound to the Context passed on the first call of each show method,
 * even when later calls pass another one.
 */
public class WeatherDetailDialogs {

    /**
     * Root views of the three layouts. Each is null until its show method first runs, then becomes
     * the content of every new Dialog that method creates.
     */
    private View currentlyView, detailView, hourlyView;

    /**
     * Children of currentlyView. They are looked up once in showCurrently and rewritten on every
     * call.
     */
    private TextView currentlyDateText;
    private TextView currentlyHourText;
    private TextView currentlyTemperatureText;
    private TextView currentlyTempUnitText;
    private TextView currentlyMaxTempText;
    private TextView currentlyMinTempText;
    private TextView currentlyWindText;
    private TextView currentlyRainChanceText;
    private TextView currentlySummaryText;
    private ImageView currentlySummaryIcon;
    private ImageView currentlyCloseButton;
    private View currentlyContainer;

    /**
     * Children of detailView, looked up once and filled on each showWeatherDetail call.
     */
    private TextView detailHumidityText;
    private TextView detailRainChanceText;
    private TextView detailPrecipitationText;
    private TextView detailApparentTempText;
    private TextView detailSunriseText;
    private TextView detailDewPointText;
    private TextView detailCloudCoverText;
    private TextView detailUvIndexText;
    private TextView detailPressureText;
    private TextView detailSunsetText;
    private TextView detailMoonPhaseText;
    private ImageView detailWeatherIcon;
    private ImageView detailMoonPhaseIcon;
    private ImageView detailCloseButton;

    /**
     * Children of hourlyView. showHourlyItem fills them from either a DataDay or a DataHour, so
     * any view a call leaves unwritten keeps the value an earlier call set.
     */
    TextView hourlyTempUnitText;
    TextView hourlySummaryText;
    TextView hourlyTimeText;
    TextView hourlyDateText;
    TextView hourlyHumidityText;
    TextView hourlyRainChanceText;
    TextView hourlyPrecipText;
    TextView hourlyWindSpeedText;
    TextView hourlyApparentTempText;
    TextView hourlyDewPointText;
    TextView hourlyCloudCoverText;
    TextView hourlyPressureText;
    TextView hourlyTemperatureText;
    TextView hourlyMinTempText;
    TextView hourlyMaxTempText;
    TextView hourlyWindDirectionText;
    TextView hourlyOzoneText;
    TextView hourlyDayText;
    TextView hourlyUvIndexText;
    TextView hourlyMoonPhaseText;
    ImageView hourlyWeatherIcon;
    /**
     * These two layouts are toggled in opposite directions. Day mode shows hourlyMinMaxLayout and
     * hides hourlyTemperatureLayout; hour mode does the reverse.
     */
    LinearLayout hourlyTemperatureLayout;
    LinearLayout hourlyMinMaxLayout;
    View hourlyCloseButton;

    /**
     * Shows current conditions: icon, date, clock time at the offset, summary, current temperature
     * with today's min and max, precipitation chance, and wind with direction. today supplies only
     * the min and max. Everything after inflation runs in one try block. If a null summary, a null
     * today or a failing helper throws before dialog.show(), the trace is printed and no dialog
     * appears.
     */
    public void showCurrently(final Context context, Currently currently, int offset, String timeZoneId, DataDay today) {
        // Inflation with a null parent and all findViewById lookups happen only on the first call;
        // later calls reuse the same view objects.
        if (currentlyView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            currentlyView = layoutInflater.inflate(R.layout.dialog_detail_currently, null);
            currentlyDateText = currentlyView.findViewById(R.id.tvDate);
            currentlyHourText = currentlyView.findViewById(R.id.tvHour);
            currentlyTemperatureText = currentlyView.findViewById(R.id.tvTemperature);
            currentlyTempUnitText = currentlyView.findViewById(R.id.tvTypeTemperature);
            currentlyMaxTempText = currentlyView.findViewById(R.id.tvMaxTemperature);
            currentlyMinTempText = currentlyView.findViewById(R.id.tvMinTemperature);
            currentlyRainChanceText = currentlyView.findViewById(R.id.tv_rain_probability);
            currentlyWindText = currentlyView.findViewById(R.id.tvWind);
            currentlySummaryText = currentlyView.findViewById(R.id.tvSummary);
            currentlySummaryIcon = currentlyView.findViewById(R.id.iv_summary);
            currentlyCloseButton = currentlyView.findViewById(R.id.iv_close_dialog);
            currentlyContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }
        try {
            // A View can have only one parent, and the cached root may still sit in the previous
            // dialog's content frame. Clearing that frame lets setContentView below attach the
            // root again instead of throwing IllegalStateException.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }
            //Change icon for summary humidity
            int icon = AppUtils.getIconResource(currently.getIcon());
            // The match is case-sensitive, so only summaries containing "Humid" exactly, such as
            // "Humid and Overcast", swap the mapped icon for the humidity drawable.
            if (currently.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }

            currentlySummaryIcon.setImageResource(icon);
            // The date is formatted from timeZoneId, while the clock time below comes from the
            // numeric offset, so the two values depend on different arguments.
            currentlyDateText.setText(DateFormatUtils.formatDateWithDay(context, timeZoneId));

            // When the 12-hour preference is off or unset, the time uses the 24-hour "HH:mm"
            // pattern (e.g. 14:05). When it is on, the pattern is "hh:mm a" (e.g. 02:05 PM).
            if (!is12HourFormat(context)) {
                currentlyHourText.setText(DateFormatUtils.formatCurrentDateWithOffset(offset, "HH:mm"));
            } else {
                currentlyHourText.setText(DateFormatUtils.formatCurrentDateWithOffset(offset, "hh:mm a"));
            }

            currentlySummaryText.setText(AppUtils.getSummaryText(currently.getSummary(), context));

            // In Fahrenheit the stored values are only rounded to whole degrees. The Celsius
            // branch converts all three values first and then rounds them.
            if (isFahrenheit(context)) {
                currentlyTemperatureText.setText(Math.round(currently.getTemperature())+"");
                currentlyMinTempText.setText(Math.round(today.getTemperatureMin())+"");
                currentlyMaxTempText.setText(Math.round(today.getTemperatureMax())+"");
                currentlyTempUnitText.setText("F");
            } else {
                // Single-digit positive temperatures get a leading zero
                boolean isLessThanTen = Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10;
                boolean isMoreThanZero = Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0;
                // The non-short-circuit & evaluates both flags. Only rounded results from 1 to 9
                // get the prefix, so 5 shows "05", while 0, 10 and -3 are shown unchanged.
                if (isLessThanTen & isMoreThanZero) {
                    currentlyTemperatureText.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    currentlyTemperatureText.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }

                currentlyMinTempText.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                currentlyMaxTempText.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
                currentlyTempUnitText.setText("C");
            }

            // Builds "(type) NN%": the precipitation type label in brackets, then the probability
            // string times 100, truncated to int. For "0.257" this gives 25.7, shown as 25. A null
            // probability is read as "0", and an unparsable one falls into the catch; both give 0.
            StringBuilder rainChance = new StringBuilder();
            rainChance.append("(");
            rainChance.append(AppUtils.getPrecipTypeText(context, currently.getPrecipType()));
            rainChance.append(")");
            try {
                final String precipProbability = currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability();
                rainChance.append(" ").append((int) (Float.parseFloat(precipProbability) * 100));
            } catch (NumberFormatException e) {
                rainChance.append(" 0");
            }
            rainChance.append("%");
            currentlyRainChanceText.setText(rainChance.toString().trim());

            StringBuilder windText = new StringBuilder();
            // The stored unit is compared with each WindSpeed name in turn, and an unset
            // preference counts as km/h. A value matching none of the four names falls through to
            // the raw speed, shown unconverted with the miles label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Kmh.toString())) {
                windText.append(String.valueOf(Math.round(AppUtils.mphToKmh(currently.getWindSpeed()))))
                        .append(" ").append(context.getString(R.string.distance_km));

            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Ms.toString())) {
                windText.append(String.valueOf(Math.round(AppUtils.mphToMs(currently.getWindSpeed()))))
                        .append(" ").append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Knot.toString())) {
                windText.append(String.valueOf(Math.round(AppUtils.mphToKnot(currently.getWindSpeed()))))
                        .append(" ").append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Fts.toString())) {
                windText.append(String.valueOf(Math.round(AppUtils.mphToFts(currently.getWindSpeed()))))
                        .append(" ").append(context.getString(R.string.distance_fts));
            } else {
                windText.append(String.valueOf(Math.round(currently.getWindSpeed())))
                        .append(" ").append(context.getString(R.string.distance_mi));
            }

            // Speed first, then the direction, as on the home page.
            windText.append(", ").append(AppUtils.getWindDirection(currently.getWindBearing(), context));
            currentlyWindText.setText(windText.toString());
            // A new Dialog is created on each call while the content view is reused. Only the
            // close listener set below keeps a reference to this Dialog.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();
            // Attributes are copied from the window first, so only width, height and gravity
            // change: full width, height fitted to the content, centered.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            // The listener is replaced on every call, so the close button dismisses the Dialog
            // from the latest call, not an earlier one.
            currentlyCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Errors from dismissing are logged instead of escaping the click handler.
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored flag as text. Boolean.parseBoolean returns true only for "true" in any
     * letter case, so an unset or different value means Celsius.
     */
    public boolean isFahrenheit(Context context) {
        String temF = PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context);
        boolean isF = Boolean.parseBoolean(temF);

        return isF;
    }

    /**
     * Shows the extended current-conditions sheet: cloud cover, humidity, dew point, apparent
     * temperature, precipitation intensity, pressure, UV, and precipitation chance from currently.
     * Sunrise, sunset and moon phase come from the first entry of weather's daily data. Any
     * exception is logged through DebugLog, and a failure before dialog.show() means no dialog
     * appears.
     */
    public void showWeatherDetail(final Context context, WeatherEntity weather, Currently currently, int offset) {
        if (detailView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            detailView = layoutInflater.inflate(R.layout.dialog_weather_detail, null);
            detailHumidityText = detailView.findViewById(R.id.tvHumidity);
            detailRainChanceText = detailView.findViewById(R.id.tv_chance_of_rain);
            detailPrecipitationText = detailView.findViewById(R.id.tvPrecipitation);
            detailApparentTempText = detailView.findViewById(R.id.tvWillHome);
            detailSunriseText = detailView.findViewById(R.id.tvSunrise);
            detailDewPointText = detailView.findViewById(R.id.tvDewPoint);
            detailCloudCoverText = detailView.findViewById(R.id.tvCloudCover);
            detailUvIndexText = detailView.findViewById(R.id.tv_uv_index);
            detailPressureText = detailView.findViewById(R.id.tvPressure);
            detailSunsetText = detailView.findViewById(R.id.tvSunset);
            detailMoonPhaseText = detailView.findViewById(R.id.tv_moon_phases);
            detailWeatherIcon = detailView.findViewById(R.id.ivWeatherHome);
            detailMoonPhaseIcon = detailView.findViewById(R.id.iv_moon_phases);
            detailCloseButton = detailView.findViewById(R.id.iv_close_dialog);
        }
        try {
            if (detailView.getParent() != null) {
                ((ViewGroup) detailView.getParent()).removeAllViews();
            }

            // Same icon choice as in showCurrently, including the case-sensitive humidity
            // override.
            int icon = AppUtils.getIconResource(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }
            // Cloud cover and humidity are fractions. 0.64 becomes Math.round(64.0) and shows as
            // "64%" with no space; the hourly dialog puts a space before the sign.
            detailCloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100)) + "%");
            detailWeatherIcon.setImageResource(icon);
            detailHumidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100)) + "%");
            // Dew point and apparent temperature carry no unit letter here. The number is either
            // Fahrenheit as stored or the rounded Celsius conversion.
            if (isFahrenheit(context)) {
                detailDewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                detailApparentTempText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                detailDewPointText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                detailApparentTempText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }

            // Formats up to six decimals, drops trailing zeros and keeps at least one integer
            // digit: 0.0 prints "0", 2.5 prints "2.5", and 0.1234567 rounds to "0.123457".
            DecimalFormat df = new DecimalFormat("#0.######");

            // Millimetres are the default. Any other stored value prints the raw intensity in
            // inches.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                    .equals(Precipitation.mm.toString())) {
                // inchToMm scales the intensity before formatting, so the six-decimal limit
                // applies to the millimetre value.
                String precipitationValue = String.valueOf(df.format(AppUtils.inchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
                detailPrecipitationText.setText(precipitationValue);
            } else {
                String precipitationValue = df.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in);
                detailPrecipitationText.setText(precipitationValue);
            }

            // Raw pressure is in millibars. mmHg and inHg convert and round it. hPa prints the
            // same rounded number with a different label, because one hectopascal equals one
            // millibar. Unset or unknown values are labelled as millibars.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(AppUtils.mbarToMmHg(currently.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(AppUtils.mbarToInHg(currently.getPressure())) + " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else
                detailPressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));

            // The cast truncates the displayed number (5.8 shows 5), but the level label is
            // computed from the unrounded value.
            int uv = (int) currently.getUvIndex();
            String uvIndex = AppUtils.getUvIndexLevel(context, currently.getUvIndex());
            detailUvIndexText.setText(uv + " (" + uvIndex + ")");
            StringBuilder rainChance = new StringBuilder();
            rainChance.append("(");
            rainChance.append(AppUtils.getPrecipTypeText(context, currently.getPrecipType()));
            rainChance.append(")");
            try {
                // Same probability rules as in showCurrently: null counts as "0", unparsable text
                // gives 0, and otherwise the value is truncated after multiplying by 100.
                final String precipProbability = currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability();
                rainChance.append(" ").append((int) (Float.parseFloat(precipProbability) * 100));
            } catch (NumberFormatException e) {
                rainChance.append(" 0");
            }
            rainChance.append("%");
            detailRainChanceText.setText(rainChance.toString().trim());
            // Sunrise and sunset are epoch seconds, turned into milliseconds by multiplying with
            // 1000L in long arithmetic. An empty daily list throws here, and the error is logged
            // by the outer catch.
            if (!is12HourFormat(context)) {
                detailSunriseText.setText(DateFormatUtils.formatDateWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, offset, "HH:mm"));
                detailSunsetText.setText(DateFormatUtils.formatDateWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, offset, "HH:mm"));
            } else {
                detailSunriseText.setText(DateFormatUtils.formatDateWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, offset, "hh:mm a"));
                detailSunsetText.setText(DateFormatUtils.formatDateWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, offset, "hh:mm a"));
            }

            // The moon phase is stored as a string and parsed twice, once for the name and once
            // for the icon. A non-numeric value throws NumberFormatException and is caught by the
            // outer handler.
            detailMoonPhaseText.setText(AppUtils.getMoonPhaseName(
                    Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            int moonPhases = AppUtils.getMoonPhaseIcon(Double.parseDouble(weather
                    .getDaily().getData().get(0).getMoonPhase()));
            detailMoonPhaseIcon.setImageResource(moonPhases);
            // Dialog setup follows showCurrently: a new Dialog, the reused content view, a
            // full-width centered window, and a close listener bound to this Dialog.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(detailView);
            dialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            detailCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Shows one forecast entry. A non-null today takes precedence and is shown as a day with its
     * temperature range, weekday and its own moon phase. Otherwise item is shown as one hour, and
     * the moonPhase argument supplies the moon text. With both null, only the fallback icon is set
     * and every text keeps its earlier value. There is no try block here, so exceptions such as an
     * unparsable moon phase reach the caller.
     */
    public void showHourlyItem(final Context context,
                               DataDay today, DataHour item, int offset, String timezone, String moonPhase) {
        if (hourlyView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            hourlyView = layoutInflater.inflate(R.layout.dialog_weather_detail_item, null);
            hourlySummaryText = hourlyView.findViewById(R.id.tv_summary_item);
            hourlyTimeText = hourlyView.findViewById(R.id.tvTimeHour);
            hourlyDateText = hourlyView.findViewById(R.id.tvDateHourly);
            hourlyHumidityText = hourlyView.findViewById(R.id.tvHumidity);
            hourlyRainChanceText = hourlyView.findViewById(R.id.tv_chance_of_rain);
            hourlyPrecipText = hourlyView.findViewById(R.id.tvPrecipitation);
            hourlyWindSpeedText = hourlyView.findViewById(R.id.tvWidSpeed);
            hourlyApparentTempText = hourlyView.findViewById(R.id.tvWillChill);
            hourlyDewPointText = hourlyView.findViewById(R.id.tvDewPoint);
            hourlyCloudCoverText = hourlyView.findViewById(R.id.tvCloudCover);
            hourlyPressureText = hourlyView.findViewById(R.id.tvPressure);
            hourlyWeatherIcon = hourlyView.findViewById(R.id.ivWeather);
            hourlyTemperatureText = hourlyView.findViewById(R.id.tvTemperature);
            hourlyMinTempText = hourlyView.findViewById(R.id.tvMinTemperature);
            hourlyMaxTempText = hourlyView.findViewById(R.id.tvMaxTemperature);
            hourlyWindDirectionText = hourlyView.findViewById(R.id.tvWindDrect);
            hourlyDayText = hourlyView.findViewById(R.id.tvDay);
            hourlyTempUnitText = hourlyView.findViewById(R.id.tvTypeTemperature);
            hourlyTemperatureLayout = hourlyView.findViewById(R.id.llTemperature);
            hourlyMinMaxLayout = hourlyView.findViewById(R.id.llMinMaxTemperature);
            hourlyOzoneText = hourlyView.findViewById(R.id.tv_ozone);
            hourlyUvIndexText = hourlyView.findViewById(R.id.tv_uv_index);
            hourlyMoonPhaseText = hourlyView.findViewById(R.id.tv_moon_phases);
            hourlyCloseButton = hourlyView.findViewById(R.id.iv_close_dialog);
        }
        // The same pattern as the other dialogs, the home page and the lists, for both the daily
        // and the hourly precipitation text.
        final DecimalFormat df = new DecimalFormat("#0.######");
        // Fallback icon when neither a day nor an hour is given
        int icon = R.drawable.ic_cloudy_max;
        // Day mode hides the single-temperature layout and shows the min/max layout. The day text
        // is made visible but set to an empty string further down, and the weekday goes into the
        // date view.
        if (today != null) {
            hourlyDayText.setVisibility(View.VISIBLE);
            hourlyTemperatureLayout.setVisibility(View.GONE);
            hourlyMinMaxLayout.setVisibility(View.VISIBLE);

            if (isFahrenheit(context)) {
                // For a day, the apparent-temperature view shows the day's maximum apparent
                // temperature.
                hourlyApparentTempText.setText(String.valueOf(Math.round(today.getApparentTemperatureMax())));
                hourlyDewPointText.setText(String.valueOf(Math.round(today.getDewPoint())));
                hourlyMaxTempText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                hourlyMinTempText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
            } else {
                hourlyApparentTempText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(today.getApparentTemperatureMax()))));
                hourlyDewPointText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(today.getDewPoint()))));
                hourlyMaxTempText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                hourlyMinTempText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
            }

            // Same millimetre default as the other dialogs. The two helpers at the end of the file
            // write into hourlyPrecipText, which hour mode also uses.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                    .equals(Precipitation.mm.toString())) {
                showDayPrecipitationInMm(today, context, df);
            } else {
                showDayPrecipitationInInches(today, context, df);
            }

            // Pressure follows the same unit rules as in showWeatherDetail, applied to the day's
            // value.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(AppUtils.mbarToMmHg(today.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(AppUtils.mbarToInHg(today.getPressure())) + " " + context.getString(R.string.unit_inHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(today.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else
                hourlyPressureText.setText(String.valueOf(Math.round(today.getPressure())) + " " + context.getString(R.string.unit_mbar));


            // Wind speed uses the same unit checks as showCurrently. Direction goes to its own
            // view below instead of being appended.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Kmh.toString())) {
                hourlyWindSpeedText.setText(Math.round(AppUtils.mphToKmh(today.getWindSpeed())) + " "
                        + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Ms.toString())) {
                hourlyWindSpeedText.setText(Math.round(AppUtils.mphToMs(today.getWindSpeed())) + " "
                        + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Knot.toString())) {
                hourlyWindSpeedText.setText(Math.round(AppUtils.mphToKnot(today.getWindSpeed())) + " "
                        + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equals(WindSpeed.Fts.toString())) {
                hourlyWindSpeedText.setText(Math.round(AppUtils.mphToFts(today.getWindSpeed())) + " "
                        + context.getString(R.string.distance_fts));
            } else {
                hourlyWindSpeedText.setText(Math.round(today.getWindSpeed()) + " "
                        + context.getString(R.string.distance_mi));
            }

            int uv = (int) today.getUvIndex();
            String uvIndex = AppUtils.getUvIndexLevel(context, today.getUvIndex());
            hourlyUvIndexText.setText(uv + " (" + uvIndex + ")");


            // In this dialog, cloud cover and humidity have a space before the percent sign; 0.64
            // shows as "64 %".
            hourlyCloudCoverText.setText(Math.round(today.getCloudCover() * 100) + " %");
            // The weekday is derived from the day's time and the timezone argument.
            String day = AppUtils.getDayOfWeek(today.getTime(), timezone, context);
            hourlySummaryText.setText(AppUtils.getSummaryText(today.getSummary(), context));
            hourlyDayText.setText("");
            hourlyDateText.setText(day);
            // Day mode takes its time pattern from AppUtils.getTimePattern rather than from
            // is12HourFormat. The timestamp is in seconds, so it is multiplied by 1000L.
            hourlyTimeText.setText(DateFormatUtils.formatDateWithOffset(today.getTime() * 1000L, offset, AppUtils.getTimePattern(context)));
            hourlyHumidityText.setText(String.valueOf(Math.round(today.getHumidity() * 100) + " %"));


            // The single temperature view is hidden together with its layout; hour mode makes both
            // visible again.
            hourlyTemperatureText.setVisibility(View.GONE);


            hourlyWindDirectionText.setText(AppUtils.getWindDirection(today.getWindBearing(), context));
            // today's moon phase string must parse as a double. If it does not, the exception
            // leaves this method before any dialog is shown.
            hourlyMoonPhaseText.setText(AppUtils.getMoonPhaseName(
                    Double.parseDouble(today.getMoonPhase()), context));

            StringBuilder rainChance = new StringBuilder();
            rainChance.append("(");
            rainChance.append(AppUtils.getPrecipTypeText(context, today.getPrecipType()));
            rainChance.append(")");
            try {
                final String precipProbability = today.getPrecipProbability() == null ? "0" : today.getPrecipProbability();
                rainChance.append(" ").append((int) (Float.parseFloat(precipProbability) * 100));
            } catch (NumberFormatException e) {
                rainChance.append(" 0");
            }
            rainChance.append("%");
            hourlyRainChanceText.setText(rainChance.toString().trim());

            // Ozone is shown as its raw value followed by the Dobson unit label, without rounding.
            hourlyOzoneText.setText(today.getOzone() + " " + context.getString(R.string.unit_dobson));


            // The day's icon replaces the fallback, and the same case-sensitive humidity override
            // applies.
            icon = AppUtils.getIconResource(today.getIcon());
            if (today.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }
        } else {

            // Hour mode shows the single temperature with its unit letter and hides the day view
            // and the min/max layout.
            if (item != null) {
                hourlyDayText.setVisibility(View.GONE);
                hourlyTemperatureLayout.setVisibility(View.VISIBLE);
                hourlyMinMaxLayout.setVisibility(View.GONE);
                hourlyTemperatureText.setVisibility(View.VISIBLE);


                if (isFahrenheit(context)) {
                    hourlyDewPointText.setText(String.valueOf(Math.round(item.getDewPoint())));
                    hourlyApparentTempText.setText(String.valueOf(Math.round(item.getApparentTemperature())));
                    hourlyTemperatureText.setText(String.valueOf(Math.round(item.getTemperature())));
                    hourlyTempUnitText.setText("F");
                } else {
                    hourlyDewPointText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(item.getDewPoint()))));
                    hourlyApparentTempText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(item.getApparentTemperature()))));
                    hourlyTemperatureText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(item.getTemperature()))));
                    hourlyTempUnitText.setText("C");
                }


                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    hourlyPressureText.setText(String.valueOf(Math.round(AppUtils.mbarToMmHg(item.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    hourlyPressureText.setText(String.valueOf(Math.round(AppUtils.mbarToInHg(item.getPressure())) + " " + context.getString(R.string.unit_inHg)));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    hourlyPressureText.setText(String.valueOf(Math.round(item.getPressure())) + " " + context.getString(R.string.unit_hPa));
                } else
                    hourlyPressureText.setText(String.valueOf(Math.round(item.getPressure())) + " " + context.getString(R.string.unit_mbar));

                // Same millimetre default and six-decimal format as day mode, written inline for
                // the hour's intensity.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                        .equals(Precipitation.mm.toString())) {
                    String precipitationText = String.valueOf(df.format(AppUtils.inchToMm(item.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
                    hourlyPrecipText.setText(precipitationText);
                } else {
                    String precipitationText = df.format(item.getPrecipIntensity()) + " " + context.getString(R.string.unit_in);
                    hourlyPrecipText.setText(precipitationText);
                }

                if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                        .equals(WindSpeed.Kmh.toString())) {
                    hourlyWindSpeedText.setText(Math.round(AppUtils.mphToKmh(item.getWindSpeed())) + " "
                            + context.getString(R.string.distance_km));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                        .equals(WindSpeed.Ms.toString())) {
                    hourlyWindSpeedText.setText(Math.round(AppUtils.mphToMs(item.getWindSpeed())) + " "
                            + context.getString(R.string.distance_ms));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                        .equals(WindSpeed.Knot.toString())) {
                    hourlyWindSpeedText.setText(Math.round(AppUtils.mphToKnot(item.getWindSpeed())) + " "
                            + context.getString(R.string.distance_knot));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                        .equals(WindSpeed.Fts.toString())) {
                    hourlyWindSpeedText.setText(Math.round(AppUtils.mphToFts(item.getWindSpeed())) + " "
                            + context.getString(R.string.distance_fts));
                } else
                    hourlyWindSpeedText.setText(Math.round(item.getWindSpeed()) + " "
                            + context.getString(R.string.distance_mi));


                int uv = (int) item.getUvIndex();
                String uvIndex = AppUtils.getUvIndexLevel(context, item.getUvIndex());
                hourlyUvIndexText.setText(uv + " (" + uvIndex + ")");

                // The icon is taken from item here; the humidity override is applied at the end,
                // after all texts are written.
                icon = AppUtils.getIconResource(item.getIcon());
                if (!is12HourFormat(context)) {
                    hourlyTimeText.setText(DateFormatUtils.formatDateWithOffset(item.getTime() * 1000L, offset, "HH:mm"));
                } else {
                    hourlyTimeText.setText(DateFormatUtils.formatDateWithOffset(item.getTime() * 1000L, offset, "hh:mm a"));
                }
                hourlySummaryText.setText(AppUtils.getSummaryText(item.getSummary(), context));
                // The date is formatted from the hour's timestamp in milliseconds and the offset.
                hourlyDateText.setText(DateFormatUtils.formatDateForContext(context, item.getTime() * 1000L, offset));
                hourlyCloudCoverText.setText(String.valueOf(Math.round(item.getCloudCover() * 100) + " %"));
                hourlyHumidityText.setText(String.valueOf(Math.round(item.getHumidity() * 100) + " %"));
                hourlyWindDirectionText.setText(AppUtils.getWindDirection(item.getWindBearing(), context));
                // In hour mode the moon phase comes from the argument, not from item, and it must
                // parse as a double.
                hourlyMoonPhaseText.setText(AppUtils.getMoonPhaseName(
                        Double.parseDouble(moonPhase), context));

                StringBuilder rainChance = new StringBuilder();
                rainChance.append("(");
                rainChance.append(AppUtils.getPrecipTypeText(context, item.getPrecipType()));
                rainChance.append(")");
                try {
                    final String precipProbability = item.getPrecipProbability() == null ? "0" : item.getPrecipProbability();
                    rainChance.append(" ").append((int) (Float.parseFloat(precipProbability) * 100));
                } catch (NumberFormatException e) {
                    rainChance.append(" 0");
                }
                rainChance.append("%");
                hourlyRainChanceText.setText(rainChance.toString().trim());
                hourlyOzoneText.setText(item.getOzone() + " " + context.getString(R.string.unit_dobson));

                //Change icon for summary humidity
                if (item.getSummary().contains("Humid")) {
                    icon = R.drawable.humidity;
                }
            }
        }

        // The icon is set once for whichever branch ran, so the fallback icon is shown only when
        // both today and item are null.
        hourlyWeatherIcon.setImageResource(icon);

        // This runs after all views are filled and before setContentView. Without it, a second
        // call would fail because the root would still be attached to the previous dialog.
        if (hourlyView.getParent() != null) {
            ((ViewGroup) hourlyView.getParent()).removeAllViews();
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(hourlyView);
        dialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);

        // As in the other dialogs, this listener replaces the previous one, so it always dismisses
        // the newest Dialog.
        hourlyCloseButton.setOnClickListener(view1 -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });
    }

    /**
     * Writes the day's raw intensity in inches with the shared format; 0.05 prints "0.05" followed
     * by the inch label.
     */
    private void showDayPrecipitationInInches(DataDay item, Context context, DecimalFormat df) {
        String precipitationText = df.format(item.getPrecipIntensity()) + " " + context.getString(R.string.unit_in);
        hourlyPrecipText.setText(precipitationText);
    }

    /**
     * Converts the day's intensity from inches to millimetres before formatting, so 0.1 inch gives
     * whatever inchToMm returns, cut to six decimals.
     */
    private void showDayPrecipitationInMm(DataDay item, Context context, DecimalFormat df) {
        String precipitationText = String.valueOf(df.format(AppUtils.inchToMm(item.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
        hourlyPrecipText.setText(precipitationText);
    }


    /**
     * Parsed the same way as isFahrenheit: only "true" in any letter case selects the 12-hour
     * clock, so an unset preference gives 24-hour time.
     */
    public boolean is12HourFormat(Context context) {
        String is12H = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        boolean is12 = Boolean.parseBoolean(is12H);
        return is12;
    }
}
