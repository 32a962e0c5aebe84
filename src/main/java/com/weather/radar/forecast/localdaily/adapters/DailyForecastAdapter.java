/*
 * Binds a list of DataDay entries into RecyclerView rows, each showing a short weekday, a weather
 * icon and a precipitation chance with its type icon. onCreateViewHolder inflates item_daily, and
 * the holder looks up its four views once. onBindViewHolder then fills those views from days at
 * the given position, formatting times in the timezone passed to the constructor. Taps on the
 * weekday text go to the ItemClickListener with the row position.
 */
package com.weather.radar.forecast.localdaily.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ItemClickListener;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {

    private Context context;
    /**
     * Kept by reference, so getItemCount reads the caller's list size on each call and the caller
     * must notify the adapter after changing that list.
     */
    private ArrayList<DataDay> days;
    private String timezone;
    private ItemClickListener itemClickListener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timezone, ItemClickListener listener) {
        this.context = context;
        this.days = days;
        this.timezone = timezone;
        this.itemClickListener = listener;
    }

    // ViewHolder class
    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ImageView iconImage;
        public TextView precipText;
        public ImageView precipIcon;

        public DailyViewHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.tv_day_of_week);
            iconImage = itemView.findViewById(R.id.iv_summary);
            precipText = itemView.findViewById(R.id.tv_hourly_rain_probability);
            precipIcon = itemView.findViewById(R.id.iv_hourly_rain_probability);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DailyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        DataDay day = days.get(position);
        int iconResId = AppUtils.getWeatherIconRes(day.getSummary(), day.getIcon(), true);
        // getTime() is scaled by 1000 to milliseconds before formatting, and in Java date patterns
        // EEE is the short weekday name, such as Mon.
        String dayText = DateFormatUtils.formatDateInZoneWithPattern(day.getTime() * 1000L, timezone, "EEE");

        holder.dayText.setText(dayText);
        holder.iconImage.setImageResource(iconResId);

        StringBuilder precipitationText = new StringBuilder();
        try {
            // A null chance counts as 0, and text that is not a number is caught below, so both
            // show 0%. A fraction such as 0.5 becomes 50, and the int cast drops any decimals, so
            // 0.999 shows 99%.
            String precipProbability = day.getPrecipProbability() == null ? "0" : day.getPrecipProbability();
            float number = Float.parseFloat(precipProbability);
            precipitationText.append((int) (number * 100));
        } catch (NumberFormatException e) {
            precipitationText.append("0");
        }
        precipitationText.append("%");

        holder.precipIcon.setImageResource(AppUtils.getPrecipIconRes(day.getPrecipType()));
        holder.precipText.setText(precipitationText.toString());

        // Only the weekday text takes taps, and the position passed on is the one captured when
        // this row was bound.
        holder.dayText.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position, false);
            }
        });
    }


    @NonNull
    @Override
    public DailyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        return new DailyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
