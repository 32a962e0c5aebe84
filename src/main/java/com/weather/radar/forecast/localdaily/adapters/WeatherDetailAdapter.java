/*
 * Binds hourly or daily forecast entries into the rows of a list and offers a dialog with the full
 * values when a row's text does not fit. The constructor fixes the item type, both lists, the time
 * settings and the unit flags. getCount and getItem pick the daily list for TYPE_DAILY and the
 * hourly list otherwise. getView inflates one row layout, caches its views in a ViewHolder, and
 * fills them from a DataHour or a DataDay, converting units per the flags and the stored
 * precipitation preference. After each bind, toggleDetailVisibility posts a truncation check that
 * can reveal the detail control, whose click handler opens WeatherDetailDialogs for that entry.
 */
package com.weather.radar.forecast.localdaily.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.constants.Constants;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.fragments.WeatherDetailDialogs;
import com.weather.radar.forecast.localdaily.models.Precipitation;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.DataHour;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailAdapter extends BaseAdapter {
    private Context context;
    /**
     * Entries are cast to DataHour in getView and in the click handler, so for hourly lists every
     * element must be a DataHour.
     */
    private ArrayList<Object> hourlyItems;
    /**
     * Entries are cast to DataDay for daily binding, so for daily lists every element must be a
     * DataDay.
     */
    private ArrayList<Object> dailyItems;
    /**
     * Passed unchanged to DateFormatUtils.formatTime and formatDay and to the dialog, while
     * timeZone goes to the date formatters; the two are used for different labels.
     */
    private int timeOffset = 0;
    private String itemType;
    private boolean useFahrenheit;
    private boolean use12HourFormat;
    /**
     * Read only when binding hourly rows, which all share this one phase; daily rows use each
     * day's own value instead.
     */
    private String moonPhase = "0";
    /**
     * Created on the first tap and then reused for every later tap from any row.
     */
    private WeatherDetailDialogs detailDialog;
    private String timeZone = "";


    public WeatherDetailAdapter(
            Context context,
            ArrayList<Object> hourlyItems,
            ArrayList<Object> dailyItems,
            String timeZone,
            int timeOffset,
            String itemType,
            boolean useFahrenheit,
            boolean use12HourFormat
    ) {
        // The lists are stored by reference, so the adapter reads whatever the caller's lists hold
        // at bind time.
        this.context = context;
        this.hourlyItems = hourlyItems;
        this.dailyItems = dailyItems;
        this.timeOffset = timeOffset;
        this.timeZone = timeZone;
        this.itemType = itemType;
        this.useFahrenheit = useFahrenheit;
        this.use12HourFormat = use12HourFormat;
    }

    /**
     * Takes effect at the next bind of an hourly row; rows already on screen keep their old moon
     * text until they are rebound.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @Override
    public int getCount() {
        // Any itemType other than TYPE_DAILY counts the hourly list, including values getView
        // binds neither way.
        if (itemType.equals(Constants.TYPE_DAILY)) {
            return this.dailyItems.size();
        }
        return this.hourlyItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (itemType.equals(Constants.TYPE_DAILY)) {
            return this.dailyItems.get(position);
        } else {
            return this.hourlyItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 0, so getView always goes on to the inflate-and-bind path
        // after the first branch.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (getItemViewType(position) == 1) {
            View v;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                v = convertView;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                v = convertView;
            }
            viewHolder.backgroundLayout.setBackground(null);
            toggleDetailVisibility(viewHolder);
            return v;
        }
        View itemView = convertView;
        // Inflation and findViewById run once per new row; the holder is kept as the row's tag so
        // recycled rows reuse the cached views.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            itemView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list_details_wethear, parent, false);
            viewHolder.hourTime = itemView.findViewById(R.id.tvTimeHour);
            viewHolder.dateText = itemView.findViewById(R.id.tvDateHourly);

            viewHolder.humidity = itemView.findViewById(R.id.tvHumidity);
            viewHolder.chanceOfRain = itemView.findViewById(R.id.tv_chance_of_rain);
            viewHolder.precipitation = itemView.findViewById(R.id.tvPrecipitation);
            viewHolder.windSpeed = itemView.findViewById(R.id.tvWidSpeed);
            viewHolder.windChill = itemView.findViewById(R.id.tvWillChill);
            viewHolder.dewPoint = itemView.findViewById(R.id.tvDewPoint);
            viewHolder.cloudCover = itemView.findViewById(R.id.tvCloudCover);
            viewHolder.ozone = itemView.findViewById(R.id.tv_ozone);
            viewHolder.pressure = itemView.findViewById(R.id.tvPressure);


            viewHolder.weatherIcon = itemView.findViewById(R.id.ivWeather);
            viewHolder.temperature = itemView.findViewById(R.id.tvTemperature);
            viewHolder.minTemperature = itemView.findViewById(R.id.tvMinTemperature);
            viewHolder.maxTemperature = itemView.findViewById(R.id.tvMaxTemperature);

            viewHolder.windDirection = itemView.findViewById(R.id.tvWindDrect);
            viewHolder.day = itemView.findViewById(R.id.tvDay);
            viewHolder.summary = itemView.findViewById(R.id.tv_summary_item);
            viewHolder.typeTemperature = itemView.findViewById(R.id.tvTypeTemperature);
            viewHolder.temperatureLayout = itemView.findViewById(R.id.llTemperature);
            viewHolder.minMaxLayout = itemView.findViewById(R.id.llMinMaxTemperature);
            viewHolder.uvIndex = itemView.findViewById(R.id.tv_uv_index);
            viewHolder.moonPhases = itemView.findViewById(R.id.tv_moon_phases);

            viewHolder.background = itemView.findViewById(R.id.img_background);

            viewHolder.blurImage = itemView.findViewById(R.id.img_blur);
            viewHolder.detailLayout = itemView.findViewById(R.id.ll_detail_weather_item);
            viewHolder.detailView = itemView.findViewById(R.id.tv_detail_weather_item);

            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }
        // A recycled row may still show the detail control from its previous item, so it is hidden
        // here and decided again once the new text is laid out.
        viewHolder.blurImage.setVisibility(View.GONE);
        viewHolder.detailLayout.setVisibility(View.GONE);
        viewHolder.dateText.setVisibility(View.VISIBLE);

        // Precipitation only: the pattern of the home page and the dialogs, so the same value reads
        // the same everywhere, e.g. 0.25 gives "0.25" and 2.0 gives "2".
        final DecimalFormat decimalFormat = new DecimalFormat("#0.######");
        // The lambda captures this bind's position, and each bind replaces the listener, so a
        // recycled row always opens the entry it now shows; only one of the two items handed to
        // the dialog is non-null.
        viewHolder.detailView.setOnClickListener(v -> {
            if (detailDialog == null) {
                detailDialog = new WeatherDetailDialogs();
            }
            DataDay dailyItem = null;
            DataHour hourlyItem = null;

            if (itemType.equals(Constants.TYPE_HOURLY)) {
                hourlyItem = (DataHour) hourlyItems.get(position);
            } else if (itemType.equals(Constants.TYPE_DAILY)) {
                dailyItem = (DataDay) dailyItems.get(position);
            }

            detailDialog.showHourlyItem(context, dailyItem, hourlyItem, timeOffset, timeZone, moonPhase);
        });

        // Each builder starts with a localized label and a space, gets the per-type value
        // appended, and is trimmed when set, e.g. label, precip type in parentheses, then "50%".
        StringBuilder windDirection = new StringBuilder();
        windDirection.append(context.getString(R.string.details_weather_wind_direct)).append(" ");
        StringBuilder chanceOfRain = new StringBuilder();
        chanceOfRain.append(context.getString(R.string.lbl_rain_probability)).append(" ");

        StringBuilder moonPhases = new StringBuilder();
        moonPhases.append(context.getString(R.string.lbl_moon_phases)).append(" ");

        // Fallback icon that stays when itemType matches neither hourly nor daily.
        int iconID = R.drawable.ic_cloudy_max;
        // When the remote flag is on, summary visibility is not touched here and keeps whatever it
        // had; otherwise summaries show only for English or Vietnamese locales.
        if (!RemoteConfigManager.getInstance().isLangInRequestEnabled()) {
            if (LocaleHelper.getLanguage(context).startsWith("en") || LocaleHelper.getLanguage(context).startsWith("vi")) {
                viewHolder.summary.setVisibility(View.VISIBLE);
            } else {
                viewHolder.summary.setVisibility(View.GONE);
            }
        }
        if (itemType.equals(Constants.TYPE_HOURLY)) {
            DataHour hourly = (DataHour) hourlyItems.get(position);
            viewHolder.day.setVisibility(View.GONE);
            viewHolder.temperatureLayout.setVisibility(View.VISIBLE);
            viewHolder.minMaxLayout.setVisibility(View.GONE);

            chanceOfRain.append("(").append(AppUtils.getPrecipTypeText(context, hourly.getPrecipType())).append(")");
            try {
                chanceOfRain.append(" ");
                // A null probability counts as "0"; the value is a fraction, so "0.5" becomes 50
                // after the int cast drops any remainder.
                String precipitationProbability = hourly.getPrecipProbability() == null ? "0" : hourly.getPrecipProbability();
                chanceOfRain.append((int) (Float.parseFloat(precipitationProbability) * 100.0F));
            } catch (NumberFormatException e) {
                chanceOfRain.append(" 0");
            }
            chanceOfRain.append("%");

            viewHolder.summary.setText(AppUtils.getHourlySummary(hourly.getSummary(), context));

            // Source temperatures are Fahrenheit: shown rounded as they are under "F", or passed
            // through fahrenheitToCelsius and rounded under "C", so 50 gives 10.
            if (this.useFahrenheit) {
                viewHolder.dewPoint.setText(String.valueOf(Math.round(hourly.getDewPoint())));
                viewHolder.temperature.setText(String.valueOf(Math.round(hourly.getTemperature())));
                viewHolder.typeTemperature.setText("F");
                viewHolder.windChill.setText(String.valueOf(Math.round(hourly.getApparentTemperature())));
            } else {
                viewHolder.dewPoint.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hourly.getDewPoint()))));
                viewHolder.temperature.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hourly.getTemperature()))));
                viewHolder.typeTemperature.setText("C");
                viewHolder.windChill.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hourly.getApparentTemperature()))));
            }

            // The stored unit defaults to mm when unset; intensity arrives in inches, so mm needs
            // inchToMm while any other stored value shows the raw inches.
            String precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
            if (precipitationUnit.equals(Precipitation.mm.toString())) {
                viewHolder.precipitation.setText(decimalFormat.format(AppUtils.inchToMm(hourly.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            }else {
                viewHolder.precipitation.setText(decimalFormat.format(hourly.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }
            String strSpeed = context.getString(R.string.details_weather_wind_speed);
            String valSpeed = AppUtils.formatWindSpeed(context, hourly.getWindSpeed());
            viewHolder.windSpeed.setText(strSpeed + " " + valSpeed);

            viewHolder.pressure.setText(AppUtils.formatPressure(context, hourly.getPressure()));

            // The cast drops the fraction for the shown number, while getUvIndexText receives the
            // full value, so 5.7 shows 5 followed by the text chosen for 5.7.
            int intUviIndex = (int) hourly.getUvIndex();
            String textUviIndex = AppUtils.getUvIndexText(context, hourly.getUvIndex());
            viewHolder.uvIndex.setText(intUviIndex + " (" + textUviIndex + ")");
            if (!use12HourFormat) {
                // getTime is in seconds and is multiplied by a long 1000 to get milliseconds;
                // "HH:mm" gives 24-hour text and "hh:mm a" 12-hour text with its marker.
                viewHolder.hourTime.setText(DateFormatUtils.formatTime(hourly.getTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                viewHolder.hourTime.setText(DateFormatUtils.formatTime(hourly.getTime() * 1000L, timeOffset, "hh:mm a"));
            }
            viewHolder.dateText.setText(DateFormatUtils.formatDate(context, hourly.getTime() * 1000L, timeZone));
            // Cloud cover and humidity are fractions, so 0.42 shows as "42 %" after Math.round.
            viewHolder.cloudCover.setText(Math.round(hourly.getCloudCover() * 100.0) + " %");
            viewHolder.humidity.setText(Math.round(hourly.getHumidity() * 100.0) + " %");

            viewHolder.ozone.setText(hourly.getOzone() + " " + context.getString(R.string.unit_dobson));


            iconID = AppUtils.getWeatherIcon(hourly.getSummary(), hourly.getIcon(), true);
            windDirection.append(AppUtils.getWindDirection(hourly.getWindBearing(), context));
            // Uses the adapter-wide moonPhase string, so every hourly row shows the same phase.
            moonPhases.append(AppUtils.getMoonPhaseText(Double.parseDouble(moonPhase), context));
        }

        // A separate check rather than an else, but itemType is fixed, so at most one of the two
        // branches runs for any row.
        if (itemType.equals(Constants.TYPE_DAILY)) {
            DataDay dataDay = (DataDay) dailyItems.get(position);
            viewHolder.day.setVisibility(View.VISIBLE);
            viewHolder.temperatureLayout.setVisibility(View.GONE);
            viewHolder.minMaxLayout.setVisibility(View.VISIBLE);

            chanceOfRain.append("(").append(AppUtils.getPrecipTypeText(context, dataDay.getPrecipType())).append(")");
            try {
                chanceOfRain.append(" ");
                String precipitationProbability = dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability();
                chanceOfRain.append((int) (Float.parseFloat(precipitationProbability) * 100.0F));

            } catch (NumberFormatException e) {
                chanceOfRain.append(" 0");
            }
            chanceOfRain.append("%");

            viewHolder.summary.setText(AppUtils.getDailySummary(dataDay.getSummary(), context));

            if (this.useFahrenheit) {
                // Daily entries have no single apparent temperature, so the wind chill field shows
                // the day's apparent maximum; min and max replace the single temperature layout.
                viewHolder.windChill.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                viewHolder.dewPoint.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                viewHolder.maxTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                viewHolder.minTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                viewHolder.windChill.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                viewHolder.dewPoint.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                viewHolder.maxTemperature.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                viewHolder.minTemperature.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }

            String precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
            if (precipitationUnit.equals(Precipitation.mm.toString())) {
                viewHolder.precipitation.setText(decimalFormat.format(AppUtils.inchToMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            }else {
                viewHolder.precipitation.setText(decimalFormat.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            String strSpeed = context.getString(R.string.details_weather_wind_speed);
            String valSpeed = AppUtils.formatWindSpeed(context, dataDay.getWindSpeed());
            viewHolder.windSpeed.setText(strSpeed + " " + valSpeed);

            viewHolder.pressure.setText(AppUtils.formatPressure(context, dataDay.getPressure()));

            int intUviIndex = (int) dataDay.getUvIndex();
            String textUviIndex = AppUtils.getUvIndexText(context, dataDay.getUvIndex());
            viewHolder.uvIndex.setText(intUviIndex + " (" + textUviIndex + ")");
            viewHolder.cloudCover.setText(Math.round(dataDay.getCloudCover() * 100.0) + " %");
            // The formatted day goes into dateText while day is emptied, and hourTime gets the
            // text from formatDay using timeOffset.
            String day = AppUtils.formatDayDate(dataDay.getTime(), timeZone, context);
            viewHolder.day.setText("");
            viewHolder.dateText.setText(day);
            viewHolder.hourTime.setText(DateFormatUtils.formatDay(context, dataDay.getTime() * 1000L, timeOffset));
            viewHolder.humidity.setText(Math.round(dataDay.getHumidity() * 100.0) + " %");
            // The single temperature view is hidden as well as its layout, so a recycled hourly
            // row shows nothing stale there.
            viewHolder.temperature.setVisibility(View.GONE);
            viewHolder.ozone.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));
            iconID = AppUtils.getWeatherIcon(dataDay.getSummary(), dataDay.getIcon(), true);
            windDirection.append(AppUtils.getWindDirection(dataDay.getWindBearing(), context));
            // Each daily row parses its own moon phase rather than the adapter field set by
            // setMoonPhase.
            moonPhases.append(AppUtils.getMoonPhaseText(Double.parseDouble(dataDay.getMoonPhase()), context));
        }

        // Applied once after whichever branch ran; trimming drops the trailing space left when a
        // builder got no value.
        viewHolder.weatherIcon.setImageResource(iconID);
        viewHolder.windDirection.setText(windDirection.toString().trim());
        viewHolder.chanceOfRain.setText(chanceOfRain.toString().trim());
        viewHolder.moonPhases.setText(moonPhases.toString().trim());
        // Runs last so the truncation check sees this item's final text rather than the previous
        // item's.
        toggleDetailVisibility(viewHolder);
        return itemView;
    }

    /**
     * Hides detailLayout at once, then posts the check to the current thread's looper so it runs
     * after the row has been laid out, when truncation can be measured; a null holder does
     * nothing.
     */
    public void toggleDetailVisibility(ViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.detailLayout.setVisibility(View.GONE);
            new Handler().post(() -> {
                // If any of these thirteen text views is cut off, detailLayout is shown, giving
                // access to detailView, whose listener opens the dialog with the full values; if
                // none is cut off it stays hidden.
                if (AppUtils.isTextTruncated(viewHolder.humidity)
                        || AppUtils.isTextTruncated(viewHolder.chanceOfRain)
                        || AppUtils.isTextTruncated(viewHolder.precipitation)
                        || AppUtils.isTextTruncated(viewHolder.windSpeed)
                        || AppUtils.isTextTruncated(viewHolder.windChill)
                        || AppUtils.isTextTruncated(viewHolder.dewPoint)
                        || AppUtils.isTextTruncated(viewHolder.cloudCover)
                        || AppUtils.isTextTruncated(viewHolder.pressure)
                        || AppUtils.isTextTruncated(viewHolder.ozone)
                        || AppUtils.isTextTruncated(viewHolder.summary)
                        || AppUtils.isTextTruncated(viewHolder.uvIndex)
                        || AppUtils.isTextTruncated(viewHolder.moonPhases)
                        || AppUtils.isTextTruncated(viewHolder.windDirection)

                ) {
                    viewHolder.detailLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Caches the row's views once per inflated layout and is stored as its tag; getView relies on
     * every field read during binding having been found in the row layout.
     */
    public class ViewHolder {
        ImageView background;
        View blurImage;
        ViewGroup backgroundLayout;
        TextView dateText;
        TextView day;
        TextView hourTime;
        ImageView weatherIcon;
        TextView temperature;
        TextView maxTemperature;
        TextView minTemperature;
        TextView typeTemperature;
        TextView summary;
        TextView humidity;
        TextView chanceOfRain;
        TextView precipitation;
        TextView windSpeed;
        TextView windChill;
        TextView dewPoint;
        TextView windDirection;
        TextView cloudCover;
        TextView pressure;
        TextView ozone;
        TextView uvIndex;
        TextView moonPhases;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;
        View detailView;
        View detailLayout;
    }

}
