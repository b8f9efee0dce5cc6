/*
 * Parcelable pair of a numeric id and a display name, written to and read from a parcel in the
 * order id, then name.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class Cols implements Parcelable {
    final long colId;
    final String colName;

    public static final Creator<Cols> CREATOR = new Creator<Cols>() {
        @Override
        public Cols createFromParcel(Parcel in) {
            return new Cols(in);
        }

        @Override
        public Cols[] newArray(int size) {
            return new Cols[size];
        }
    };

    public Cols(long colId, String colName) {
        this.colId = colId;
        this.colName = colName;
    }

    private Cols(Parcel in) {
        colId = in.readLong();
        colName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The id goes first as a long; the reader's readLong before readString keeps the name aligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(colId);
        dest.writeString(colName);
    }

    public long getColId() {
        return colId;
    }

    public String getColName() {
        return colName;
    }
}
