/*
 * Foreground service that shows a weather dialog for the first saved address. onCreate registers
 * with EventBus, posts a notification and reads cached weather on an io thread. The main thread
 * then shows the cache and, when the cache is missing or older than 15 minutes, requests fresh
 * data, which onResponse parses, saves and draws. A medium banner ad loads alongside, with up to
 * two retries on other ad ids. The weather, address, newsDialog and appContext fields are shared
 * by these callbacks, and the service stops itself when it has no data or overlay permission, or
 * when the dialog is dismissed.
 */
package com.weather.radar.forecast.localdaily.news;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdView;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.FeatureFlags;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.event.UiEventData;
import com.weather.radar.forecast.localdaily.event.UiEvent;
import com.weather.radar.forecast.localdaily.network.WeatherRequester;
import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GetDataNewsService extends Service implements RequestCallback, DialogInterface.OnDismissListener {

    /**
     * Set to this in onCreate and loadWeatherData and cleared in onDestroy and onDismiss;
     * showWeatherDialog and onResponse read null as a sign that the service is ending.
     */
    private Context appContext;
    /**
     * Collects the Rx subscriptions so onDestroy can cancel any cache read or parse still pending.
     */
    private CompositeDisposable disposables;
    /**
     * Services are created on the main thread, so this handler posts to the main looper.
     */
    private Handler handler = new Handler();
    /**
     * Latest weather, written on an io thread by the load and parse pipelines and read on the main
     * thread; several paths turn a null value here into dismissal.
     */
    private WeatherEntity weather;
    /**
     * Non-null while a dialog exists; showWeatherDialog creates it once and after that only
     * updates it.
     */
    private WeatherNewsDialog newsDialog;
    /**
     * First saved address, chosen in loadWeatherData; it supplies the request coordinates and the
     * save key.
     */
    private Address address;
    private AdView bannerAd;

    private WeatherRequester weatherRequest;

    /**
     * Counts banner retries: 1 and 2 select the two fallback ids, and the count resets to 0 on
     * success or after the third failure.
     */
    private int adRetryCount = 0;

    /**
     * Mirrors the last INTERSTITIAL_LOADING event; while true, showWeatherDialog returns without
     * showing anything.
     */
    private boolean interstitialShowing = false;

    /* Update language*/
    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleHelper.applyLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {

            // When the orientation changes, the old dialog is dropped and rebuilt for the new
            // layout; if appContext is already null the lookup throws and the catch only logs it.
            if (newConfig.orientation != appContext.getResources().getConfiguration().orientation) {
                if (newsDialog != null) {
                    newsDialog.hide();
                    // Clearing the field makes showWeatherDialog build a new dialog instead of
                    // calling updateUi on the hidden one.
                    newsDialog = null;
                    showWeatherDialog(weather);
                }
            }

            LocaleHelper.applyLocale(this);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleHelper.applyLocale(this);
        // appContext must be set before startForegroundNotification, which builds the notification
        // with it.
        this.appContext = this;

        this.disposables = new CompositeDisposable();
        // Pairs with unregister in onDestroy; since the subscription is sticky, the last
        // interstitial event is delivered at once on registration.
        EventBus.getDefault().register(this);

        // Put up before any data work so the service enters the foreground early.
        startForegroundNotification();

        loadWeatherData();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null appContext makes any late onResponse return at once.
        this.appContext = null;
        if (disposables != null) {
            disposables.dispose();
        }
        EventBus.getDefault().unregister(this);
        // hide and unbind both run here, whereas onDismiss only unbinds.
        if (newsDialog != null) {
            newsDialog.hide();
            newsDialog.unbind();
            newsDialog = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        DebugLog.loge("Destroy service weather news");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (newsDialog != null) {
            newsDialog.unbind();
            newsDialog = null;
        }
        // Clearing appContext and weather makes a pending onResponse return, and keeps a later
        // interstitial event from reopening the dialog.
        this.appContext = null;
        weather = null;
        DebugLog.loge("");
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UiEventData event) {
        // Only INTERSTITIAL_LOADING events are handled; their payload is cast to boolean and
        // stored in interstitialShowing.
        if (event.getType() == UiEvent.INTERSTITIAL_LOADING) {
            interstitialShowing = (boolean) event.getData();
            // Once the flag turns false, the dialog that showWeatherDialog held back is shown with
            // the weather already loaded, if there is any.
            if (!interstitialShowing) {
                if (weather != null) {
                    showWeatherDialog(weather);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, because onCreate runs only once for each service instance.
        startForegroundNotification();

        // If weather news is turned off, the service stops right after starting; the superclass
        // default is still returned.
        if (!WeatherNewsHelper.isWeatherNewsEnabled(this)) {
            stopForeground(true);
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void loadWeatherData() {
        // When the feature is disabled, nothing is loaded here; onStartCommand then stops the
        // service.
        if (!WeatherNewsHelper.isWeatherNewsEnabled(this)) return;
        LocaleHelper.applyLocale(this);
        this.appContext = this;
        List<Address> addressList = ApplicationModules.getAddressList(this);
        // No saved location means there is nothing to show, so the service ends without a dialog.
        if (addressList.isEmpty()) {
            stopSelf();
            return;
        }

        // The cache read runs on an io thread and its result is handled on the main thread; only
        // the first address in the list is used.
        Disposable disposable = Observable
                .create((ObservableOnSubscribe<Object>) emitter -> {
                    try {
                        // address and weather are fields written here off the main thread and read
                        // by the subscriber on the main thread after the emission.
                        address = addressList.get(0);
                        if (address != null) {
                            weather = ApplicationModules.getInstants().getWeatherData(appContext, ApplicationModules.getAddressId(address));
                        }
                        emitter.onNext(weather != null);
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // Cached data is shown first even if it is stale; a fresh response later
                    // refreshes it through updateUi.
                    if (weather != null) {
                        showWeatherDialog(weather);
                    }
                    if (address != null
                            && address.getGeometry() != null
                            && address.getGeometry().getLocation() != null) {
                        // Refetch when nothing is cached or the cache is older than 15 * 60 * 1000
                        // = 900000 ms; for example, updatedTime 0 gives an age equal to the whole
                        // clock value, so the data is fetched again.
                        if (weather == null
                                || (System.currentTimeMillis() - weather.getUpdatedTime() > 15 * 60 * 1000)) {

                            // The service passes itself here, and its RequestCallback methods
                            // onResponse and onError handle the outcome.
                            weatherRequest = new WeatherRequester(RequestType.WEATHER_REQUEST, this);
                            LocaleHelper.applyLocale(this);
                            weatherRequest.fetchWeatherIfStale15Min(this,
                                    address.getGeometry().getLocation().getLat(),
                                    address.getGeometry().getLocation().getLng(), 0);
                        }
                    } else if (weather == null) {
                        // Nothing cached and nothing to request: the service ends.
                        onDismiss(null);
                    }
                }, throwable -> {

                });
        disposables.add(disposable);

        // Posted to the main handler so the ad load starts after the current main-thread work,
        // independent of the cache read.
        handler.post(() -> {
            loadBannerAd(getString(R.string.banner_medium_ad_weather_news));
        });

    }

    /* Start foreground service*/
    private void startForegroundNotification() {
        // Below API 26, no notification is posted and no foreground start happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "Weather News Channel_ID");
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.lbl_daily_weather_news));
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_cloudy_min);

            createNotificationChannel(appContext, builder);

            // 89 is the notification id; calling again with the same id replaces the same
            // notification.
            startForeground(89, builder.build());
        }
    }

    /**
     * Creates a quiet channel with default importance and no sound, vibration, lights or badge,
     * and ties the builder to it; creating the same channel id again does not duplicate it.
     */
    public static void createNotificationChannel(Context context, NotificationCompat.Builder notificationBuilder) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("Weather News Channel_ID", "Weather News Channel_Name", importance);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            // Set on the builder even when the manager is null, so the notification still names
            // the channel.
            notificationBuilder.setChannelId("Weather News Channel_ID");
            // Register the channel with the system
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void showWeatherDialog(WeatherEntity data) {
        // A null appContext means the service was dismissed or destroyed, so it stops instead of
        // showing anything.
        if (appContext == null) {
            stopForeground(true);
            stopSelf();
            return;
        }

        // Without overlay permission, as reported by RuntimePermissions.checkOverlayPermission,
        // the service ends instead of showing the dialog.
        if (!RuntimePermissions.checkOverlayPermission(appContext)) {
            stopForeground(true);
            stopSelf();
            return;
        }

        // While an interstitial is up nothing is shown; onMessageEvent calls back here once the
        // flag turns false.
        if (this.interstitialShowing) {
            return;
        }

        // The first call creates and shows the dialog, passing this service as its
        // OnDismissListener; later calls only push new data through updateUi.
        if (newsDialog == null) {
            newsDialog = new WeatherNewsDialog();
            newsDialog.show(appContext, address, data, this);
        } else {
            newsDialog.updateUi(data);
        }
    }

    private void loadBannerAd(final String adId) {
        // Banner ads load only when FeatureFlags.adsEnabled is set.
        if (FeatureFlags.adsEnabled) {
            bannerAd = AdLoader.loadMediumBanner(this, adId, new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // The dialog adjusts its background height on every failure, before any retry.
                    if (newsDialog != null) {
                        newsDialog.adjustBackgroundHeight();
                    }
                    DebugLog.logd("\n---\n" +
                            "adsId: " + adId + "\n" +
                            "tryToReloadBannerAds: " + adRetryCount + "\n" +
                            "---");
                    // Retry chain: the first failure loads retry id 1 and the second loads retry
                    // id 2; the third resets the count to 0 and stops. Before each retry the old
                    // banner view is detached from its parent, and the new one replaces bannerAd.
                    if (adRetryCount < 2) {
                        if (bannerAd != null && bannerAd.getParent() != null) {
                            ((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
                        }
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadBannerAd(getString(R.string.banner_medium_ad_weather_news_retry_1));
                        } else if (adRetryCount == 2) {
                            loadBannerAd(getString(R.string.banner_medium_ad_weather_news_retry_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success resets the count so that a later failure starts the retry chain
                    // again.
                    adRetryCount = 0;
                    if (bannerAd != null) {
                        bannerAd.setVisibility(View.VISIBLE);
                        // The banner is handed over only if a dialog exists; otherwise it stays
                        // loaded but is not attached.
                        if (newsDialog != null) {
                            newsDialog.showAd(bannerAd);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResponse(RequestType type, String result, String tag) {
        // A response that arrives after dismissal or destroy is ignored.
        if (appContext == null) {
            return;
        }

        // Only a non-empty WEATHER_REQUEST result is parsed; any other result dismisses only when
        // no cached weather is on screen.
        if (type.equals(RequestType.WEATHER_REQUEST)
                && result != null
                && !result.isEmpty()) {

            // Parsing and saving run on an io thread; the Boolean emitted tells the main-thread
            // subscriber whether new data arrived.
            Disposable disposable = Observable
                    .create((ObservableOnSubscribe<Object>) emitter -> {
                        try {
                            WeatherEntity weatherRaw = DataUtils.parserObject(result, WeatherEntity.class);
                            if (weatherRaw != null) {
                                weather = weatherRaw;
                                weatherRaw.setAddressFormatted(address.getFormatted_address());// Update address formatted
                                // Stamping the current time makes the next 15-minute age check
                                // count from this save.
                                weatherRaw.setUpdatedTime(System.currentTimeMillis());
                                if (address != null) {
                                    // Saved under the same address id that loadWeatherData reads
                                    // with, so the next start can use it as its cache.
                                    ApplicationModules.getInstants().saveWeatherData(appContext, ApplicationModules.getAddressId(address), weatherRaw);
                                }
                                emitter.onNext(true);
                            } else {
                                emitter.onNext(false);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }
                        emitter.onComplete();
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> {
                                // true shows or updates the dialog; false means parsing gave
                                // nothing, and the service ends only if no earlier weather exists.
                                if ((boolean) o) {
                                    showWeatherDialog(weather);
                                } else {
                                    if (weather == null) {
                                        onDismiss(null);
                                    }
                                }
                            },
                            throwable -> {
                                DebugLog.loge(throwable.getMessage());
                                // On failure any weather already shown stays on screen, and the
                                // service ends only when there is none.
                                if (weather == null) {
                                    onDismiss(null);
                                }
                            });
            disposables.add(disposable);
        } else if (weather == null) {
            onDismiss(null);
        }
    }

    @Override
    public void onError(RequestType type, int code, String content) {
        // A failed request ends the service only when there is no cached weather; otherwise the
        // cached dialog stays up.
        if (weather == null) {
            onDismiss(null);
        }
    }
}
