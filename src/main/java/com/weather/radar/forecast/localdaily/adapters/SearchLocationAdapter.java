/*
 * Supplies ListView rows for address search results, each showing an address's formatted text.
 * getView reuses a recycled row when one is offered, taking its views from the SearchViewHolder
 * stored as the row's tag. Otherwise it inflates item_search_location and stores a new holder.
 * Taps on a row's container go to the ItemClickListener with the row position.
 */
package com.weather.radar.forecast.localdaily.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ItemClickListener;
import com.weather.radar.forecast.localdaily.models.Location.Address;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private ItemClickListener itemClickListener;

    public SearchLocationAdapter(Context context, ArrayList<Address> addresses, ItemClickListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay tied to an address when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        if (convertView == null) {
            holder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout's root gets no layout params from a parent
            // here.
            convertView = inflater.inflate(R.layout.item_search_location, null);
            holder.addressText = convertView.findViewById(R.id.tv_info_location_search);
            holder.container = convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        final Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());

        // A new listener is set on every call, so a reused row reports its current position rather
        // than the one it was first built for.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v, position, false);
            }
        });

        return convertView;
    }

    public class SearchViewHolder {
        TextView addressText;
        LinearLayout container;
    }
}
