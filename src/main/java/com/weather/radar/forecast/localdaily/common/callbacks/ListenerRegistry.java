package com.weather.radar.forecast.localdaily.common.callbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are kept in insertion order and duplicates are allowed, so a listener added twice is
 * called twice per dispatch.
 */
public class ListenerRegistry {

  private List<ClockListener> listeners =
          new ArrayList<>();

  public void addListener(ClockListener
                                  listener) {
    listeners.add(listener);}

  public void removeListener(ClockListener listener){
    // Removes only the first matching registration, so a listener added twice stays registered
    // once.
    listeners.remove(listener);
  }

  public void dispatchClockUpdate() {
    // The loop runs over a copy, so a listener may add or remove listeners from inside its
    // callback. Each call has its own try: one listener that throws does not skip the later ones.
    for (ClockListener listener : new ArrayList<>(listeners)) {
      try {
        listener.updateClock();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void dispatchDateChanged() {
    for (ClockListener listener : new ArrayList<>(listeners)) {
      try {
        listener.onDateChanged();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void dispatchTimeFormatChanged() {
    for (ClockListener listener : new ArrayList<>(listeners)) {
      try {
        listener.onTimeFormatChanged();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
