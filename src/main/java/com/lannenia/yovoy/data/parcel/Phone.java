/*
 * Carries a phone id and number between components as a Parcel. CREATOR rebuilds it through the
 * private constructor, which must read a long and then a string in the same order writeToParcel
 * writes them.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's phone, id and number, passed between components as a Parcel.
 */
public class Phone implements Parcelable {
    final long phoneId;
    final String phoneNumber;

    /**
     * Android finds this static field by its name when unparcelling; it hands each Parcel to the
     * private constructor.
     */
    public static final Creator<Phone> CREATOR = new Creator<Phone>() {
        @Override
        public Phone createFromParcel(Parcel in) {
            return new Phone(in);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };

    public Phone(long phoneId, String phoneNumber) {
        this.phoneId = phoneId;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Any new field needs a read here and a write in writeToParcel at the same position, or later
     * values are read from the wrong bytes.
     */
    private Phone(Parcel in) {
        phoneId = in.readLong();
        phoneNumber = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    /**
     * Id first, then number, matching the reads in Phone(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(phoneId);
        dest.writeString(phoneNumber);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
