/*
 * Immutable Parcelable describing a neighborhood: its city, state, postal code, two service flags
 * and a point string. The public constructor sets all nine fields once. writeToParcel and the
 * private Parcel constructor move them in the same order, and CREATOR rebuilds instances from
 * parcels. Every field has a getter.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class Neighborhood implements Parcelable {
    final long neighborhoodId;
    final long cityId;
    final String cityName;
    final long stateId;
    final String neighborhoodName;
    /**
     * Held as a long, so any leading zeros in a postal code are not kept.
     */
    final long postalCode;
    final boolean googleCheck;
    final boolean inService;
    final String point;

    public static final Parcelable.Creator<Neighborhood> CREATOR = new Parcelable.Creator<Neighborhood>() {
        @Override
        public Neighborhood createFromParcel(Parcel in) {
            return new Neighborhood(in);
        }

        @Override
        public Neighborhood[] newArray(int size) {
            return new Neighborhood[size];
        }
    };

    public Neighborhood(long neighborhoodId, long cityId, String cityName, long stateId,
                        String neighborhoodName, long postalCode, boolean googleCheck,
                        boolean inService, String point) {
        this.neighborhoodId = neighborhoodId;
        this.cityId = cityId;
        this.cityName = cityName;
        this.stateId = stateId;
        this.neighborhoodName = neighborhoodName;
        this.postalCode = postalCode;
        this.googleCheck = googleCheck;
        this.inService = inService;
        this.point = point;
    }

    /**
     * Reads ids, names, postal code, the two byte flags and the point in the order writeToParcel
     * writes them; a nonzero byte becomes true.
     */
    private Neighborhood(Parcel in) {
        neighborhoodId = in.readLong();
        cityId = in.readLong();
        cityName = in.readString();
        stateId = in.readLong();
        neighborhoodName = in.readString();
        postalCode = in.readLong();
        googleCheck = in.readByte() != 0;
        inService = in.readByte() != 0;
        point = in.readString();
    }

    /**
     * Writes three ids interleaved with the two names, then the postal code, both flags as bytes,
     * and point last. The Parcel constructor must read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(neighborhoodId);
        dest.writeLong(cityId);
        dest.writeString(cityName);
        dest.writeLong(stateId);
        dest.writeString(neighborhoodName);
        dest.writeLong(postalCode);
        dest.writeByte((byte) (googleCheck ? 1 : 0));
        dest.writeByte((byte) (inService ? 1 : 0));
        dest.writeString(point);
    }

    public long getCityId() {
        return cityId;
    }

    public long getNeighborhoodId() {
        return neighborhoodId;
    }

    public String getCityName() {
        return cityName;
    }

    public long getStateId() {
        return stateId;
    }

    public String getNeighborhoodName() {
        return neighborhoodName;
    }

    public long getPostalCode() {
        return postalCode;
    }

    public boolean isGoogleCheck() {
        return googleCheck;
    }

    public boolean isInService() {
        return inService;
    }

    public String getPoint() {
        return point;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
