/*
 * Lists saved addresses in a RecyclerView and deletes them through a confirmation dialog, in one
 * of two modes. In normal mode each row shows a delete icon that removes that single row from the
 * list and from Preference storage, and tapping a row goes to the ItemClickListener. In edit mode
 * the delete icon is hidden, and tapping a row toggles it in selectedAddresses and highlights it.
 * confirmDelete then removes every selected address from storage by formatted address. Both delete
 * paths end by calling OnDataChangedListener.onDataChanged, and setEditMode clears the selection
 * on every switch.
 */
package com.weather.radar.forecast.localdaily.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ItemClickListener;
import com.weather.radar.forecast.localdaily.models.Location.Address;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {
    private Context context;
    private ItemClickListener itemClickListener;
    /**
     * Called after every confirmed delete, and both delete paths call it without a null check, so
     * it must be non-null.
     */
    private OnDataChangedListener dataChangedListener;
    private boolean editMode = false;
    /**
     * Holds the selected addresses; they are matched by formatted address, so rows with the same
     * text are selected together.
     */
    private List<Address> selectedAddresses = new ArrayList<>();
    private ArrayList<Address> addresses = new ArrayList<>();

    /**
     * Lets the owner react after addresses were removed from storage.
     */
    public interface OnDataChangedListener{
       void onDataChanged();
    }

    public LocationListAdapter(Context context, ArrayList<Address> addresses, boolean editMode, ItemClickListener itemClickListener, OnDataChangedListener dataChangedListener) {
        this.context = context;
        this.addresses = addresses;
        this.editMode = editMode;
        this.itemClickListener = itemClickListener;
        this.dataChangedListener = dataChangedListener;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter the selection directly.
     */
    public List<Address> getSelectedAddresses() {
        return selectedAddresses;
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    private void toggleSelection(Address address) {
        // A match by formatted address removes that selected entry; otherwise the address is
        // added. notifyDataSetChanged then rebinds all rows so the highlights follow the
        // selection.
        int index = indexOfSelected(address);
        if (index >= 0) {
            selectedAddresses.remove(index);
        } else {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    private int indexOfSelected(Address address) {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            String name = selectedAddresses.get(i).getFormatted_address();
            // A selected entry with a null formatted address never matches.
            if (name != null && name.equals(address.getFormatted_address())) {
                return i;
            }
        }
        return -1;
    }

    private void deleteSelectedAddresses() {
        // Only storage is changed here. The adapter's addresses list is left as is, and
        // onDataChanged is the only signal that rows were removed.
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i).getFormatted_address());
        }
        selectedAddresses.clear();
        dataChangedListener.onDataChanged();
    }

    private void removeAddress(int position) {
        // The list and storage are trimmed at the same index, which relies on both keeping
        // addresses in the same order.
        addresses.remove(position);
        Preference.removeAddressAt(context, position);
        notifyItemRemoved(position);
        // Rows after the removed one shifted down, and rebinding them refreshes the positions
        // captured by their click listeners.
        notifyItemRangeChanged(position, addresses.size());
        dataChangedListener.onDataChanged();
    }

    public void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user confirmed the deletion
                    if (editMode) {
                        deleteSelectedAddresses();
                    } else {
                        removeAddress(position);
                    }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user cancelled the deletion
            }
        });
        builder.show();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView locationText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            locationText = itemView.findViewById(R.id.tvInfoLocation);
            deleteIcon = itemView.findViewById(R.id.ivDelete);
            container = itemView.findViewById(R.id.ll_my_location);
        }
    }

    public void setSelectedAddresses(List<Address> selectedAddresses) {
        // Replaces the list reference without rebinding, so a later setEditMode clears this same
        // list object.
        this.selectedAddresses = selectedAddresses;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Clearing in place empties whatever list setSelectedAddresses installed, and the full
        // rebind updates the icons and highlights.
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final LocationViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Shows the address name
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (editMode) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (indexOfSelected(addresses.get(position)) >= 0) {
        holder.container.setBackgroundColor(Color.parseColor("#5C000000"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }
        holder.locationText.setText(addresses.get(position).getFormatted_address());
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmDelete reads editMode when the dialog is confirmed to decide whether this
                // row or the selection is deleted.
                confirmDelete(position);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    // Toggle selection
                    toggleSelection(addresses.get(position));
                } else {
                    // Use the itemClickListener in normal mode
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}
