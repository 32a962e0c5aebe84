package com.weather.radar.forecast.localdaily.radar.base;

/**
 * Base view interface for the screens of the application.
 */
public interface BaseView extends MvpView {

}
