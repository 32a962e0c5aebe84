package com.weather.radar.forecast.localdaily.radar.base;

/**
 * View group counterpart of {@link BaseView}.
 */
public interface BaseViewGroup extends BaseView {

}
