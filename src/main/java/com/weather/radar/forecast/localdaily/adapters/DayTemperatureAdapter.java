/*
 * Shows one RecyclerView row per DataDay with a day label, a weather icon and rounded minimum and
 * maximum temperatures. onCreateViewHolder inflates item_day and onBindViewHolder formats each
 * row. The useRawTemperature flag, fixed at construction, decides whether temperatures are shown
 * as stored or passed through AppUtils.fahrenheitToCelsius. Whether an ItemClickListener was given
 * also changes the row: with one, the day label is underlined and clickable; without one, it is
 * plain text.
 */
package com.weather.radar.forecast.localdaily.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.views.listeners.ActionHandler;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ItemClickListener;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.util.ArrayList;

public class DayTemperatureAdapter extends RecyclerView.Adapter<DayTemperatureAdapter.DayViewHolder> {
    protected Context context;

    /**
     * The caller's list, kept by reference, whose size drives getItemCount on every call.
     */
    private ArrayList<DataDay> days;
    private String timezone;
    private boolean useRawTemperature;
    private ItemClickListener itemClickListener;

    public DayTemperatureAdapter(Context context, ArrayList<DataDay> days, String timezone, boolean useRawTemperature, ActionHandler handler, ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timezone = timezone;
        this.useRawTemperature = useRawTemperature;
        this.itemClickListener = itemClickListener;
    }

    // ViewHolder class
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;
        public ImageView iconImage;

        public RelativeLayout container;

        public DayViewHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.tvDayItem);
            minTempText = itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = itemView.findViewById(R.id.tvMaxTemperature);
            iconImage = itemView.findViewById(R.id.ivIconDay);
            container = itemView.findViewById(R.id.rl_day);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        DataDay day = days.get(position);
        String time = AppUtils.formatDayText(day.getTime(), timezone, context);
        // The underline marks the label as tappable only when a click listener exists.
        // Html.FROM_HTML_MODE_LEGACY needs API 24 (N), so older devices use the one-argument
        // fromHtml.
        if (itemClickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + time + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + time + "</u>"));
            }
        } else {
            holder.dayText.setText(time);
        }

        int iconResId = AppUtils.getWeatherIconRes(day.getSummary(), day.getIcon(), true);
        holder.iconImage.setImageResource(iconResId);

        // These rounded values only pick the padding branch below, and the shown text rounds the
        // same input again, so both agree. Math.round rounds halves up: 6.5 gives 7 and -2.5 gives
        // -2.
        long tempMax = Math.round(day.getTemperatureMax());
        long tempMin = Math.round(day.getTemperatureMin());

        // Rounding happens after conversion, so the shown number is the nearest whole converted
        // degree rather than a converted rounded value.
        long tempMaxConverted = Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long tempMinConverted = Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMin()));


        // Values 0 to 9 get a leading zero to keep two digits: 7 shows "07". Negatives and 10 or
        // more are shown as is: -3 shows "-3". Raw values skip fahrenheitToCelsius.
        if (useRawTemperature) {
            if (tempMin < 10 && tempMin >= 0) {
                holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }
            if (tempMax < 10 && tempMax >= 0) {
                holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            if (tempMaxConverted < 10 && tempMaxConverted >= 0) {
                holder.maxTempText.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }
            if (tempMinConverted < 10 && tempMinConverted >= 0) {
                holder.minTempText.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }


        // The listener is attached only when one was supplied, matching the underline above. Only
        // the day label takes taps, and the position passed on is the one captured at bind time.
        if (itemClickListener != null) {
            holder.dayText.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, false);
                }
            });
        }

    }

    @Override
    public DayTemperatureAdapter.DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself. The parent is still
        // passed so the row gets its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
