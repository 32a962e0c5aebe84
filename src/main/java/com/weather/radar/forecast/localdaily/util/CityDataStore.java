/*
 * Parses bundled city text into FamousCity and LocalCity rows for the ApplicationModules database,
 * and keeps reverse-geocoded places as one JSON map in shared preferences, keyed by rounded
 * coordinates. The inserts and the place save run inside RxJava Observables on background threads,
 * and their results are discarded, so failures only reach the log. getGeoPlace reads the same map
 * synchronously, using the same key builder as the save. cacheLocalCities imports local cities
 * only for listed countries and only while the local-city table is empty.
 */
package com.weather.radar.forecast.localdaily.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.models.FamousCity;
import com.weather.radar.forecast.localdaily.models.GeoPlace;
import com.weather.radar.forecast.localdaily.models.LocalCity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CityDataStore {

    // Builds the "lat,lon" key, always with a dot as decimal separator
    private static String formatCoordinateKey(double latitude, double longitude) {
        // "#.#####" keeps at most five fraction digits and drops trailing zeros, using
        // DecimalFormat's default half-even rounding: 21.028511 gives "21.02851" and 10.0 gives
        // "10". Saves and lookups both build keys here, so two points that are equal after
        // rounding share one entry.
        DecimalFormat df = new DecimalFormat("#.#####");
        // The default-locale format may use a comma as decimal separator, and replacing it keeps
        // the comma free to split latitude from longitude: "48,85661" becomes "48.85661".
        String lat = df.format(latitude).replaceAll(",", ".");
        String lon = df.format(longitude).replaceAll(",", ".");
        return lat + "," + lon;
    }

    public static void insertFamousCities(Context context, String famousCities) {
        // Wrapping the work in Observable.create moves parsing and the database insert onto an io
        // thread, so the caller returns at once.
        final Observable<Object> observable = Observable.create(emitter -> {
            try {
                DebugLog.logd("insertFamousCities: \n" + famousCities);
                if (context != null && famousCities != null && !famousCities.isEmpty()) {
                    // Records are split on the literal text "[dev]" and each record on ";". Field
                    // 0 is ignored, and fields 1 to 4 are country, city, latitude and longitude,
                    // with quotes stripped. For example, 7;"France";"Paris";"48.85";"2.35" gives
                    // the name "Paris, France".
                    String[] strings = famousCities.split("\\[dev\\]");
                    List<FamousCity> list = new ArrayList<FamousCity>();
                    for (int i = 0; i < strings.length; i++) {
                        try {
                            String[] s = strings[i].split("\\;");
                            String country = s[1].replaceAll("\"", "");
                            String city = s[2].replaceAll("\"", "");
                            String name = city + ", " + country;
                            double lat = Double.parseDouble(s[3].replaceAll("\"", ""));
                            double lng = Double.parseDouble(s[4].replaceAll("\"", ""));

                            // When city and country are equal, as with "Singapore" in both fields,
                            // the name is only the country, not "Singapore, Singapore".
                            if (city.equals(country)) {
                                name = country;
                            }
                            FamousCity famousCity = new FamousCity();
                            famousCity.address_name = name;
                            famousCity.search_name = AppUtils.toSearchName(name);
                            famousCity.city_name = city;
                            famousCity.country_name = country;
                            famousCity.latitude = lat;
                            famousCity.longitude = lng;

                            list.add(famousCity);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exp) {
                            // A record with fewer than five fields or a non-numeric coordinate is
                            // logged and skipped, so one bad record does not drop the rest.
                            DebugLog.loge(exp);
                        }
                    }
                    // All parsed cities go in one call, which still runs with an empty list when
                    // every record failed.
                    ApplicationModules.getInstants().insertFamousCity(context, list);
                }
                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        });
        Consumer<Object> consumer = o -> {
        };
        // Both the value and error handlers are empty, so the caller gets no result; failures show
        // only in the log written by the catch above.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, throwable -> {
        });
    }

    /**
     * Uses the same record format and skip rules as insertFamousCities, but a city equal to its
     * country still gets the "City, Country" name.
     */
    public static void insertLocalCities(Context context, String localCities) {
        final Observable<Object> observable = Observable.create(emitter -> {
            try {
                if (context != null && localCities != null && !localCities.isEmpty()) {
                    String[] strings = localCities.split("\\[dev\\]");
                    List<LocalCity> list = new ArrayList<LocalCity>();
                    for (int i = 0; i < strings.length; i++) {
                        try {
                            String[] s = strings[i].split("\\;");
                            String country = s[1].replaceAll("\"", "");
                            String city = s[2].replaceAll("\"", "");
                            String name = city + ", " + country;
                            double lat = Double.parseDouble(s[3].replaceAll("\"", ""));
                            double lng = Double.parseDouble(s[4].replaceAll("\"", ""));

                            LocalCity local = new LocalCity();
                            local.address_name = name;
                            local.search_name = AppUtils.toSearchName(name);
                            local.city_name = city;
                            local.country_name = country;
                            local.latitude = lat;
                            local.longitude = lng;

                            list.add(local);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exp) {
                            DebugLog.loge(exp);
                        }
                    }
                    ApplicationModules.getInstants().insertLocalCities(context, list);
                }
                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        });
        Consumer<Object> consumer = o -> {
        };
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, throwable -> {
        });
    }

    @SuppressLint("CheckResult")
    public static void saveGeoPlace(Context context, GeoPlace geoPlace) {
        final Observable<Object> observable = Observable.create(emitter -> {
            // GEO_PLACES holds one JSON object that maps coordinate keys to Gson-serialized
            // GeoPlace objects, and "{}" is the default when nothing is stored yet.
            String storedPlaces = SharedPreference.getString(context, "GEO_PLACES", "{}");
            try {
                // latitude and longitude are strings on GeoPlace, so a non-numeric one throws
                // NumberFormatException, which is caught below, and nothing is stored.
                String key = formatCoordinateKey(Double.parseDouble(geoPlace.latitude), Double.parseDouble(geoPlace.longitude));
                JSONObject jsonGeoPlaces = new JSONObject(storedPlaces);
                // The first place saved for a key wins; a later save with the same rounded
                // coordinates leaves the stored entry unchanged.
                if (!jsonGeoPlaces.has(key.trim())) {
                    JSONObject jsonGeoPlace = new JSONObject(new Gson().toJson(geoPlace));
                    DebugLog.loge("Save Place:\n" + jsonGeoPlace.toString());

                    jsonGeoPlaces.put(key.trim(), jsonGeoPlace);
                    SharedPreference.setString(context, "GEO_PLACES", jsonGeoPlaces.toString());
                }
                emitter.onNext(true);
            } catch (Exception | Error e) {
                // Errors as well as exceptions end here, are logged, and go to the empty error
                // handler.
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        });
        Consumer<Object> consumer = o -> {
        };
        // One thread for all saves, so two saves cannot read the same map and lose one place.
        observable.subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, throwable -> {
        });
    }

    /**
     * Reads on the caller's thread, while saveGeoPlace writes later on its own thread, so a lookup
     * right after a save may still return null. It also returns null when the key is absent or the
     * stored JSON cannot be parsed.
     */
    public static GeoPlace getGeoPlace(Context context, double latitude, double longitude) {
        String storedPlaces = SharedPreference.getString(context, "GEO_PLACES", "{}");
        // For example, (48.856614, 2.3522219) maps to the key "48.85661,2.35222", the same key
        // saveGeoPlace writes for those coordinates.
        String key = formatCoordinateKey(latitude, longitude);

        try {
            JSONObject jsonGeoPlaces = new JSONObject(storedPlaces);
            if (jsonGeoPlaces.has(key.trim())) {
                JSONObject jsonGeoPlace = jsonGeoPlaces.getJSONObject(key.trim());
                Type geoPlaceType = new TypeToken<GeoPlace>() {
                }.getType();
                GeoPlace geoPlace = new Gson().fromJson(String.valueOf(jsonGeoPlace), geoPlaceType);
                DebugLog.loge("Get Place:\n" + jsonGeoPlace);
                return geoPlace;
            }
        } catch (Exception exp) {
            DebugLog.loge(exp);
        }
        return null;
    }

    /**
     * Only forwards to cacheLocalCities.
     */
    public static void saveCountry(Context context, String country) {
        cacheLocalCities(context, country);
    }

    /**
     * country is compared to CountryLists.LOCAL_CITY_COUNTRIES ignoring case. For a listed
     * country, cities are inserted only while the stored list is null or empty.
     */
    public static void cacheLocalCities(Context context, String country) {
        try {
            if (context == null || country == null || country.isEmpty()) return;
            // The loop stops at the first case-insensitive match, and a country not in the list
            // inserts nothing.
            for (int i = 0; i < CountryLists.LOCAL_CITY_COUNTRIES.length; i++) {
                if (CountryLists.LOCAL_CITY_COUNTRIES[i].equalsIgnoreCase(country)) {
                    // The table check and getLocalCitiesData both run on the caller's thread; only
                    // the parsing and insert move to an io thread.
                    List<LocalCity> localCities = ApplicationModules.getInstants().getLocalCities(context);
                    if (localCities == null || localCities.isEmpty())
                        insertLocalCities(context, AppUtils.getLocalCitiesData(context, country));
                    break;
                }
            }
        } catch (Exception exp) {
            DebugLog.loge(exp);
        }
    }
}
