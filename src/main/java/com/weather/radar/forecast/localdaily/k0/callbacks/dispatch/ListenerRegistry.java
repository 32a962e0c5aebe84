package com.weather.radar.forecast.localdaily.k0.callbacks.dispatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are kept in insertion order and duplicates are allowed, so a listener added twice is
 * called twice per dispatch.
 */
public class ListenerRegistry {

  private List<LifecycleListener> listeners =
          new ArrayList<>();

  public void addListener(LifecycleListener
                                  listener) {
    listeners.add(listener);}

  public void removeListener(LifecycleListener listener){
    // Removes only the first matching registration, so a listener added twice stays registered
    // once.
    listeners.remove(listener);
  }

  public void dispatchDestroy() {
    // The try wraps the whole loop: if one listener throws, the later ones are skipped and the
    // exception is dropped. Adding or removing a listener from inside a callback also ends the
    // loop silently.
    try {
      for (LifecycleListener listener : listeners) {
        listener.updateClock();
      }
    } catch (Exception ignore) {

    }
  }

  public void dispatchResume() {
    try {
      for (LifecycleListener listener : listeners) {
        listener.onDateChanged();
      }
    } catch (Exception ignore) {

    }
  }

  public void dispatchPause() {
    try {
      for (LifecycleListener listener : listeners) {
        listener.onTimeFormatChanged();
      }
    } catch (Exception ignore) {

    }
  }
}
