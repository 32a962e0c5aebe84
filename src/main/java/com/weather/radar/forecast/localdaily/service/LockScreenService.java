/*
 * Shows a full-screen weather lock screen as window overlays from a started service. onCreate
 * checks the lock-screen setting and overlay permission, adds the overlay windows, then loads the
 * first saved address and its cached weather on an IO thread. If that weather is found it is
 * shown; otherwise a weather request or a location lookup is started, and the results come back
 * through onResponse, onError or onErrorResponse. The weatherEntity field is shared by all these
 * paths: while it is null nothing is on screen, so any failure stops the service. Swiping the
 * layout open, some buttons and an incoming call end the service, and onDestroy removes both
 * windows, releases audio focus and unregisters from EventBus.
 */
package com.weather.radar.forecast.localdaily.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.BaseApplication;
import com.weather.radar.forecast.localdaily.MainActivity;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.adapters.LockScreenPagerAdapter;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.event.UiEvent;
import com.weather.radar.forecast.localdaily.views.listeners.ActionHandler;
import com.weather.radar.forecast.localdaily.views.listeners.UnlockHandler;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.LocationNetwork;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.network.LocationDetector;
import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.network.WeatherRequester;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.NotificationPermissionChecker;
import com.weather.radar.forecast.localdaily.util.ShareUtils;
import com.weather.radar.forecast.localdaily.util.WeatherBackgroundResolver;
import com.weather.radar.forecast.localdaily.weather.indicator.CirclePageIndicatorLockScreen;
import com.flaviofaria.kenburnsview.KenBurnsView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the listener for its own network requests, pager actions, unlock and touch callbacks, so
 * the adapter and requesters are all given this instance.
 */
public class LockScreenService extends Service implements Response.ErrorListener, RequestCallback, ActionHandler,
        LockScreenPagerAdapter.LockListener, UnlockHandler {
    private WindowManager windowManager;
    /**
     * Set to the service itself at the start of onCreate, before any other field is used.
     */
    private Context context;
    /**
     * Zero-sized window added before mainView; it exists only as a separate overlay window and is
     * removed in onDestroy.
     */
    private View touchBlockerView;
    private View mainView;
    private ViewPager viewPager;
    private LockScreenPagerAdapter pagerAdapter;
    private CirclePageIndicatorLockScreen pageIndicator;
    private KenBurnsView backgroundImage;
    private LinearLayout preparingLayout;
    /**
     * Starts as an empty Address so reads made before the first load finishes do not hit null;
     * replaced by the first saved address, by event updates, or after an IP lookup.
     */
    private Address address = new Address();
    /**
     * Null until cached or fetched weather is shown; the error handlers and requestWeatherUpdate
     * use null here to decide that the service should stop.
     */
    private WeatherEntity weatherEntity;
    private SwipeRefreshLayout refreshLayout;
    private SwipeLayout swipeLayout;
    private NotificationPermissionChecker permissionChecker;
    private ImageView darkBackground;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;

    /**
     * Called on every page change: page 0 allows a left swipe and page 1 a right swipe, and any
     * other page keeps whichever mode was last set.
     */
    private void updateSwipeMode() {
        if (viewPager.getCurrentItem() == 0) {
            setLeftSwipeMode();
        } else if (viewPager.getCurrentItem() == 1) {
            setRightSwipeMode();
        }
    }

    /**
     * Must run after mainView is inflated and only after the overlay was added, because it looks
     * up every child view and registers this service with EventBus.
     */
    @SuppressLint({"ClickableViewAccessibility", "InlinedApi"})
    private void initViews() {
        // Pixels per dp; with a density of 2.0 the indicator radius below is 5 * 2.0 = 10 px.
        final float scale = getResources().getDisplayMetrics().density;
        swipeLayout = mainView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = mainView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = mainView.findViewById(R.id.viewpager_lock_screen);
        backgroundImage = mainView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = mainView.findViewById(R.id.indicator_lock);
        darkBackground = mainView.findViewById(R.id.iv_dark_background);
        preparingLayout = mainView.findViewById(R.id.ll_preparing_data);
        preparingLayout.setVisibility(View.VISIBLE);
        pageIndicator.setRadius(5 * scale);
        // The pull gesture is turned off, so the listener below only runs if something enables the
        // layout later; it then passes the current weather so a fresh entry skips the request.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(() -> requestWeatherUpdate(weatherEntity));
        // Returning true consumes every touch on the indicator, so its own touch handling never
        // runs.
        pageIndicator.setOnTouchListener((v, event) -> true);
        // Starts in left-swipe mode because the pager opens on page 0, matching what
        // updateSwipeMode would pick.
        setLeftSwipeMode();
        updateDarkBackground();
        /**
         * registering eventbus for getting event updates
         */
        EventBus.getDefault().register(this);
        // Immersive sticky mode keeps the navigation bar hidden; a swipe from the edge shows it
        // only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainView.setSystemUiVisibility(      //hiding navigation bar programmatically
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fades the pager as the layout is dragged: an offset of 150 px gives (300 - 150)
                // / 300 = 0.5 alpha, and 0 px gives full opacity.
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300f);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe is the unlock gesture and ends the service.
                finishService();
            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Restores full opacity when a partial drag snaps back closed.
                viewPager.setAlpha(1f);
            }
        });
    }

    private boolean wasOverlayPermissionRequested() {
        // True once the settings screen has been opened before, because the flag is set to 1 right
        // after that launch.
        return SharedPreference.getInt(context, "FLAG_GRANT_OVERLAY_PERMISSION", 0) >= 1;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the chosen locale to the base context before it is attached, so strings read
        // through this service use that locale.
        LocaleHelper.applyLocale(base);
        super.attachBaseContext(base);
    }

    /**
     * checking is overlay permission given or not
     *
     * @return true if given else false
     */
    public boolean checkPermissionsAndShow() {
        // Below Android M the overlay permission is granted at install, so the views are added
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                // Second attempt without permission: the lock screen setting is turned off, the
                // screen-state service is stopped and an unlock broadcast is sent, so the user is
                // not sent to settings again.
                if (wasOverlayPermissionRequested()) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if (AppUtils.isServiceRunning(context, CheckScreenStateService.class)) {
                        context.stopService(new Intent(context, CheckScreenStateService.class));
                    }
                    sendBroadcast(new Intent("com.weather.radar.forecast.localdaily.weather.unlock"));
                    return false;
                }
                // First attempt: opens the system overlay settings page for this package from the
                // service, which needs FLAG_ACTIVITY_NEW_TASK, then records that the request was
                // made.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                SharedPreference.setInt(context, "FLAG_GRANT_OVERLAY_PERMISSION", 1);
                return false;
            } else {
                // Returns true even if adding the windows throws, since addOverlayViews catches
                // and only logs the exception.
                addOverlayViews();
                return true;
            }
        } else {
            addOverlayViews();
            return true;
        }
    }

    /* set focus on audio stream */
    public void requestAudioFocus() {

        // Ducking is only logged; a transient loss is checked 100 ms later, and if the phone is
        // then ringing or in a call the service stops so the call is not covered by the overlay.
        // Other focus changes are ignored.
        focusChangeListener = focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                    executor.schedule(() -> {
                        DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
                        int mode = audioManager.getMode();
                        if (mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL) {
                            stopSelf();
                        }
                    }, 100, TimeUnit.MILLISECONDS);
                    // The scheduled check still runs; the thread ends after it.
                    executor.shutdown();
                    break;
            }
        };
        // Requests full focus on the voice-call stream so that a call taking focus triggers the
        // listener above.
        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void addOverlayViews() {
        // Checked again here because this method is public and can be called without
        // checkPermissionsAndShow.
        if (RuntimePermissions.checkOverlayPermission(this)) {
            DebugLog.loge("");
            try {
                int LAYOUT_FLAG;
                // Android O and later allow only TYPE_APPLICATION_OVERLAY for app overlays; older
                // versions use the system overlay types.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                }
                WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // The blocker window is 0 x 0, not focusable and not touch-modal, so touches
                // outside it pass through to the windows below.
                WindowManager.LayoutParams touchBlockerParams = new WindowManager.LayoutParams(0, 0,
                        LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                mWindowManager.addView(touchBlockerView, touchBlockerParams);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                // The main window fills the screen with no flags, so it is focusable and receives
                // all touches.
                WindowManager.LayoutParams mainViewParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        LAYOUT_FLAG, 0,
                        PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mainView, mainViewParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateDarkBackground() {
        // Reads the dark-background setting each call, so calling it again applies a changed
        // preference.
        if (!SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; returning null refuses binding.
        return null;
    }

    @SuppressLint({"InflateParams", "InlinedApi", "CheckResult"})
    @Override
    public void onCreate() {
        super.onCreate();
        // Applies the locale again so strings loaded in onCreate use it.
        LocaleHelper.applyLocale(this);
        context = this;
        // Stops before any view or window is created when the lock screen is turned off; onDestroy
        // then finds mainView and windowManager null and skips removing them.
        if (!PreferenceHelper.isLockScreenEnable(this)) {
            stopSelf();
            return;
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        permissionChecker = new NotificationPermissionChecker(context);
        touchBlockerView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(R.layout.view_lock_screen, null);
        // initViews and the audio request need the overlay in place; without permission the
        // service stops instead.
        if (checkPermissionsAndShow()) {
            initViews();
            requestAudioFocus();
            // Runs on an IO thread and emits true when cached weather for the first saved address
            // exists, false when it must be fetched or the location found first, and an error when
            // no usable address exists.
            Observable.create((ObservableOnSubscribe<Object>) e -> {
                try {
                    List<Address> list = ApplicationModules.getAddressList(context);
                    if (list != null && !list.isEmpty()) {
                        address = list.get(0);
                        if (address == null) {
                            e.onError(new NullPointerException(getString(R.string.lbl_location_not_found)));
                            return;
                        }
                        // A current-location address without coordinates cannot be used for a
                        // weather request, so the subscriber starts location detection instead.
                        if (address.isCurrentAddress && address.getGeometry() == null) {
                            e.onNext(false);
                            return;
                        }
                        // Cached weather is looked up by the id derived from the address; the
                        // formatted address is copied on so the pager can show it.
                        weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
                        if (weatherEntity == null) {
                            e.onNext(false);
                            return;
                        }
                        weatherEntity.setAddressFormatted(address.getFormatted_address());
                        e.onNext(true);
                        return;
                    } else {
                        e.onError(new NullPointerException(getString(R.string.lbl_location_not_found)));
                    }
                } catch (Exception exception) {
                    DebugLog.loge(exception);
                    e.onError(exception);
                } finally {
                    e.onComplete();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(r -> {
                        DebugLog.loge("");
                        // True means weatherEntity was filled by the background step and can be
                        // shown at once.
                        if ((boolean) r) {
                            showWeather(weatherEntity);
                        } else {
                            if (address.isCurrentAddress && address.getGeometry() == null) {
                                // Location detection is started with this service given to the
                                // detector; the CURRENT_LOCATION_IP branch of onResponse handles
                                // an IP-based result.
                                new LocationDetector(this).detectLocation(context);
                            } else {
                                // Passing null skips the freshness check in requestWeatherUpdate,
                                // so a request is always made when coordinates exist.
                                requestWeatherUpdate(null);
                            }
                        }
                    }, throwable -> {
                        // No address at all, or a failure while loading, ends the service.
                        DebugLog.loge(throwable.getMessage());
                        stopSelf();
                    });
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("LockScreenService destroy");
        // Matches the registration in initViews.
        EventBus.getDefault().unregister(this);
        try {
            // Each window is removed in its own try block, so a failure removing one still lets
            // the other be removed.
            if (mainView != null && windowManager != null) {
                windowManager.removeView(mainView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The zero-sized touch-blocker window is added with mainView and removed with it.
            if (touchBlockerView != null && windowManager != null) {
                windowManager.removeView(touchBlockerView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only set when requestAudioFocus ran, which happens only after the overlay was shown.
        if (focusChangeListener != null) {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
        if (pagerAdapter != null) {
            // The adapter owns a time receiver that has to be unregistered with the service.
            pagerAdapter.unregisterTimeReceiver();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UiEvent event) {
        // Only reacts when current-location mode is on; it replaces the address and the label
        // shown but does not request new weather.
        if (event == UiEvent.CURRENT_ADDRESS_CHANGED && AppUtils.isCurrentLocationEnabled(context)) {
            Address currentAddress = ApplicationModules.getCurrentAddress(context);
            if (currentAddress != null) {
                address = currentAddress;
                if (pagerAdapter != null) pagerAdapter.setAddress(address.getFormatted_address());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O a started service must show a foreground notification to keep running, so
        // one is posted on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its checks again.
        return Service.START_STICKY;
    }

    /**
     * getting foreground and showing with respect to android version
     */
    private void showForegroundNotification() {
        // A low-importance channel with sound, lights and vibration turned off keeps the ongoing
        // notification silent.
        String channelId = "weather_lock_screen_mute";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        mBuilder.setOngoing(true);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(getString(R.string.txt_lock_screen));
        mBuilder.setSmallIcon(R.drawable.ic_lock);
        mBuilder.setSound(null);
        mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "Weather Lock Screen Service", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setSound(null, null);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        ((NotificationManager) Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE))).createNotificationChannel(notificationChannel);
        startForeground(113, mBuilder.build());

    }

    /**
     * The first call creates the adapter, with or without weather; later calls reuse it and only
     * refresh its data.
     */
    private void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            preparingLayout.setVisibility(View.GONE);
            // The background image follows the icon of the current conditions.
            backgroundImage.setImageResource(WeatherBackgroundResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            String address = weatherEntity.getAddressFormatted();
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, weatherEntity, address, this, this, this, permissionChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, null, null, this, this, this, permissionChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        // Runs for both branches, so the adapter always receives the latest entity, including
        // null.
        pagerAdapter.refresh(weatherEntity);
        // Each page change resets the swipe direction for the page now showing.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeMode();
            }
        });
    }

    /**
     * On the first page the layout opens by dragging from the left edge; all other directions are
     * off.
     */
    private void setLeftSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of setLeftSwipeMode for the second page: only the right edge drags.
     */
    private void setRightSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    @Override
    public void finishService() {
        // stopSelf makes the system call onDestroy once; calling it here as well would run it twice.
        stopSelf();
    }

    /**
     * Either shows that current data is fresh enough or starts a network request whose result
     * arrives in onResponse or an error callback.
     */
    private void requestWeatherUpdate(WeatherEntity entity) {
        // Without coordinates no request is made; with no weather shown yet the service ends.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            if (weatherEntity == null) stopSelf();
            return;
        }

        // Coordinates come from the current address, not from the entity, so a changed address is
        // fetched for its new location.
        double lat = address.getGeometry().getLocation().getLat();
        double lon = address.getGeometry().getLocation().getLng();
        // 900000 ms is 15 minutes: an entity updated 10 minutes ago (600000 ms) only stops the
        // spinner, while one updated 20 minutes ago, or a null entity, leads to a request.
        if (entity != null && (System.currentTimeMillis() - entity.getUpdatedTime()) < 900000L) {
            refreshLayout.setRefreshing(false);
        } else {
            WeatherRequester weatherRequester = new WeatherRequester(RequestType.WEATHER_REQUEST, LockScreenService.this);
            // Locale is applied before the request so the weather text is fetched in the chosen
            // language.
            LocaleHelper.applyLocale(this);
            weatherRequester.fetchWeatherIfStale15Min(this, lat, lon, 0L);
        }
    }

    @Override
    public void onViewClick(View view, boolean state) {
        // Each case that leaves the lock screen calls stopSelf, which removes the overlay windows
        // in onDestroy.
        switch (view.getId()) {
            case R.id.tvDoneLock:
                // The done button unlocks only when the lock-screen setting is off, sending the
                // same unlock broadcast as checkPermissionsAndShow.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    sendBroadcast(new Intent("com.weather.radar.forecast.localdaily.weather.unlock"));
                }
                break;
            case R.id.iv_share_details_lock:
                // The overlay is stopped before sharing or rating so the opened screen is not
                // hidden under it.
                stopSelf();
                ShareUtils.shareApp(context);
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                ShareUtils.openRateApp(context);
                break;
            case R.id.iv_camera_lock:
                // If the app is not running it is launched through its launcher intent; if it runs
                // in the background its main activity is finished and restarted in a cleared task;
                // if it is already in the foreground nothing is launched.
                if (!AppUtils.isAppRunning(context, "com.weather.radar.forecast.localdaily")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.weather.radar.forecast.localdaily");
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else if (!BaseApplication.isAppInForeground()) {
                    if (MainActivity.getInstance() != null) MainActivity.getInstance().finish();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    this.startActivity(intent);
                }
                // The overlay ends in all three camera cases.
                stopSelf();
                break;
            case R.id.iv_unlock:
                stopSelf();
                break;
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onResponse(RequestType requestType, String response, String extraData) {
        DebugLog.loge(requestType);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            refreshLayout.setRefreshing(false);
            // Parsing and saving run on an IO thread; the result is shown on the main thread.
            Observable.create((ObservableOnSubscribe<Object>) e -> {
                try {
                    WeatherEntity currentWeatherForecast = AppUtils.parseWeatherData(response);
                    if (currentWeatherForecast != null) {
                        // The stamp is what the 15-minute check in requestWeatherUpdate compares
                        // against on the next refresh.
                        currentWeatherForecast.setUpdatedTime(System.currentTimeMillis());
                        if (address != null) {
                            currentWeatherForecast.setAddressFormatted(address.getFormatted_address());
                            // Saved under the same address id that onCreate reads, so the next
                            // lock screen can show it without a request.
                            ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), currentWeatherForecast);
                        }
                    }
                    e.onNext(currentWeatherForecast);
                } catch (Exception exception) {
                    DebugLog.loge(exception);
                    e.onError(exception);
                }
                e.onComplete();
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(v -> {
                        if (v != null) {
                            // Stored so later error paths know weather is on screen.
                            weatherEntity = (WeatherEntity) v;
                            showWeather(weatherEntity);
                        } else if (weatherEntity == null) {
                            stopSelf();
                        }
                    }, t -> {
                        // A failed parse keeps any weather already shown and stops the service
                        // only when nothing is on screen.
                        if (weatherEntity == null) {
                            stopSelf();
                        }
                        DebugLog.loge(t.getMessage());
                    });
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // The IP lookup gives the current address its coordinates; it is stored, then the
            // current address is reloaded. If it still lacks coordinates no request is made and,
            // with no weather shown, the service ends.
            try {
                LocationNetwork locationNetwork = new Gson().fromJson(response, LocationNetwork.class);
                Address current = ApplicationModules.getCurrentAddress(context);
                if (current == null) {
                    current = new Address();
                    current.isCurrentAddress = true;
                }
                current.setCountry_code(locationNetwork.country_code);
                // Only fills a missing label, as city and country joined by a comma, for example
                // "Paris,France".
                if (current.getFormatted_address() == null || current.getFormatted_address().isEmpty())
                    current.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                // Coordinates from the IP lookup always replace any earlier geometry of the
                // current address.
                current.setGeometry(new Geometry(new com.weather.radar.forecast.localdaily.models.Location.Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            address = ApplicationModules.getCurrentAddress(context);
            // Passes the current entity, so weather updated within the last 15 minutes is not
            // fetched again.
            requestWeatherUpdate(weatherEntity);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network failure keeps shown weather on screen and ends the service only when there is
        // none.
        refreshLayout.setRefreshing(false);
        if (weatherEntity == null) {
            stopSelf();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorBody) {
        DebugLog.loge(requestType);
        refreshLayout.setRefreshing(false);
        if (weatherEntity == null) {
            stopSelf();
        }
    }

    @Override
    public void disallowPagerTouchIntercept() {
        // Called by pager pages that handle their own horizontal gestures, so the pager does not
        // take those touches for page swipes.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }
}
