/*
 * Carries one UiEvent kind, fixed at construction, together with an optional payload of any type
 * that is set afterwards and stays null until then.
 */
package com.weather.radar.forecast.localdaily.event;

public class UiEventData {

    private final UiEvent type;
    private Object data;

    public UiEventData(UiEvent type) {
        this.type = type;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public UiEvent getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
