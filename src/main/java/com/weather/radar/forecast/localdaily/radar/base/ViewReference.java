package com.weather.radar.forecast.localdaily.radar.base;

/**
 * Provides a reference for classes to attach their mvp views.
 */
public abstract class ViewReference<V extends MvpView> {
    private V view;

    /**
     * Holds one view at a time; after detachView, getView returns null.
     */
    public void attachView(V mvpView){
        view = mvpView;
    }

    public V getView() {
        return view;
    }

    public void detachView(){
        view = null;
    }
}
