/*
 * Binds a list of ChartItem values into a RecyclerView of daily chart cells, each with a min
 * label, a max label and a bar. onCreateViewHolder inflates item_chart_daily, and the ViewHolder
 * looks up its four views once. onBindViewHolder then writes the labels and calls
 * applyChartLayout, which sizes the bar, moves the max label and sets the cell height from the
 * item's ranges. The list passed to the constructor is kept by reference, not copied.
 */
package com.weather.radar.forecast.localdaily.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.custom.ChartItem;

import java.util.List;

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ViewHolder> {

    private List<ChartItem> items;
    private Context context;

    public ChartAdapter(Context context, List<ChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        StringBuilder minText = new StringBuilder();
        StringBuilder maxText = new StringBuilder();
        minText.append(" ");
        minText.append(this.items.get(position).tempMin);
        maxText.append(" ");
        maxText.append(this.items.get(position).tempMax);
        if (Build.VERSION.SDK_INT >= 21) {
            minText.append("ᵒ");
            maxText.append("ᵒ");
        }
        holder.tempMin.setText(minText.toString().trim());
        holder.tempMax.setText(maxText.toString().trim());
        applyChartLayout(holder.chartIcon, holder.tempMax, holder.chartContainer, this.items.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(this.context).inflate(R.layout.item_chart_daily, parent, false));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView chartIcon;
        public TextView tempMax;
        public TextView tempMin;
        public LinearLayout chartContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            tempMax = (TextView) itemView.findViewById(R.id.tv_temp_max);
            tempMin = (TextView) itemView.findViewById(R.id.tv_temp_min);
            chartContainer = (LinearLayout) itemView.findViewById(R.id.ll_container_chart_daily);
            chartIcon = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    // Scales the bar height and the label offset onto a 120dp chart
    private void applyChartLayout(View bar, View maxLabel, LinearLayout container, ChartItem ci) {
        try {
            // The 120dp height is divided by scaleRange before multiplying, so integer division
            // truncates first. At 360px for 120dp, a scaleRange of 20 and a tempRange of 8 give 18
            // * 8 = 144px. A scaleRange of 0 throws ArithmeticException, which the catch logs
            // before any view is changed.
            int barHeight = (UtilsLib.convertDPtoPixel(this.context, 120) / ci.scaleRange) * ci.tempRange;
            // The max label is pushed down by the gap between the chart-wide highest temperature
            // and this day's max, at the same pixels per degree. With highestTemp 30 and tempMax
            // 27 this is 18 * 3 = 54px, so the warmest day's label sits at the top.
            int labelOffset = (UtilsLib.convertDPtoPixel(this.context, 120) / ci.scaleRange) * Math.abs(ci.highestTemp - ci.tempMax);
            LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
            barParams.height = barHeight;
            bar.setLayoutParams(barParams);
            LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) maxLabel.getLayoutParams();
            labelParams.topMargin = labelOffset;
            maxLabel.setLayoutParams(labelParams);
            LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) container.getLayoutParams();
            // chartHeight is applied as pixels directly, with no dp conversion or scaling.
            containerParams.height = ci.chartHeight;
            container.setLayoutParams(containerParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
