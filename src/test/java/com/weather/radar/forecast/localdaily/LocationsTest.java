/*
 * Walks the saved-locations flow between MainActivity, MyLocationActivity and
 * SearchLocationActivity under Robolectric. An activity is opened by taking the intent the
 * previous one started for a result and building the new activity from it. A result is handed back
 * by hand with receiveResult, so each hop runs open, act, then giveBack, in that order. Saved
 * places are written straight to Preference before launch, and lists are read row by row from the
 * texts of their laid-out children. Searches are checked against the local list, the geocoder on
 * the test server, and a server address where requests fail.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.weather.radar.forecast.localdaily.activities.MyLocationActivity;
import com.weather.radar.forecast.localdaily.activities.SearchLocationActivity;
import com.weather.radar.forecast.localdaily.adapters.LocationPagerAdapter;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.Location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LocationsTest extends ServerTest {

    /**
     * Writes an address with coordinates straight to storage, so it must run before launchHome for
     * the pager to include it.
     */
    private void save(String name, double lat, double lng) {
        Address a = new Address(name, false);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.saveAddress(context, a);
    }

    /**
     * The looper runs first so the click's start-for-result is recorded; the test fails unless
     * that intent targets the given type, and the new activity is built from that same intent so
     * its extras match.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        idle();
        Intent asked = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), asked.getComponent().getClassName());
        return Robolectric.buildActivity(type, asked).setup().get();
    }

    private static void giveBack(Activity to, Activity done) {
        assertTrue(done.isFinishing());
        // Hands the finished activity's result code and intent to the activity that started it, as
        // the system would; done must have been built from the intent that its caller started.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    private static MyLocationActivity myLocations(MainActivity home) {
        home.findViewById(R.id.llTitleToolbar).performClick();
        return open(home, MyLocationActivity.class);
    }

    private static SearchLocationActivity add(MyLocationActivity list) {
        list.findViewById(R.id.ll_add_location).performClick();
        return open(list, SearchLocationActivity.class);
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static List<String> rows(ViewGroup list, int textId) {
        idle();
        List<String> r = new ArrayList<>();
        // Reads only the children that are laid out, in order, and each row must hold a TextView
        // with textId.
        for (int i = 0; i < list.getChildCount(); i++) r.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return r;
    }

    private static List<String> saved(Activity list) {
        return rows(list.findViewById(R.id.rv_my_location), R.id.tvInfoLocation);
    }

    private static List<String> results(Activity search) {
        return rows(search.findViewById(R.id.lv_search_location), R.id.tv_info_location_search);
    }

    private static View row(Activity a, int listId, int index) {
        // The index counts laid-out children in the same order that rows() reads them.
        return ((ViewGroup) a.findViewById(listId)).getChildAt(index);
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, without moving time forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(Activity search) {
        return search.findViewById(R.id.et_search_location);
    }

    private static void type(SearchLocationActivity search, String text, String expected) throws Exception {
        // Setting the text starts the search as the user types, and await waits until the expected
        // row appears.
        field(search).setText(text);
        await(() -> results(search).contains(expected));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int places(MainActivity home) {
        return ((LocationPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getAddressCount();
    }

    private static String title(MainActivity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static String text(MainActivity home, int page, int id) {
        // Same pager fragment tag as in the home tests, with the page position appended.
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void titleAndDrawerRowOpenTheSavedListWithTheCurrentLocationToggle() throws Exception {
        save("London, United Kingdom", 51.51, -0.13);
        save("Tokyo, Japan", 35.68, 139.65);
        server.setPosition("New York");
        MainActivity home = launchHome();

        // The drawer's location row opens the saved list, just as the toolbar title does.
        click(home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView().findViewById(R.id.llLocation));
        assertEquals(2, saved(open(home, MyLocationActivity.class)).size());

        MyLocationActivity list = myLocations(home);
        ToggleButton current = list.findViewById(R.id.tg_current_location);
        assertTrue(current.isChecked());
        assertEquals(List.of("London, United Kingdom", "Tokyo, Japan"), saved(list));
        // Turning the current-location toggle off is stored at once under KEY_CURRENT_LOCATION.
        current.performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
    }

    @Test
    public void tappingASavedPlaceScrollsHomeToItsPage() throws Exception {
        save("London, United Kingdom", 51.51, -0.13);
        save("Tokyo, Japan", 35.68, 139.65);
        server.setPosition("New York");
        MainActivity home = launchHome();

        MyLocationActivity list = myLocations(home);
        // Row 1 is Tokyo, the second saved place; home must then show pager item 3 with Tokyo as
        // the title.
        click(row(list, R.id.rv_my_location, 1));
        assertEquals("Tokyo, Japan", shadowOf(list).getResultIntent().getStringExtra("KEY_FORMATTED_ADDRESS"));
        giveBack(home, list);
        runFor(2000);
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Tokyo, Japan", title(home));
    }

    @Test
    public void typingFindsFamousAndLocalCitiesWithoutTheServer() throws Exception {
        server.setPosition("New York");
        MainActivity home = launchHome();
        // Location permission denied: the IP lookup finds the country, whose cities join the local search.
        server.setPosition("Paris");
        home.findViewById(R.id.ivLocation).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // Robolectric shows no permission dialog, so the result is delivered by hand with the same
        // request code.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        await(() -> title(home).startsWith("Paris"));

        SearchLocationActivity search = add(myLocations(home));
        type(search, "Marse", "Marseille, France");
        type(search, "lond", "London, United Kingdom");
        // Both matches came without waiting on a server query, so the progress bar stays hidden.
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void keyboardSearchAsksTheGeocoderAndATimeoutFallsBackToLocal() throws Exception {
        server.setPosition("New York");
        SearchLocationActivity search = add(myLocations(launchHome()));

        type(search, "Reykja", "Reykjavik, Capital Region, Iceland");

        // The search key asks the geocoder even when famous cities match; a timeout falls back to local.
        field(search).setText("Paris");
        field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> results(search).contains("Paris, Île-de-France, France"));
        // After the search key, the geocoder's longer Paris result and the local "Paris, France"
        // are both listed.
        assertTrue(results(search).contains("Paris, France"));

        // Points the app's server setting at an address where the request cannot succeed: the
        // spinner still shows after 3 s, and by about 11 s it is hidden with only the local "Rome,
        // Italy" listed.
        System.setProperty("weather.server", "http://127.0.0.1:1");
        try {
            field(search).setText("Rome");
            field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            runFor(3000);
            assertFalse(results(search).contains("Rome, Italy"));
            assertEquals(View.VISIBLE, search.findViewById(R.id.progressBar).getVisibility());
            runFor(8000);
            assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
            assertEquals(List.of("Rome, Italy"), results(search));
        } finally {
            // Restored so that later tests reach the test server.
            System.setProperty("weather.server", server.baseUrl());
        }
    }

    @Test
    public void choosingAResultAddsItsForecastPageAtHome() throws Exception {
        server.setPosition("New York");
        MainActivity home = launchHome();
        // Temperature and summary of the first page, kept to show that the new Paris page has
        // different weather.
        String here = text(home, 1, R.id.tvTemperature) + text(home, 1, R.id.tvSummary);
        assertEquals(2, places(home));

        MyLocationActivity list = myLocations(home);
        SearchLocationActivity search = add(list);
        type(search, "Pari", "Paris, France");
        // Clicks the row at Paris's index in the results, which must set RESULT_OK and finish the
        // search.
        click(row(search, R.id.lv_search_location, results(search).indexOf("Paris, France")));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        giveBack(list, search);
        assertEquals(List.of("Paris, France"), saved(list));

        back(list);
        giveBack(home, list);
        runFor(2000);
        assertEquals(3, places(home));
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        runFor(3000);
        assertEquals("Paris, France", title(home));
        // The temperature must be a whole number, optionally negative.
        assertTrue(text(home, 2, R.id.tvTemperature).matches("-?\\d+"));
        assertNotEquals(here, text(home, 2, R.id.tvTemperature) + text(home, 2, R.id.tvSummary));
    }

    @Test
    public void noMatchSaysSoAndAnEmptyQuerySearchesNothing() throws Exception {
        server.setPosition("New York");
        SearchLocationActivity search = add(myLocations(launchHome()));

        type(search, "Pari", "Paris, France");
        field(search).setText("");
        assertTrue(results(search).isEmpty());

        int toasts = ShadowToast.shownToastCount();
        // The search key on an empty field starts nothing: no spinner, still no results after 11
        // s, and no new toast.
        field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
        runFor(11000);
        assertTrue(results(search).isEmpty());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A query with no match shows the no-result toast and leaves the spinner hidden.
        field(search).setText("Qwxz");
        await(() -> context.getString(R.string.lbl_no_result_found).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results(search).isEmpty());
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void editModeDeletesTheSelectionAndARowIconDeletesOne() throws Exception {
        save("London, United Kingdom", 51.51, -0.13);
        save("Tokyo, Japan", 35.68, 139.65);
        save("Sydney, Australia", -33.87, 151.21);
        server.setPosition("New York");
        MainActivity home = launchHome();
        assertEquals(5, places(home));

        MyLocationActivity list = myLocations(home);
        // In edit mode, row taps select rows; rows 0 and 2 (London and Sydney) go after
        // confirming, which leaves Tokyo.
        list.findViewById(R.id.iv_edit_location).performClick();
        click(row(list, R.id.rv_my_location, 0));
        click(row(list, R.id.rv_my_location, 2));
        list.findViewById(R.id.iv_delete_location).performClick();
        confirm();
        assertEquals(List.of("Tokyo, Japan"), saved(list));

        // With nothing selected the delete button leaves edit mode; the row's own icon deletes it.
        click(list.findViewById(R.id.iv_delete_location));
        // The row's own delete icon also asks for confirmation before removing the place.
        row(list, R.id.rv_my_location, 0).findViewById(R.id.ivDelete).performClick();
        confirm();
        assertEquals(List.of(), saved(list));
        assertTrue(Preference.getAddressList(context).isEmpty());

        back(list);
        giveBack(home, list);
        runFor(2000);
        // With no saved places left, home has two places and its title is the current position
        // again.
        assertEquals(2, places(home));
        assertTrue(title(home), title(home).startsWith("New York"));
    }

    @Test
    public void backNeedsAPlaceAndTellsHomeToRebuild() throws Exception {
        save("London, United Kingdom", 51.51, -0.13);
        server.setPosition("New York");
        MainActivity home = launchHome();
        assertEquals(3, places(home));

        MyLocationActivity list = myLocations(home);
        ToggleButton current = list.findViewById(R.id.tg_current_location);
        // With current location off and the only saved place deleted, Back must stay on the list
        // and show the txt_detele_back toast.
        current.performClick();
        row(list, R.id.rv_my_location, 0).findViewById(R.id.ivDelete).performClick();
        confirm();
        back(list);
        assertFalse(list.isFinishing());
        assertEquals(context.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());

        // With current location on again, Back finishes and flags the list as changed, so home
        // rebuilds with two places.
        current.performClick();
        back(list);
        assertTrue(shadowOf(list).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        giveBack(home, list);
        runFor(2000);
        assertEquals(2, places(home));
        assertTrue(title(home), title(home).startsWith("New York"));
    }
}
