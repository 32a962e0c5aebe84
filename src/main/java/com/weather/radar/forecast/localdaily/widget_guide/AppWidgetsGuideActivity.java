/*
 * Shows a two-column grid of home-screen widget previews plus a guide on adding widgets. onCreate
 * binds views, fills the widgets list with sixteen GuideEntry items, gives that list to an
 * AppWidgetPreviewAdapter and applies the dark-background preference. A card tap, through
 * OnPreviewClickListener, or the guide menu item calls showGuideFragment. That clears the back
 * stack, adds AppWidgetsGuideFragment, retitles the bar and hides the guide item; onBackPressed
 * restores the title and item while entries remain. The settings item opens
 * AppWidgetSettingActivity, and a banner loads on each resume when ads are enabled.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.FeatureFlags;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.FragmentUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideActivity extends AppCompatActivity implements AppWidgetPreviewAdapter.OnPreviewClickListener {

    /**
     * onCreate sets this to the activity itself. Until then it is null, so the helpers that use it
     * must run only after that point.
     */
    private Context context;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rv_app_widgets)
    RecyclerView rvAppWidgets;
    /**
     * This same list object is handed to the adapter, so any change made here is what the adapter
     * reads.
     */
    private List<GuideEntry> widgets = new ArrayList<>();
    private AppWidgetPreviewAdapter adapter;
    @BindView(R.id.fr_ads_container)
    FrameLayout frAdsContainer;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    /**
     * This stays null until onCreateOptionsMenu runs, so both places that use it check for null
     * first.
     */
    private Menu optionsMenu;
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;

    /**
     * Clearing first means a repeat call replaces the entries instead of adding sixteen more.
     * Titles are the label plus the size, so if lbl_widget reads "Widget", the first title is
     * "Widget [4x1]". The order is 4xN standard, 5xN standard, then the same eight as transparent.
     */
    private void loadWidgets() {
        widgets.clear();

        String widgetLabel = getString(R.string.lbl_widget);
        String widgetLabelTransparent = getString(R.string.lbl_transparent_widget);

        widgets.add(new GuideEntry(R.drawable.widget_preview_4x1, widgetLabel + " [4x1]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.widget_preview_4x2, widgetLabel + " [4x2]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.widget_preview_4x3, widgetLabel + " [4x3]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.widget_preview_4x4, widgetLabel + " [4x4]", AppUtils.getPreviewBackground()));

        widgets.add(new GuideEntry(R.drawable.widget_preview_5x1, widgetLabel + " [5x1]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.widget_preview_5x2, widgetLabel + " [5x2]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.widget_preview_5x3, widgetLabel + " [5x3]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.widget_preview_5x4, widgetLabel + " [5x4]", AppUtils.getPreviewBackground()));

        widgets.add(new GuideEntry(R.drawable.preview_transparent_widget_4x1, widgetLabelTransparent + " [4x1]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.preview_transparent_widget_4x2, widgetLabelTransparent + " [4x2]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.preview_transparent_widget_4x3, widgetLabelTransparent + " [4x3]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.preview_transparent_widget_4x4, widgetLabelTransparent + " [4x4]", AppUtils.getPreviewBackground()));

        widgets.add(new GuideEntry(R.drawable.preview_transparent_widget_5x1, widgetLabelTransparent + " [5x1]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.preview_transparent_widget_5x2, widgetLabelTransparent + " [5x2]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.preview_transparent_widget_5x3, widgetLabelTransparent + " [5x3]", AppUtils.getPreviewBackground()));
        widgets.add(new GuideEntry(R.drawable.preview_transparent_widget_5x4, widgetLabelTransparent + " [5x4]", AppUtils.getPreviewBackground()));
    }

    private void loadAds() {

        if (FeatureFlags.adsEnabled) {
            AdLoader.loadBanner(frAdsContainer, AdConfig.widgetBannerId);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleHelper.applyLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_widget);
        // This must be set before setupRecyclerView and applyDarkBackground, which both pass
        // context on.
        context = this;

        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The list is filled before the adapter is attached, so the first layout already counts
        // all sixteen entries without any change notice.
        loadWidgets();
        setupRecyclerView();
        applyDarkBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAds();
    }

    public void setupRecyclerView() {
        adapter = new AppWidgetPreviewAdapter(context, widgets, this);
        // With two columns the entries fill left to right, so index 0 (4x1) and index 1 (4x2)
        // share the first row.
        rvAppWidgets.setLayoutManager(new GridLayoutManager(context, 2));
        rvAppWidgets.setAdapter(adapter);
    }

    @Override
    public void onPreviewClick() {
        showGuideFragment();
    }

    public void applyDarkBackground() {
        boolean isDarkBackground = SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false);

        if (!isDarkBackground) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_guide_menu, menu);
        // The menu is kept so showGuideFragment and onBackPressed can toggle the guide item later.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_widget_guide) {
            showGuideFragment();
            return true;
        } else if (id == R.id.action_widget_settings) {
            startActivity(new Intent(context, AppWidgetSettingActivity.class));
            return true;
        }
        // Items not handled above, such as the home/up button, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // The count is read before super pops the entry. A non-zero count means the guide fragment
        // is closing, so the list title and the guide item come back.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.action_widget_guide).setVisible(true);
            }

            getSupportActionBar().setTitle(R.string.lbl_app_widgets);
        }
        super.onBackPressed();
    }

    synchronized public void showGuideFragment() {
        // Any earlier entries are popped before the guide is added, and both card taps and the
        // menu item reach this method.
        FragmentUtils.popAllBackStack(getSupportFragmentManager());

        FragmentUtils.addFragment(AppWidgetsGuideFragment.newInstance(), true, "AppWidgetsGuideFragment",
                getSupportFragmentManager(), R.id.fragment_container);

        getSupportActionBar().setTitle(R.string.lbl_how_to_add_widget);

        // On a tap before the menu exists, hiding is skipped and the item keeps its default
        // visibility.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_widget_guide).setVisible(false);
        }
    }
}
