/*
 * Keeps the app's local data in shared preferences: the saved places, cached current and hourly
 * weather, city lists for offline search, and a record of earlier search results. Most values are
 * JSON text under fixed keys, so each read parses the whole text and each write reads it, changes
 * it and rewrites it. Weather caches are keyed by address name, and hourly ones by a time prefix
 * plus the name. They are also tied to the app language, so an entry in another language reads as
 * missing. Local search joins stored earlier searches, famous cities and local cities, using a
 * word-prefix match on normalized text, off the main thread.
 */
package com.weather.radar.forecast.localdaily.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.models.FamousCity;
import com.weather.radar.forecast.localdaily.models.LocalCity;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.Location.Location;
import com.weather.radar.forecast.localdaily.models.search.SearchAddress;
import com.weather.radar.forecast.localdaily.models.search.SearchAddressEntity;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.service.OngoingNotificationService;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModules {

    /**
     * The three search keys work as one index: ADDRESS_SEARCHED maps a coordinate key to a stored
     * result, while ADDRESS_NAME_SEARCH and ADDRESS_KEY_SEARCH map normalized place names and
     * normalized queries to that coordinate key.
     */
    private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
    private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
    private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";
    /**
     * Each weather key holds one JSON object for all places; its keys are the address name, or for
     * hourly data the time and the name joined by "_".
     */
    private static final String WEATHER_DATA = "com.weather.radar.forecast.localdailyWEATHER_DATA";
    private static final String HOURLY_WEATHER_DATA_BY_TIME = "com.weather.radar.forecast.localdailyHOURLY_WEATHER_DATA_BY_TIME";

    private static ApplicationModules applicationModules;

    public ApplicationModules() {

    }

    /**
     * Scans getAddressList in order and returns the first entry whose formatted address equals the
     * name; the name "CURRENT_ADDRESS" instead picks the entry flagged as current, matching the
     * ids made by getAddressId. Returns null when nothing matches or either argument is null.
     */
    public static Address getAddressByName(Context context, String address_name) {
        if (context != null && address_name != null) {
            List<Address> addressList = getAddressList(context);
            if (addressList != null && !addressList.isEmpty()) {
                for (Address address : addressList) {
                    try {
                        if (address != null && address.getFormatted_address().equals(address_name)) {
                            return address;
                        } else {
                            if (address.isCurrentAddress && address_name.equals("CURRENT_ADDRESS")) {
                                return address;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the id that other methods use as a cache and selection key: "CURRENT_ADDRESS" for the
     * current location whatever its label, otherwise the trimmed formatted address. Any exception
     * yields an empty string.
     */
    public static String getAddressId(Address address) {
        try {
            StringBuilder sb = new StringBuilder();
            if (address.isCurrentAddress) {
                sb.append("CURRENT_ADDRESS");
            } else {
                sb.append(address.getFormatted_address());
            }
            return sb.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * Puts the current location first when the KEY_CURRENT_LOCATION flag is set, then the
     * addresses saved by Preference in stored order; index 0 of this list is what isFirstAddress
     * checks. Any failure gives an empty list rather than null.
     */
    public static List<Address> getAddressList(Context context) {
        try {
            List<Address> addressList = new ArrayList<>();
            boolean hasCurrent = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
            if (hasCurrent) {
                Address currentAddress = ApplicationModules.getCurrentAddress(context);
                // With no stored fix, or one lacking geometry, a placeholder labelled with the
                // localized current-location text still keeps the slot at the head of the list.
                if (currentAddress == null || currentAddress.getGeometry() == null) {
                    currentAddress = new Address();
                    currentAddress.setFormatted_address(context.getString(R.string.txt_current_location));
                    currentAddress.isCurrentAddress = true;
                }
                addressList.add(currentAddress);
            }
            addressList.addAll(Preference.getAddressList(context));
            DebugLog.logd("mListAddress: " + addressList.size());
            return addressList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Reads the stored current address and sets isCurrentAddress, so getAddressId and
     * getAddressByName treat it as the current location; null when none is stored or it can't be
     * read.
     */
    public static Address getCurrentAddress(Context context) {
        try {
            Type type = new TypeToken<Address>() {
            }.getType();
            Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, context);
            if (address != null) {
                address.isCurrentAddress = true;
            }
            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lazily creates one shared instance on the first call and returns that instance after that.
     */
    public static ApplicationModules getInstants() {
        if (applicationModules == null) {
            applicationModules = new ApplicationModules();
        }
        return applicationModules;
    }

    /**
     * True only when the key equals the id of the first entry of getAddressList. With the
     * current-location flag set, that entry is the current location, so only "CURRENT_ADDRESS"
     * matches. An empty list gives false.
     */
    public static boolean isFirstAddress(Context context, String selectAddressKey) {
        List<Address> listAddress = getAddressList(context);
        if (!UtilsLib.isEmptyList(listAddress)) {
            String selectCurrentKey = getAddressId(listAddress.get(0));
            return TextUtils.equals(selectCurrentKey, selectAddressKey);
        }
        return false;
    }

    /**
     * Word-prefix test: a space is put before the lower-cased source, so the query must start at
     * the beginning of a space-separated word. For example, src "new york" with find "york" gives
     * " new york" containing " york", which is true, while "ork" gives false. A query that is
     * blank after trimming never matches.
     */
    private boolean isMatch(String src, String find) {
        String query = find.toLowerCase().trim();
        if (TextUtils.isEmpty(query)) {
            return false;
        }
        return (" " + src.toLowerCase()).contains(" " + query);
    }

    /**
     * Drops hourly entries whose time prefix is in the past and rewrites the store with the rest,
     * on an io thread; the outcome is only logged.
     */
    @SuppressLint("CheckResult")
    public void clearOldDataOfHourlyWeather(final Context context) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                String oldHourlyWeatherData = SharedPreference.getString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject oldHourlyWeatherDataList = new JSONObject(oldHourlyWeatherData);
                JSONObject newHourlyWeatherDataList = new JSONObject();
                Iterator<String> keys = oldHourlyWeatherDataList.keys();
                long currentTime = AppUtils.getCurrentTime();
                while (keys.hasNext()) {
                    try {
                        // Keys start with a time in seconds followed by "_"
                        String key = keys.next();
                        // Example: key "3600_Paris" gives 3600 * 1000 = 3600000, which is kept
                        // only if it is not below AppUtils.getCurrentTime(). A key whose prefix is
                        // not a number throws here, and the per-key catch skips it, so it is left
                        // out of the rewritten store.
                        long addressAndTime = Long.parseLong(key.split("\\_")[0]) * 1000;
                        if (addressAndTime >= currentTime) {
                            newHourlyWeatherDataList.put(key, oldHourlyWeatherDataList.getJSONObject(key));
                        } else {
                            DebugLog.loge("Remove old data: " + key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SharedPreference.setString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, newHourlyWeatherDataList.toString());
                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(success -> DebugLog.loge("success: " + success), onError -> DebugLog.loge(onError.getMessage()));
    }

    /**
     * Returns the stored map from coordinate key to search result, or an empty object when context
     * is null or the text can't be parsed.
     */
    public JSONObject getAddressSearched(Context context) {
        try {
            if (context != null) {
                String data = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                return new JSONObject(data);
            }
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    /**
     * Parses the JSON list written by insertFamousCity; an absent value, a null context or a parse
     * error gives an empty list.
     */
    public List<FamousCity> getFamousCities(Context context) {
        try {
            if (context != null) {
                String data = SharedPreference.getString(context, FAMOUS_CITIES, "");
                if (!data.isEmpty()) {
                    List<FamousCity> famousCities = new ArrayList<>();
                    if (!data.isEmpty()) {
                        Type type = new TypeToken<List<FamousCity>>() {
                        }.getType();
                        famousCities = new Gson().fromJson(data, type);
                    }
                    return famousCities;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return new ArrayList<>();
    }

    /**
     * Looks up the entry under time + "_" + addressName, the same key saveHourlyWeatherData
     * writes, so time must be given in the same form in both calls. Any parse error gives null.
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object time, String addressName) {
        try {
            if (context != null) {
                String hourlyWeatherData = SharedPreference.getString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, "{}");
                String key = time + "_" + addressName;
                JSONObject weatherDataList = new JSONObject(hourlyWeatherData);
                if (weatherDataList.has(key)) {
                    Type type = new TypeToken<WeatherEntity>() {
                    }.getType();
                    WeatherEntity weatherEntity = new Gson().fromJson(String.valueOf(weatherDataList.get(key)), type);
                    // An entry is returned only if its language equals the app language; an entry
                    // with no language counts as different, so it reads as a miss, the same as no
                    // entry.
                    if (weatherEntity != null && !TextUtils.equals(weatherEntity.getLanguage(), LocaleHelper.getLanguage(context))) {
                        DebugLog.logd("Language is different:" +
                                "\nweatherEntity.getLanguage(): " + weatherEntity.getLanguage() +
                                " - app language: " + LocaleHelper.getLanguage(context));
                        return null;
                    }
                    DebugLog.logd("Exist data for: " + key);
                    return weatherEntity;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same as getFamousCities for the list written by insertLocalCities, but only a JSON syntax
     * error is caught here.
     */
    public List<LocalCity> getLocalCities(Context context) {
        try {
            if (context != null) {
                String data = SharedPreference.getString(context, LOCAL_CITIES, "");
                if (!data.isEmpty()) {
                    List<LocalCity> localCities = new ArrayList<>();
                    if (!data.isEmpty()) {
                        Type type = new TypeToken<List<LocalCity>>() {
                        }.getType();
                        localCities = new Gson().fromJson(data, type);
                    }
                    return localCities;
                }
            }
        } catch (JsonSyntaxException e) {
        }
        return new ArrayList<>();
    }

    /**
     * Reads the entry stored under addressName by saveWeatherData; the value there is JSON text,
     * which String.valueOf passes through before DataUtils parses it.
     */
    public WeatherEntity getWeatherData(Context context, String addressName) {
        try {
            if (context != null) {
                String weatherData = SharedPreference.getString(context, ApplicationModules.WEATHER_DATA, "{}");
                JSONObject weatherDataList = new JSONObject(weatherData);
                if (weatherDataList.has(addressName)) {
                    WeatherEntity weatherEntity = DataUtils.parserObject(String.valueOf(weatherDataList.get(addressName)), WeatherEntity.class);
                    // Unlike the hourly cache, an entry with an empty language is accepted; only a
                    // set language that differs from the app language makes this a miss.
                    if (weatherEntity != null && !TextUtils.isEmpty(weatherEntity.getLanguage()) && !TextUtils.equals(weatherEntity.getLanguage(), LocaleHelper.getLanguage(context))) {
                        DebugLog.logd("Language is different:" +
                                "\nweatherEntity.getLanguage(): " + weatherEntity.getLanguage() +
                                " - app language: " + LocaleHelper.getLanguage(context));
                        return null;
                    }
                    DebugLog.logd("Exist data for: " + addressName);
                    return weatherEntity;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        } catch (OutOfMemoryError memoryError) {
            DebugLog.loge(memoryError);
        }
        return null;
    }

    /**
     * Replaces the whole famous-city list with the given one as JSON; a null list or context
     * writes nothing.
     */
    public void insertFamousCity(Context context, List<FamousCity> famousCities) {
        if (context != null && famousCities != null) {
            String data = new Gson().toJson(famousCities);
            DebugLog.logd("cities: " + famousCities.size());
            SharedPreference.setString(context, FAMOUS_CITIES, data);
        }
    }

    /**
     * Replaces the stored local-city list in the same way.
     */
    public void insertLocalCities(Context context, List<LocalCity> localCities) {
        if (context != null && localCities != null) {
            String data = new Gson().toJson(localCities);
            SharedPreference.setString(context, LOCAL_CITIES, data);
        }
    }

    /**
     * Returns a cold Observable: nothing is stored until it is subscribed, and a null context or
     * result gives null instead of an Observable. Each result is stored under a coordinate key and
     * indexed by its normalized name and by the normalized search text.
     */
    public Observable saveAddressSearched(Context context, SearchAddress searchAddress) {
        if (context != null && searchAddress != null) {
            return Observable.create((ObservableOnSubscribe<Object>) emitter -> {
                try {
                    // With results null, nothing is written but the Observable still emits true.
                    if (searchAddress.results != null) {
                        String data = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                        String mapAddress = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
                        String mapKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
                        JSONObject rootData = new JSONObject(data);
                        JSONObject mapAddressName = new JSONObject(mapAddress);
                        JSONObject mapSearchQuery = new JSONObject(mapKeySearch);
                        for (int i = 0; i < searchAddress.results.size(); i++) {
                            String addressStr = new Gson().toJson(searchAddress.results.get(i));
                            // Coordinate key: latitude, "ll", longitude, so 21.0 and 105.8 give
                            // "21.0ll105.8"; a later result with the same coordinates replaces the
                            // earlier one.
                            StringBuilder sb = new StringBuilder();
                            sb.append(searchAddress.results.get(i).latitude);
                            sb.append("ll");
                            sb.append(searchAddress.results.get(i).longitude);
                            rootData.put(sb.toString().trim(), new JSONObject(addressStr));
                            mapAddressName.put(AppUtils.normalizeSearchText(searchAddress.results.get(i).address_name), sb.toString().trim());
                            // All results of one search share the same normalized query key, so
                            // after the loop it points only at the last result's coordinate key.
                            mapSearchQuery.put(AppUtils.normalizeSearchText(searchAddress.key), sb.toString().trim());
                        }
                        DebugLog.logd("rootData: " + rootData);
                        DebugLog.logd("mapAddressName: " + mapAddressName);
                        DebugLog.logd("mapKeySearch: " + mapSearchQuery);
                        SharedPreference.setString(context, ADDRESS_SEARCHED, rootData.toString());
                        SharedPreference.setString(context, ADDRESS_NAME_SEARCH, mapAddressName.toString());
                        SharedPreference.setString(context, ADDRESS_KEY_SEARCH, mapSearchQuery.toString());
                    }
                    emitter.onNext(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
                emitter.onComplete();
            });
        }
        return null;
    }

    /**
     * Stamps the entity with the current time and, when the remote setting asks for it, the app
     * language, then stores it under time + "_" + addressName. getHourlyWeatherData later compares
     * that language stamp, and clearOldDataOfHourlyWeather parses the time prefix.
     */
    public void saveHourlyWeatherData(Context context, Object time, String addressName, WeatherEntity weatherEntity) {
        try {
            if (context != null && weatherEntity != null) {
                String hourlyWeatherData = SharedPreference.getString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, "{}");
                String key = time + "_" + addressName;
                JSONObject weatherDataList = new JSONObject(hourlyWeatherData);
                if (RemoteConfigManager.getInstance().isLangInRequestEnabled()) {
                    weatherEntity.setLanguage(LocaleHelper.getLanguage(context));
                }
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                DebugLog.logd("saveWeatherData: " + key);
                String weatherEntityObject = new Gson().toJson(weatherEntity);
                weatherDataList.put(key, new JSONObject(weatherEntityObject));
                SharedPreference.setString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, weatherDataList.toString());
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void saveWeatherData(Context context, String addressName, WeatherEntity weatherEntity) {
        try {
            if (context != null && weatherEntity != null) {
                String weatherData = SharedPreference.getString(context, ApplicationModules.WEATHER_DATA, "{}");
                JSONObject weatherDataList = new JSONObject(weatherData);
                DebugLog.loge("saveWeatherData: " + addressName);
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (RemoteConfigManager.getInstance().isLangInRequestEnabled()) {
                    weatherEntity.setLanguage(LocaleHelper.getLanguage(context));
                }
                String weatherEntityObject = new Gson().toJson(weatherEntity);
                // The entity goes in as a JSON string value, not as a nested object as in the
                // hourly store; getWeatherData reads it back either way through String.valueOf.
                weatherDataList.put(addressName, weatherEntityObject);
                SharedPreference.setString(context, ApplicationModules.WEATHER_DATA, weatherDataList.toString());
                // The ongoing-notification service is started again only when called from that
                // service, with the notification enabled, and when the saved key is the first
                // place in the list.
                if (context instanceof OngoingNotificationService) {
                    if (AppUtils.isOngoingNotificationEnabled(context)) {
                        if (isFirstAddress(context, addressName)) {
                            OngoingNotificationService.start(context);
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        } catch (OutOfMemoryError memoryError) {
            DebugLog.loge(memoryError);
        }
    }

    /**
     * Appends to objectsMatchQuery the earlier search results whose stored name or stored search
     * text matches the query. Coordinate keys go into a set first, so a place found through both
     * its name and a query is added once; the order of additions follows the set, not the stored
     * order.
     */
    public void searchAddressHaveBeenSearchedInLocal(Context context, String query, List<Address> objectsMatchQuery) {
        try {
            JSONObject rootData = getAddressSearched(context);
            HashSet<String> hashSet = new HashSet<>();
            String mapAddress = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String mapKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
            JSONObject mapAddressName = new JSONObject(mapAddress);
            JSONObject mapSearchQuery = new JSONObject(mapKeySearch);
            Iterator<String> iterator = mapAddressName.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (isMatch(key, AppUtils.normalizeSearchText(query))) {
                    hashSet.add(mapAddressName.getString(key));
                }
            }
            iterator = mapSearchQuery.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (isMatch(key, AppUtils.normalizeSearchText(query))) {
                    hashSet.add(mapSearchQuery.getString(key));
                }
            }

            DebugLog.loge("hashSet: " + hashSet);
            for (String data : hashSet) {
                try {
                    Type type = new TypeToken<SearchAddressEntity>() {
                    }.getType();
                    // A key with no stored result throws JSONException, which skips just that
                    // entry.
                    SearchAddressEntity searchEntity = new Gson().fromJson(String.valueOf(rootData.getJSONObject(data)), type);
                    Address address = new Address();
                    Location location = new Location(searchEntity.latitude, searchEntity.longitude);
                    address.setFormatted_address(searchEntity.address_name);
                    address.setGeometry(new Geometry(location));
                    objectsMatchQuery.add(address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the search on an io thread and calls the listener on the main thread with earlier
     * search results first, then famous cities, then local cities; the same place from two sources
     * appears twice. On any error the listener still gets onSuccess, with an empty list.
     */
    @SuppressLint("CheckResult")
    public void searchLocal(Context context, String query, SearchLocalListener searchLocalListener) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            List<Address> objects = new ArrayList<>();
            try {
                searchAddressHaveBeenSearchedInLocal(context, query, objects);
                List<FamousCity> famousCities = getFamousCities(context);
                List<LocalCity> localCities = getLocalCities(context);
                for (int i = 0; i < famousCities.size(); i++) {
                    if (isMatch(famousCities.get(i).search_name, AppUtils.normalizeSearchText(query))) {
                        Address address = new Address();
                        Location location = new Location(famousCities.get(i).latitude, famousCities.get(i).longitude);
                        address.setFormatted_address(famousCities.get(i).address_name);
                        address.setGeometry(new Geometry(location));
                        objects.add(address);
                    }
                }
                for (int i = 0; i < localCities.size(); i++) {
                    if (isMatch(localCities.get(i).search_name, AppUtils.normalizeSearchText(query))) {
                        Address address = new Address();
                        Location location = new Location(localCities.get(i).latitude, localCities.get(i).longitude);
                        address.setFormatted_address(localCities.get(i).address_name);
                        address.setGeometry(new Geometry(location));
                        objects.add(address);
                    }
                }
                emitter.onNext(objects);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(success -> {
            if (searchLocalListener != null) {
                searchLocalListener.onSuccess(query, (List<Address>) success);
            }
        }, onError -> {
            if (searchLocalListener != null) {
                searchLocalListener.onSuccess(query, new ArrayList<>());
            }
        });
    }

    /**
     * Callback for searchLocal; the query is passed back with its results.
     */
    public interface SearchLocalListener {
        void onSuccess(String query, List<Address> addressList);
    }
}
