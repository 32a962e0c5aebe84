/*
 * Exercises the data layer against the test server. Weather, time-machine, geocoding,
 * reverse-geocoding and IP-location requests report through a RequestCallback, which Recorder
 * captures. Each test waits on Recorder.done() or on a holder array before it asserts. Other tests
 * write to local storage and read it back: the cached forecast with its staleness check, saved
 * addresses, and city lists imported from text whose malformed records must not raise errors. The
 * last test sends requests to an error status and to an unreachable server and checks that no
 * response arrives.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.weather.radar.forecast.localdaily.consent.location.PlaceCallback;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.GeoPlace;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.ResultSearch;
import com.weather.radar.forecast.localdaily.models.LocationNetwork;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.network.AddressResolver;
import com.weather.radar.forecast.localdaily.network.LocationDetector;
import com.weather.radar.forecast.localdaily.network.NetworkRequest;
import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.network.UrlBuilder;
import com.weather.radar.forecast.localdaily.network.WeatherRequester;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.CityDataStore;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DataLayerTest extends ServerTest {

    /**
     * Keeps the last response and tag, or the error code, from one request. The fields are
     * volatile because the callback can run on another thread while the test polls done(). A
     * Recorder that is reused keeps its old values until the test clears them.
     */
    static class Recorder implements RequestCallback {
        volatile String response, tag;
        volatile Integer error;

        @Override
        public void onResponse(RequestType type, String response, String tag) {
            this.tag = tag;
            this.response = response;
        }

        @Override
        public void onError(RequestType type, int code, String body) {
            error = code;
        }

        /**
         * True once either callback has fired. A test must therefore null out an earlier error
         * before it waits on a second request.
         */
        boolean done() {
            return response != null || error != null;
        }
    }

    /**
     * Sends a current-weather request, with 0 as the last argument, and waits for the answer. It
     * fails the test on any error code before parsing, so callers always get a parsed entity or an
     * assertion failure.
     */
    private WeatherEntity forecast(double lat, double lng) throws Exception {
        Recorder r = new Recorder();
        new WeatherRequester(r).requestWeather(context, lat, lng, 0L);
        await(r::done);
        assertNull(r.error);
        return AppUtils.parseWeatherEntity(r.response);
    }

    @Test
    public void forecastsOfTwoPlacesAreParsedAndDiffer() throws Exception {
        WeatherEntity newYork = forecast(40.71, -74.0);
        WeatherEntity sydney = forecast(-33.87, 151.21);
        assertEquals("America/New_York", newYork.getTimezone());
        assertEquals("Australia/Sydney", sydney.getTimezone());
        assertFalse(newYork.getHourly().getData().isEmpty());
        assertFalse(newYork.getDaily().getData().isEmpty());
        // Two places far apart should never report the same current temperature within 0.01
        // degrees, or the same first-day sunrise. This shows each reply is built for its own
        // coordinates and not shared.
        assertNotEquals(newYork.getCurrently().getTemperature(), sydney.getCurrently().getTemperature(), 0.01);
        assertNotEquals(newYork.getDaily().getData().get(0).getSunriseTime(), sydney.getDaily().getData().get(0).getSunriseTime());
    }

    @Test
    public void timeMachineAnswersForTheAskedDay() throws Exception {
        // Unix seconds two days ahead, at 86400 seconds per day. For example, 1,700,000,000
        // becomes 1,700,172,800.
        long day = System.currentTimeMillis() / 1000 + 2 * 86400;
        Recorder r = new Recorder();
        new WeatherRequester(RequestType.WEATHER_REQUEST_HOURLY, r).requestWeatherHourly(context, 51.5, -0.12, day);
        await(r::done);
        // The hourly request echoes the requested day, as a decimal string, back as the callback
        // tag.
        assertEquals(String.valueOf(day), r.tag);
        WeatherEntity entity = AppUtils.parseWeatherEntity(r.response);
        assertEquals(day, entity.getCurrently().getTime());
        // A time-machine reply covers one day, so it holds exactly 24 hourly entries.
        assertEquals(24, entity.getHourly().getData().size());
    }

    @Test
    public void addressSearchByName() throws Exception {
        Recorder r = new Recorder();
        // The last argument, "Paris", is the tag handed back in onResponse, which the next
        // assertion checks.
        new NetworkRequest().sendRequestWithTag(UrlBuilder.getGeocodeAddressUrl(context, "Paris"), "SEARCH_ADDRESS", true, r, RequestType.LOCATION_REQUEST, "Paris");
        await(r::done);
        assertEquals("Paris", r.tag);
        Address first = new Gson().fromJson(r.response, ResultSearch.class).getResults().get(0);
        assertTrue(first.getFormatted_address().startsWith("Paris"));
        // The first result must lie within 0.1 degrees of latitude 48.85.
        assertEquals(48.85, first.getGeometry().getLocation().getLat(), 0.1);
    }

    @Test
    public void reverseGeocodeSavesTheCurrentAddress() throws Exception {
        // A one-element array gives the anonymous callback a slot it can write into. A local
        // variable would have to be effectively final.
        GeoPlace[] place = new GeoPlace[1];
        new AddressResolver(context, new PlaceCallback() {
            @Override
            public void onPlaceResolved(GeoPlace p) {
                place[0] = p;
            }

            @Override
            public void onPlaceError(String error) {
                // Throwing here fails the test at once instead of letting await run until it gives
                // up.
                throw new AssertionError("geocode failed: " + error);
            }
        }).requestAddress(context, 35.68, 139.69);
        await(() -> place[0] != null);
        // Resolving a place also stores it as the current address, so the test reads it back from
        // ApplicationModules instead of from the callback.
        Address current = ApplicationModules.getCurrentAddress(context);
        assertTrue(current.getFormatted_address(), current.getFormatted_address().contains("Japan"));
        assertEquals("JP", current.getCountry_code());
    }

    @Test
    public void ipLocationFetchesItsKeyFirst() throws Exception {
        // Sets which city the server reports for the IP lookup.
        server.setPosition("London");
        Recorder r = new Recorder();
        new LocationDetector(r).detectLocation(context);
        await(r::done);
        // The stored key must be one the server issued. This shows the detector obtained a key
        // before it asked for the location.
        assertTrue(server.isIssuedKey(PreferenceHelper.getApiKeyFindLocation(context)));
        LocationNetwork where = new Gson().fromJson(r.response, LocationNetwork.class);
        assertEquals("GB", where.country_code);
        assertEquals("London", where.getCity());
    }

    @Test
    public void cachedForecastIsReadBackAndKeepsRequestsAway() throws Exception {
        WeatherEntity entity = forecast(48.85, 2.35);
        ApplicationModules.getInstants().saveWeatherData(context, "Paris", entity);
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(context, "Paris");
        assertEquals(entity.getTimezone(), cached.getTimezone());
        assertTrue(cached.getUpdatedTime() > 0);

        Recorder r = new Recorder();
        // With the cached update time as the last fetch, the cache is fresh. The request reports
        // -101 straight away, as the immediate assertion without await shows.
        new WeatherRequester(r).fetchWeatherIfStale15Min(context, 48.85, 2.35, cached.getUpdatedTime());
        assertEquals(Integer.valueOf(-101), r.error);
        // Sixteen minutes earlier is past the 15-minute window, so this call goes to the network.
        new WeatherRequester(r).fetchWeatherIfStale15Min(context, 48.85, 2.35, cached.getUpdatedTime() - 16 * 60000);
        // Clears the -101 from the fresh-cache call so that done() waits for this request's own
        // answer.
        r.error = null;
        await(r::done);
        assertNotNull(r.response);
    }

    @Test
    public void savedAddressesAreAddedAndRemoved() {
        Address rome = new Address("Rome, Italy", false);
        Preference.saveAddress(context, rome);
        Preference.saveAddress(context, new Address("Oslo, Norway", false));
        // Two different formatted addresses give two entries.
        assertEquals(2, Preference.getAddressList(context).size());
        // Removal matches on the formatted address text.
        Preference.removeAddressInDB(context, "Rome, Italy");
        List<Address> left = Preference.getAddressList(context);
        assertEquals(1, left.size());
        assertEquals("Oslo, Norway", left.get(0).getFormatted_address());
    }

    @Test
    public void famousCitiesAreImportedAndSearchedLocally() throws Exception {
        CityDataStore.insertFamousCities(context, AppUtils.readAssetFile(context, "Famous_Cities"));
        // The import runs in the background, so the test waits until the famous-city table is
        // readable.
        await(() -> !ApplicationModules.getInstants().getFamousCities(context).isEmpty());
        List<Address> found = new ArrayList<>();
        boolean[] done = {false};
        // The partial name "madr" must match exactly one imported city, Madrid.
        ApplicationModules.getInstants().searchLocal(context, "madr", (query, list) -> {
            found.addAll(list);
            done[0] = true;
        });
        await(() -> done[0]);
        assertEquals(1, found.size());
        assertTrue(found.get(0).getFormatted_address().startsWith("Madrid"));
    }

    @Test
    public void shortCityRecordsAndNonNumericPlacesAreSkippedWithoutCrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Collects errors that RxJava would otherwise send to its global handler. reset() in
        // finally restores the default handler for later tests.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            // One five-field record followed by a two-field one. The short record must be skipped
            // and must not fail the whole import.
            String cities = "0;\"France\";\"Paris\";\"48.85\";\"2.35\"[dev]1;\"Peru\"";
            CityDataStore.insertFamousCities(context, cities);
            CityDataStore.insertLocalCities(context, cities);
            GeoPlace place = new GeoPlace();
            // A latitude that cannot be parsed as a number must be skipped, not thrown.
            place.latitude = "n/a";
            CityDataStore.saveGeoPlace(context, place);
            await(() -> !ApplicationModules.getInstants().getFamousCities(context).isEmpty()
                    && !ApplicationModules.getInstants().getLocalCities(context).isEmpty());
            // Gives background work that ends late time to report any error before the list is
            // checked.
            runFor(500);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void errorStatusAndServerDownReachOnError() throws Exception {
        Recorder bad = new Recorder();
        // param=bad makes the server answer with an error status, so only onError fires and the
        // response stays null.
        new NetworkRequest().sendRequestWithTag(server.baseUrl() + "/api.php?param=bad", "SEARCH_ADDRESS", true, bad, RequestType.LOCATION_REQUEST, "x");
        await(bad::done);
        assertNull(bad.response);
        Boolean[] ok = {null};
        // sendRequest reports through a success flag. null means the request has not finished yet.
        new NetworkRequest().sendRequest(server.baseUrl() + "/api.php?param=bad", "KEY", true, (success, response) -> ok[0] = success);
        await(() -> ok[0] != null);
        assertFalse(ok[0]);

        // Nothing listens on port 1 of the loopback address, so the weather request fails to
        // connect. finally puts the test server back for later tests.
        System.setProperty("weather.server", "http://127.0.0.1:1");
        try {
            Recorder down = new Recorder();
            new WeatherRequester(down).requestWeather(context, 40.71, -74.0, 0L);
            await(down::done);
            assertNull(down.response);
        } finally {
            System.setProperty("weather.server", server.baseUrl());
        }
    }
}
