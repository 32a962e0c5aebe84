/*
 * Lists the UI notification kinds that UiEventData tags its payloads with.
 */
package com.weather.radar.forecast.localdaily.event;

public enum UiEvent {
    WEATHER_NEWS_STATUS_CHANGED,
    DARK_BACKGROUND_ENABLE,
    OPEN_NAV_MENU,
    CURRENT_ADDRESS_CHANGED,
    CHECK_AUTO_START_MANAGER,
    INTERSTITIAL_LOADING, SHARE_LOCATION_DATA_STATE_CHANGED
}
