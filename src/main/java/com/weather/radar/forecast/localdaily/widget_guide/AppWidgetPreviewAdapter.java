/*
 * Shows a list of GuideEntry previews in a RecyclerView. onCreateViewHolder inflates
 * item_app_widgets for each row and wraps it in the inner ViewHolder. That holder's bindItem reads
 * the entry at the row's position from the shared list, then shows its title and both images. Card
 * taps go to the single OnPreviewClickListener passed to the constructor. The list is kept by
 * reference, not copied, so the adapter always reads whatever the owner's list holds at bind time.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.radar.base.BaseViewHolder;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.util.List;

public class AppWidgetPreviewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private Context context;
    /**
     * This is the same list object the caller passed in. getItemCount and bindItem both read it,
     * so an empty list shows no rows.
     */
    private List<GuideEntry> items;
    /**
     * This may be null. The card click handler checks it before calling.
     */
    private OnPreviewClickListener listener;

    public AppWidgetPreviewAdapter(Context context, List<GuideEntry> list, OnPreviewClickListener listener) {
        this.context = context;
        this.items = list;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The holder looks up items.get(position) itself, so the adapter only forwards the
        // position.
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself. The parent is
        // passed only so the layout params resolve.
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_widgets, parent, false);
        return new ViewHolder(view);
    }


    /**
     * The callback carries no item data, so every card reports the same event whichever entry was
     * tapped.
     */
    public interface OnPreviewClickListener {
        void onPreviewClick();
    }

    public class ViewHolder extends BaseViewHolder {

        @BindView(R.id.card_view)
        CardView cardView;
        @BindView(R.id.iv_background_preview)
        AppCompatImageView ivBackgroundPreview;
        @BindView(R.id.iv_widget_preview)
        AppCompatImageView ivWidgetPreview;
        @BindView(R.id.tv_widget_name)
        TextView tvWidgetName;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            GuideEntry guideEntry = items.get(position);

            tvWidgetName.setText(guideEntry.title);

            AppUtils.loadImage(context, guideEntry.previewRes, ivWidgetPreview, false);

            AppUtils.loadImage(context, guideEntry.backgroundRes, ivBackgroundPreview, true);

            // Each bind sets a fresh listener, replacing the one left from the row's previous
            // position. listener is read at click time, so a null listener makes taps do nothing.
            cardView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPreviewClick();
                }
            });
        }

        @Override
        protected void bindData() {

        }
    }
}
