/*
 * Shows the saved addresses and a current-location toggle, and lets the user add, delete and pick
 * addresses. The list comes from Preference.getAddressList and is handed to a LocationListAdapter,
 * which calls onDataChanged and onItemClick on this activity. Each time the adapter is rebuilt, it
 * gets the current addressList and editMode. firstAddress remembers the list's first entry so the
 * ongoing notification restarts only when that entry changes. addressListChanged marks the result
 * so the caller knows the list was touched.
 */
package com.weather.radar.forecast.localdaily.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.FeatureFlags;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.adapters.LocationListAdapter;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ItemClickListener;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.service.OngoingNotificationService;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DailyNotificationHelper;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements ItemClickListener, LocationListAdapter.OnDataChangedListener {
    Toolbar toolbar;
    private LinearLayout bannerEditLayout;
    private ToggleButton currentLocationToggle;
    private LinearLayout addLocationLayout;
    /**
     * True while rows can be selected for deletion; only in this state is the delete button shown
     * and the edit button hidden.
     */
    private boolean editMode = false;
    private ImageView editLocationButton;
    private ImageView deleteLocationButton;
    private RecyclerView myLocationList;
    private ArrayList<Address> addressList = new ArrayList<>();
    private LocationListAdapter adapter;
    private boolean currentLocationEnabled = false;
    private ImageView darkBackgroundView;
    /**
     * Set by a toggle change, a successful add or a data change; once true, onBack and onItemClick
     * add KEY_ADDRESS_LIST_BE_CHANGED to the result.
     */
    private boolean addressListChanged = false;
    /**
     * First saved address when last checked, or null when the list is empty; onDataChanged
     * compares against it to decide whether the ongoing notification needs restarting.
     */
    private Address firstAddress;

    /**
     * Closes with RESULT_OK only when at least one address is saved or current location is on;
     * otherwise only a toast is shown and the activity stays open.
     */
    private void onBack() {
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() != 0 || isCurrentLocation) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            if (addressListChanged)
                data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            MyLocationActivity.this.finish();
        } else {
            Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing while editMode is already true. The adapter is created here if none exists, or
     * else switched into edit mode, and is redrawn in both cases.
     */
    private void enterEditMode() {
        if (!editMode) {
            editMode = true;
            deleteLocationButton.setVisibility(View.VISIBLE);
            editLocationButton.setVisibility(View.GONE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (adapter == null) {
                adapter = new LocationListAdapter(this, addressList, editMode, this, this);
                myLocationList.setAdapter(adapter);
            } else {
                adapter.setEditMode(editMode);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        // A null or empty saved list becomes a fresh empty list, so later size checks and the
        // adapter never see null.
        if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
            addressList = Preference.getAddressList(this);
        } else {
            addressList = new ArrayList<>();
        }

        if (addressList.size() > 0) {
            firstAddress = addressList.get(0);
        }

        toolbar = findViewById(R.id.toolbar_edit);
        bannerEditLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);

        currentLocationToggle = findViewById(R.id.tg_current_location);
        editLocationButton = findViewById(R.id.iv_edit_location);
        deleteLocationButton = findViewById(R.id.iv_delete_location);
        myLocationList = findViewById(R.id.rv_my_location);

        darkBackgroundView = findViewById(R.id.iv_dark_background);

        adapter = new LocationListAdapter(this, addressList, editMode, this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);
        myLocationList.setLayoutManager(layoutManager);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        myLocationList.setItemAnimator(defaultItemAnimator);
        myLocationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        deleteLocationButton.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        currentLocationToggle.setChecked(currentLocationEnabled);
        // Any change saves KEY_CURRENT_LOCATION and marks the list changed. It then reloads
        // settings and restarts the ongoing notification service when supported, so the service
        // picks up the new choice.
        currentLocationToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            addressListChanged = true;
            if (isChecked) {
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                currentLocationEnabled = true;
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
                currentLocationEnabled = false;
            }

            //reload preference setting
            AppUtils.reloadSettings(getContext());
            boolean isSupportOngoingNotification = AppUtils.isOngoingNotificationSupported(getContext());
            if (isSupportOngoingNotification) {
                OngoingNotificationService.start(getContext());
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });


        editLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterEditMode();
            }
        });
        deleteLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, the delete button leaves edit mode and restores the edit
                // button; with a selection, it asks the adapter to confirm the delete.
                if (adapter != null) {
                    if (adapter.isSelectionEmpty() == true) {
                        editMode = false;
                        deleteLocationButton.setVisibility(View.GONE);
                        editLocationButton.setVisibility(View.VISIBLE);
                        adapter.setEditMode(false);
                    } else {
                        adapter.confirmDelete(0);
                    }

                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SearchLocationActivity.class);
                // Request code 115 must match the check in onActivityResult.
                startActivityForResult(intent, 115);
            }
        });

        // The edit button appears only when there is at least one saved address.
        if (Preference.getAddressList(this).size() == 0) {
            editLocationButton.setVisibility(View.GONE);
        } else {
            editLocationButton.setVisibility(View.VISIBLE);
        }
        updateDarkBackground();
    }

    private void showBanner() {
        if (FeatureFlags.BANNER_ADS_ENABLED) {
            AdLoader.loadBanner(bannerEditLayout, AdConfig.myLocationBanner);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen is handled; the list is reloaded from
        // storage and the adapter rebuilt around it.
        if (resultCode == RESULT_OK && requestCode == 115) {
            addressListChanged = true;
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0)
                addressList = Preference.getAddressList(this);
            else
                addressList = new ArrayList<>();

            // Selections made before adding are copied to the new adapter, so edit mode keeps
            // them.
            List<Address> selectedAddress = new ArrayList<>();
            if (adapter != null) {
                selectedAddress = adapter.getSelectedAddresses();
            }

            adapter = new LocationListAdapter(this, addressList, editMode, this, this);
            adapter.setSelectedAddresses(selectedAddress);
            myLocationList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                if (editMode) {
                    deleteLocationButton.setVisibility(View.VISIBLE);
                } else {
                    editLocationButton.setVisibility(View.VISIBLE);
                }

            } else {
                editLocationButton.setVisibility(View.GONE);
                deleteLocationButton.setVisibility(View.GONE);
            }

            boolean isSupportOngoingNotification = AppUtils.isOngoingNotificationSupported(getContext());
            // Runs only when the list had no first address before. If current location is off, the
            // first saved address becomes firstAddress and the ongoing notification service
            // starts, so later onDataChanged calls have an address to compare against.
            if (isSupportOngoingNotification && firstAddress == null) {

                boolean isCurrentLocationActive = AppUtils.isCurrentLocationActive(getContext());
                if (isCurrentLocationActive == false) {
                    if (addressList.size() > 0) {
                        firstAddress = addressList.get(0);
                    }
                    OngoingNotificationService.start(getContext());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the banner on each resume while banner ads are enabled.
        showBanner();
    }

    /**
     * Routes finishOnce through onBack, so the same saved-address check decides whether the
     * activity closes.
     */
    @Override
    public synchronized void finishOnce() {
        onBack();
    }


    /**
     * Follows KEY_DARK_BACKGROUND_ENABLE, treating a missing value as off.
     */
    public void updateDarkBackground() {
        boolean isDarkBackgroundChecked = SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (isDarkBackgroundChecked == false) {
            darkBackgroundView.setVisibility(View.GONE);
        } else {
            darkBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDataChanged() {
        // Only in edit mode is the list reloaded from storage and the adapter rebuilt; outside it,
        // addressList keeps the object it already held.
        if (editMode) {
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0)
                addressList = Preference.getAddressList(this);
            else
                addressList = new ArrayList<>();
            adapter = new LocationListAdapter(this, addressList, editMode, this, this);
            myLocationList.setAdapter(adapter);
        }
        addressListChanged = true;
        // An empty list clears firstAddress; the ongoing notification restarts only when it is
        // supported and the current-location toggle is off.
        if (addressList.size() == 0) {
            editLocationButton.setVisibility(View.GONE);
            deleteLocationButton.setVisibility(View.GONE);

            firstAddress = null;
            boolean isSupportOngoingNotification = AppUtils.isOngoingNotificationSupported(getContext());
            if (isSupportOngoingNotification == false) {
            } else if (currentLocationToggle.isChecked() == false) {
                DailyNotificationHelper.startOngoingNotification(this);
            }
        } else {
            if (editMode) {
                deleteLocationButton.setVisibility(View.VISIBLE);
            } else {
                editLocationButton.setVisibility(View.VISIBLE);
            }
            boolean isSupportOngoingNotification = AppUtils.isOngoingNotificationSupported(getContext());
            // With addresses left, the notification restarts only when supported, current location
            // is off and the first address changed. Example: firstAddress A and a list B, C
            // compare A to B, so it restarts; a list A, C keeps A and nothing restarts. A null
            // firstAddress skips the restart.
            if (isSupportOngoingNotification == false) {
            } else if (AppUtils.isCurrentLocationActive(getContext()) == false
                    && firstAddress != null &&
                    firstAddress.getFormatted_address().equals(addressList.get(0).getFormatted_address()) == false) {
                DailyNotificationHelper.startOngoingNotification(this);
            }
        }
    }

    /**
     * Only a tap on the row layout counts: it returns the tapped address's formatted text, plus
     * the changed marker when set, and closes. position indexes addressList, so it must match the
     * adapter's order.
     */
    @Override
    public void onItemClick(View view, int position, boolean isSelected) {
        if (view.getId() == R.id.ll_my_location) {
            Intent data = new Intent();
            if (addressListChanged)
                data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            data.putExtra("KEY_FORMATTED_ADDRESS", addressList.get(position).getFormatted_address());
            setResult(RESULT_OK, data);
            MyLocationActivity.this.finish();
        }
    }
}
