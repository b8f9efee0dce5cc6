/*
 * Immutable value object for a saved delivery address, passed between Android components as a
 * Parcelable. The public constructor sets every field once. writeToParcel and the private Parcel
 * constructor move the same fourteen fields in the same order, and CREATOR is how the framework
 * rebuilds an instance from a parcel. SelectAddressAdapter reads the name, street, exterior
 * number, colDetailName and point to display rows and resolve coordinates.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class Address implements Parcelable {
    final long addressId;
    final String addressName, streetName, numExt, numInt;
    final boolean corner;
    final String street1, street2, reference;
    /**
     * Coordinate text; SelectAddressAdapter reads it as two space-separated numbers inside
     * parentheses, longitude first.
     */
    final String point;
    final boolean isDeleted;
    final long colDetailId;
    final String colDetailName, colDetailPoint;

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * The field order here is the wire format. Any field that is added, removed or moved must
     * change the Parcel constructor the same way, or every later read picks up the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(addressId);
        dest.writeString(addressName);
        dest.writeString(streetName);
        dest.writeString(numExt);
        dest.writeString(numInt);
        // Booleans are stored as a single byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (corner ? 1 : 0));
        dest.writeString(street1);
        dest.writeString(street2);
        dest.writeString(reference);
        dest.writeString(point);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeLong(colDetailId);
        dest.writeString(colDetailName);
        dest.writeString(colDetailPoint);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; it is reached only
     * through CREATOR.
     */
    private Address(Parcel in) {
        addressId = in.readLong();
        addressName = in.readString();
        streetName = in.readString();
        numExt = in.readString();
        numInt = in.readString();
        corner = in.readByte() != 0;
        street1 = in.readString();
        street2 = in.readString();
        reference = in.readString();
        point = in.readString();
        isDeleted = in.readByte() != 0;
        colDetailId = in.readLong();
        colDetailName = in.readString();
        colDetailPoint = in.readString();
    }

    public Address(long addressId, String addressName, String streetName, String numExt, String numInt,
                   boolean corner, String street1, String street2, String reference, String point,
                   boolean isDeleted, long colDetailId, String colDetailName, String colDetailPoint) {
        this.addressId = addressId;
        this.addressName = addressName;
        this.streetName = streetName;
        this.numExt = numExt;
        this.numInt = numInt;
        this.corner = corner;
        this.street1 = street1;
        this.street2 = street2;
        this.reference = reference;
        this.point = point;
        this.isDeleted = isDeleted;
        this.colDetailId = colDetailId;
        this.colDetailName = colDetailName;
        this.colDetailPoint = colDetailPoint;
    }

    public long getAddressId() {
        return addressId;
    }

    public String getAddressName() {
        return addressName;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getNumExt() {
        return numExt;
    }

    public String getNumInt() {
        return numInt;
    }

    public boolean isCorner() {
        return corner;
    }

    public String getStreet1() {
        return street1;
    }

    public String getStreet2() {
        return street2;
    }

    public String getReference() {
        return reference;
    }

    public String getPoint() {
        return point;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public long getColDetailId() {
        return colDetailId;
    }

    public String getColDetailName() {
        return colDetailName;
    }

    public String getColDetailPoint() {
        return colDetailPoint;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
