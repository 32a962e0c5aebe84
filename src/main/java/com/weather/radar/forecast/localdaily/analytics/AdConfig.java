package com.weather.radar.forecast.localdaily.analytics;

import android.view.View;

import com.google.android.gms.ads.AdView;
import com.weather.radar.forecast.localdaily.common.callbacks.FinishListener;
import com.weather.radar.forecast.localdaily.common.callbacks.LoadListener;
import com.weather.radar.forecast.localdaily.constants.Constants;
import com.weather.radar.forecast.localdaily.common.callbacks.LifecycleListener;
import com.weather.radar.forecast.localdaily.common.callbacks.ListenerRegistry;
import com.weather.radar.forecast.localdaily.common.callbacks.AnalyticsListener;
import com.weather.radar.forecast.localdaily.common.callbacks.LockEventListener;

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
    public static View interstitialView;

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
    public static final String bannerAdConfig = "placement_list";
    /** Widget guide and widget settings screens. */
    public static final String bannerAdUnit = "placement_widget";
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
     * Temperature unit changed: calls {@link AnalyticsListener#onLock()} on every registered
     * listener.
     */
    public static class EventBusHelper {
        private static final List<AnalyticsListener> listeners = new ArrayList<>();

        public static void init() {
            // The registry is created with the class; nothing else to prepare.
        }

        public static synchronized void register(Object listener) {
            if (listener instanceof AnalyticsListener && !listeners.contains(listener)) {
                listeners.add((AnalyticsListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            for (AnalyticsListener listener : snapshot()) {
                try {
                    listener.onLock();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public static void onTemperatureUnitChanged() {
            notifyChanged();
        }

        private static synchronized List<AnalyticsListener> snapshot() {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Wind-speed unit changed: calls {@link LockEventListener#onUpdate()} on every registered
     * listener.
     */
    public static class AdsHelper {
        private static final List<LockEventListener> listeners = new ArrayList<>();

        public static void init() {
        }

        public static void init(Object listener) {
            register(listener);
        }

        public static void release(Object listener) {
            unregister(listener);
        }

        public static synchronized void register(Object listener) {
            if (listener instanceof LockEventListener && !listeners.contains(listener)) {
                listeners.add((LockEventListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            List<LockEventListener> copy;
            synchronized (AdsHelper.class) {
                copy = new ArrayList<>(listeners);
            }
            for (LockEventListener listener : copy) {
                try {
                    listener.onUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clock listeners: time format changed, date format changed, minute tick.
     */
    public static class ClickTracker {
        private static ListenerRegistry registry = new ListenerRegistry();
        private static final List<Object> registered = new ArrayList<>();

        public static void init() {
        }

        public static synchronized void register(Object listener) {
            if (listener instanceof LifecycleListener && !registered.contains(listener)) {
                registered.add(listener);
                registry.addListener((LifecycleListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            if (registered.remove(listener)) {
                registry.removeListener((LifecycleListener) listener);
            }
        }

        /**
         * The 12/24-hour setting changed.
         */
        public static synchronized void notifyTimeFormatChanged() {
            registry.dispatchPause();
        }

        /**
         * The date format setting changed.
         */
        public static synchronized void notifyChanged() {
            registry.dispatchResume();
        }

        /**
         * Minute tick: clocks redraw.
         */
        public static synchronized void onTimeTick() {
            registry.dispatchDestroy();
        }
    }

    /**
     * Pressure unit changed: calls {@link FinishListener#onFinish()}.
     */
    public static class PressureUnitNotifier {
        private static final List<FinishListener> listeners = new ArrayList<>();

        public static synchronized void register(Object listener) {
            if (listener instanceof FinishListener && !listeners.contains(listener)) {
                listeners.add((FinishListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            List<FinishListener> copy;
            synchronized (PressureUnitNotifier.class) {
                copy = new ArrayList<>(listeners);
            }
            for (FinishListener listener : copy) {
                try {
                    listener.onFinish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Precipitation unit changed: calls {@link LoadListener#onLoad()}.
     */
    public static class PrecipitationUnitNotifier {
        private static final List<LoadListener> listeners = new ArrayList<>();

        public static synchronized void register(Object listener) {
            if (listener instanceof LoadListener && !listeners.contains(listener)) {
                listeners.add((LoadListener) listener);
            }
        }

        public static synchronized void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            List<LoadListener> copy;
            synchronized (PrecipitationUnitNotifier.class) {
                copy = new ArrayList<>(listeners);
            }
            for (LoadListener listener : copy) {
                try {
                    listener.onLoad();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
