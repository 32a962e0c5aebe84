/*
 * Fills RecyclerView rows with hourly forecast data: a clock time, a rounded temperature, a
 * weather icon and a precipitation chance with its type icon. The constructor stores the hour list
 * and three display settings: the location's UTC offset, whether temperatures stay raw, and
 * whether a 12-hour clock is used. onBindViewHolder reads all three for every row. Rows have no
 * click handling. The fields are declared after the methods but are ordinary instance state, set
 * once in the constructor.
 */
package com.weather.radar.forecast.localdaily.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.views.listeners.ActionHandler;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ClockDisplay;
import com.weather.radar.forecast.localdaily.models.weather.DataHour;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;

import java.util.ArrayList;

public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourViewHolder> {
    
    // View holder class for displaying hourly forecast data
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView temperatureText;
        public ImageView iconImage;
        public TextView precipText;
        public ImageView precipIcon;
        private LinearLayout container;

        public HourViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tvHourItem);
            temperatureText = itemView.findViewById(R.id.tvTemperature);
            iconImage = itemView.findViewById(R.id.iv_hourly_summary);
            precipText = itemView.findViewById(R.id.tv_hourly_rain_probability);
            precipIcon = itemView.findViewById(R.id.iv_hourly_rain_probability);
            container = itemView.findViewById(R.id.ll_hour);
        }
    }

    // Called when the ViewHolder is created and attaches views from the layout
    @NonNull
    @Override
    public HourViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself. The parent is still
        // passed so its layout params apply to the row.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(v);
    }

    // Called to bind data to the ViewHolder
    @Override
    public void onBindViewHolder(@NonNull HourViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        DataHour hour = hours.get(position);
        int iconRes = AppUtils.getWeatherIconRes(hour.getSummary(), hour.getIcon(), true);

        holder.iconImage.setImageResource(iconRes);

        if (showRawTemperature) {
            // Raw temperatures are only rounded; otherwise AppUtils.fahrenheitToCelsius runs
            // first. Unlike the day temperature adapter there is no zero padding, so 7 shows as 7.
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }

        // Times are scaled by 1000 to milliseconds and shifted by offsetMillis. HH:mm gives a
        // 24-hour time such as 14:05, and hh:mm a gives a 12-hour time with a day-period marker,
        // such as 02:05 PM.
        if (!use12HourClock) {
            holder.timeText.setText(DateFormatUtils.formatDateWithOffset(hour.getTime() * 1000L, offsetMillis, "HH:mm"));
        } else {
            holder.timeText.setText(DateFormatUtils.formatDateWithOffset(hour.getTime() * 1000L, offsetMillis, "hh:mm a"));
        }

        StringBuilder precipitationText = new StringBuilder();
        float probability;

        try {
            // Null reads as 0 and unparseable text is caught, so both give 0%. Otherwise the
            // fraction is scaled and truncated: 0.5 shows 50% and 0.999 shows 99%.
            String precipProbability = hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability();
            probability = Float.parseFloat(precipProbability);
            precipitationText.append((int) (probability * 100));
        } catch (NumberFormatException e) {
            precipitationText.append("0");
        }
        precipitationText.append("%");

        holder.precipIcon.setImageResource(AppUtils.getPrecipIconRes(hour.getPrecipType()));
        holder.precipText.setText(precipitationText.toString());
    }

    // Returns the number of items in the data set held by the adapter
    @Override
    public int getItemCount() {
        return hours.size();
    }

    // ArrayList to hold hourly forecast data
    private ArrayList<DataHour> hours;
    /**
     * When false, onBindViewHolder uses the 24-hour HH:mm pattern.
     */
    private boolean use12HourClock;
    /**
     * The location's UTC offset in milliseconds, passed straight to formatDateWithOffset; the
     * daily adapters take a zone name instead.
     */
    private int offsetMillis = 0;
    private boolean showRawTemperature;

    // Constructor for the adapter
    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int offsetMillis, boolean showRawTemperature, boolean use12HourClock, ActionHandler handler, ClockDisplay clockDisplay) {
        // The list is kept by reference, so later changes to it show only after the adapter is
        // notified.
        this.offsetMillis = offsetMillis;
        this.hours = hours;
        this.use12HourClock = use12HourClock;
        this.showRawTemperature = showRawTemperature;
    }
}
