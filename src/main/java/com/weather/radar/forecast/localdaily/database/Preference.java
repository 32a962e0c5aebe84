/*
 * Stores the saved places as one JSON array in a private preferences file. Each change reads the
 * whole list, edits it, writes it back and then calls AppUtils.onAddressListChanged.
 */
package com.weather.radar.forecast.localdaily.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.models.Location.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preference {
    private static final String PREFS_NAME = "com.droidteam.weather.WEATHER_APP";
    private static final String WEATHER_LIST = "WEATHER_LIST";

    /**
     * Returns a new ArrayList copy, because Arrays.asList is fixed-size and the callers that add
     * and remove need to change it; an absent key gives an empty list.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(WEATHER_LIST)) {
            String json = prefs.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            List<Address> addressList = Arrays.asList(gson.fromJson(json, Address[].class));
            return (new ArrayList<>(addressList));
        } else {
            ArrayList<Address> addressList = new ArrayList<>();
            return addressList;
        }

    }

    /**
     * Removes only the first entry with that formatted address, and writes the list back even when
     * none matched.
     */
    public static void removeAddressInDB(Context c, String formatted_address) {
        List<Address> addressList = getAddressList(c);
        if (addressList != null) {
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getFormatted_address().equals(formatted_address)) {
                    addressList.remove(i);
                    break;
                }
            }
            saveDataBase(c, addressList);
        }
    }

    /**
     * Position indexes this stored list, which lacks the current-location entry that
     * ApplicationModules.getAddressList puts first, so the two indexes differ by one when that
     * entry is present. An out-of-range position throws.
     */
    public static void removeAddressAt(Context c, int position) {
        List<Address> addressList = getAddressList(c);
        if (addressList != null) {
            addressList.remove(position);
            saveDataBase(c, addressList);
        }
    }

    /**
     * Appends without checking for an existing entry with the same address.
     */
    public static void saveAddress(Context ctx, Address itemAddress) {
        List<Address> addressList = getAddressList(ctx);
        if (addressList == null) {
            addressList = new ArrayList<Address>();
        }
        addressList.add(itemAddress);
        saveDataBase(ctx, addressList);

    }

    private static void saveDataBase(Context ctx, List<Address> addressList) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(addressList);
        editor.putString(WEATHER_LIST, json);
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // new value before the listener call.
        editor.apply();
        AppUtils.onAddressListChanged(ctx);
    }

}
