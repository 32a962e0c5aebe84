package com.weather.radar.forecast.localdaily.radar.base;

/**
 * Provides a reference for classes to attach their mvp views.
 */
public abstract class ViewReference {
    private MvpView view;

    /**
     * Holds one view at a time; after detachView, getView returns null.
     */
    public void attachView(MvpView mvpView){
        view = mvpView;
    }

    public MvpView getView() {
        return view;
    }

    public void detachView(){
        view = null;
    }
}
