/*
 * Holds one search result, name, address and coordinates, and moves it between components as a
 * Parcel. writeToParcel flattens the four fields and CREATOR rebuilds the object through the
 * private constructor. The getters are the only way out, since every field is final and set once.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place found by the text search: its name, formatted address and coordinates.
 */
public class Place implements Parcelable {
    final String placeName;
    final String address;
    final double latitude;
    final double longitude;

    /**
     * Android looks this static field up by name to unparcel a Place; it delegates every single
     * object to the private constructor.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public Place(String placeName, String address, double latitude, double longitude) {
        this.placeName = placeName;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads must match the writes in type and position; a field added at one end without the other
     * shifts every value after it.
     */
    private Place(Parcel in) {
        placeName = in.readString();
        address = in.readString();
        // Read as raw doubles, so the values come back exactly as they were written.
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so no content flags are set.
        return 0;
    }

    /**
     * Same order as the reads in Place(Parcel): name, address, latitude, longitude.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placeName);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
