package com.weather.radar.forecast.localdaily.analytics;

import android.view.View;

import com.google.android.gms.ads.AdView;
import com.weather.radar.forecast.localdaily.common.callbacks.PressureUnitListener;
import com.weather.radar.forecast.localdaily.common.callbacks.PrecipitationUnitListener;
import com.weather.radar.forecast.localdaily.constants.Constants;
import com.weather.radar.forecast.localdaily.common.callbacks.ClockListener;
import com.weather.radar.forecast.localdaily.common.callbacks.ListenerRegistry;
import com.weather.radar.forecast.localdaily.common.callbacks.TemperatureUnitListener;
import com.weather.radar.forecast.localdaily.common.callbacks.WindSpeedUnitListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Static holder of the ad views MainActivity preloads, the ad placements the other screens show
 * them in, and the notifiers that tell registered screens a unit or format setting changed.
 */
public class AdConfig {

    // Ad views loaded once by MainActivity and moved into the container of whichever screen
    // shows them (AdLoader.loadBanner / AdLoader.load).
    public static AdView bannerMainView;
    public static AdView bannerPageView;
    public static AdView bannerDialogView;
    public static View listAdView;

    /**
     * Set false when the user toggles the lock screen from the home screen.
     */
    public static boolean suppressLockAd = false;
    public static String exitAdId = "exit_ad";

    // Placements: AdLoader shows the matching preloaded view, or loads a new banner.
    /** Bottom banner of the home pages: the main banner. */
    public static final String bannerId = "placement_banner_main";
    /** Ad page of the home pager: the medium page banner. */
    public static final String homeNativeId = "placement_home_page";
    /** Hourly/daily lists: the medium list ad view. */
    public static final String listBannerId = "placement_list";
    /** Widget guide and widget settings screens. */
    public static final String widgetBannerId = "placement_widget";
    /** My locations screen. */
    public static final String myLocationBanner = "placement_my_location";
    /** Search screen. */
    public static final String searchBannerId = "placement_search";

    /**
     * Number of hourly/daily list screens created.
     */
    public static int creationCount = 0;
    public static final String dailyType = Constants.TYPE_DAILY;
    public static final String hourlyType = Constants.TYPE_HOURLY;

    /**
     * Temperature unit changed: calls {@link TemperatureUnitListener#onTemperatureUnitChanged()}
     * on every registered listener.
     */
    public static class TemperatureUnitNotifier {
        private static final List<TemperatureUnitListener> listeners = new ArrayList<>();

        public static void init() {
            // The registry is created with the class; nothing else to prepare.
        }

        public static synchronized void register(Object listener) {
            if (listener instanceof TemperatureUnitListener && !listeners.contains(listener)) {
                listeners.add((TemperatureUnitListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            for (TemperatureUnitListener listener : snapshot()) {
                try {
                    listener.onTemperatureUnitChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public static void onTemperatureUnitChanged() {
            notifyChanged();
        }

        private static synchronized List<TemperatureUnitListener> snapshot() {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Wind-speed unit changed: calls {@link WindSpeedUnitListener#onWindSpeedUnitChanged()}
     * on every registered listener.
     */
    public static class WindSpeedUnitNotifier {
        private static final List<WindSpeedUnitListener> listeners = new ArrayList<>();

        public static void init() {
        }

        public static void init(Object listener) {
            register(listener);
        }

        public static void release(Object listener) {
            unregister(listener);
        }

        public static synchronized void register(Object listener) {
            if (listener instanceof WindSpeedUnitListener && !listeners.contains(listener)) {
                listeners.add((WindSpeedUnitListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            List<WindSpeedUnitListener> copy;
            synchronized (WindSpeedUnitNotifier.class) {
                copy = new ArrayList<>(listeners);
            }
            for (WindSpeedUnitListener listener : copy) {
                try {
                    listener.onWindSpeedUnitChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clock listeners: time format changed, date format changed, minute tick.
     */
    public static class ClockNotifier {
        private static ListenerRegistry registry = new ListenerRegistry();
        private static final List<Object> registered = new ArrayList<>();

        public static void init() {
        }

        public static synchronized void register(Object listener) {
            if (listener instanceof ClockListener && !registered.contains(listener)) {
                registered.add(listener);
                registry.addListener((ClockListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            if (registered.remove(listener)) {
                registry.removeListener((ClockListener) listener);
            }
        }

        /**
         * The 12/24-hour setting changed.
         */
        public static synchronized void notifyTimeFormatChanged() {
            registry.dispatchTimeFormatChanged();
        }

        /**
         * The date format setting changed.
         */
        public static synchronized void notifyDateFormatChanged() {
            registry.dispatchDateChanged();
        }

        /**
         * Minute tick: clocks redraw.
         */
        public static synchronized void onTimeTick() {
            registry.dispatchClockUpdate();
        }
    }

    /**
     * Pressure unit changed: calls {@link PressureUnitListener#onPressureUnitChanged()}.
     */
    public static class PressureUnitNotifier {
        private static final List<PressureUnitListener> listeners = new ArrayList<>();

        public static synchronized void register(Object listener) {
            if (listener instanceof PressureUnitListener && !listeners.contains(listener)) {
                listeners.add((PressureUnitListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            List<PressureUnitListener> copy;
            synchronized (PressureUnitNotifier.class) {
                copy = new ArrayList<>(listeners);
            }
            for (PressureUnitListener listener : copy) {
                try {
                    listener.onPressureUnitChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Precipitation unit changed: calls {@link PrecipitationUnitListener#onPrecipitationUnitChanged()}.
     */
    public static class PrecipitationUnitNotifier {
        private static final List<PrecipitationUnitListener> listeners = new ArrayList<>();

        public static synchronized void register(Object listener) {
            if (listener instanceof PrecipitationUnitListener && !listeners.contains(listener)) {
                listeners.add((PrecipitationUnitListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            List<PrecipitationUnitListener> copy;
            synchronized (PrecipitationUnitNotifier.class) {
                copy = new ArrayList<>(listeners);
            }
            for (PrecipitationUnitListener listener : copy) {
                try {
                    listener.onPrecipitationUnitChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
