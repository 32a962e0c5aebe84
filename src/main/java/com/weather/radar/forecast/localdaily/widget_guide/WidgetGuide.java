/*
 * Holds one guide step, a description string and a drawable resource id, and makes it Parcelable
 * so it can travel in a fragment argument bundle.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class WidgetGuide implements Parcelable {
    public String description;
    public int imageRes;

    public WidgetGuide(String des, int imgRes) {
        description = des;
        imageRes = imgRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(imageRes);
    }

    /**
     * Reads in the same order that writeToParcel writes, string first and then int. Changing one
     * without the other would mix up the values.
     */
    protected WidgetGuide(Parcel in) {
        this.description = in.readString();
        this.imageRes = in.readInt();
    }

    public static final Creator<WidgetGuide> CREATOR = new Creator<WidgetGuide>() {
        @Override
        public WidgetGuide createFromParcel(Parcel source) {
            return new WidgetGuide(source);
        }

        @Override
        public WidgetGuide[] newArray(int size) {
            return new WidgetGuide[size];
        }
    };
}
