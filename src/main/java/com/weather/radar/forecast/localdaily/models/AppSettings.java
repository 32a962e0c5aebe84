/*
 * Plain holder of two unit settings as strings; the empty constructor keeps the defaults "C" and
 * "Kmh".
 */
package com.weather.radar.forecast.localdaily.models;

public class AppSettings {
  public String temperature = "C";
  public String windSpeed = WindSpeed.Kmh.toString();

  public AppSettings() {

  }

  public AppSettings(String temperature, String windSpeed) {
    this.temperature = temperature;
    this.windSpeed = windSpeed;
  }
}
