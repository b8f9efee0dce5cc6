/*
 * Immutable Parcelable carrying a store's id, name, logo URL, location point, schedule, open flag,
 * type and phone, plus two groups of image URL with column and row counts. The public constructor
 * sets every value once. writeToParcel and the private Parcel constructor copy the fields in
 * matching order, and CREATOR uses that to rebuild instances passed between components. The
 * getters expose the store's basic details.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class Client implements Parcelable {
    final long clientId;
    final String clientName, clientLogoURL;
    final String point, schedule;
    final boolean isOpen;
    final long clientType;
    final String phone;
    final String anaquelSearchImageURL;
    /**
     * Parceled right after anaquelSearchImageURL, columns before rows, as plain ints.
     */
    final int anaquelSearchColumns, anaquelSearchRows;
    final String anaquelFavoritesImageURL;
    final int anaquelFavoritesColumns, anaquelFavoritesRows;

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };

    public Client(long clientId, String clientName, String clientLogoURL, String point,
                  String schedule, boolean isOpen, long clientType, String phone,
                  String anaquelSearchImageURL, int anaquelSearchColumns, int anaquelSearchRows,
                  String anaquelFavoritesImageURL, int anaquelFavoritesColumns, int anaquelFavoritesRows) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientLogoURL = clientLogoURL;
        this.point = point;
        this.schedule = schedule;
        this.isOpen = isOpen;
        this.clientType = clientType;
        this.phone = phone;
        this.anaquelSearchImageURL = anaquelSearchImageURL;
        this.anaquelSearchColumns = anaquelSearchColumns;
        this.anaquelSearchRows = anaquelSearchRows;
        this.anaquelFavoritesImageURL = anaquelFavoritesImageURL;
        this.anaquelFavoritesColumns = anaquelFavoritesColumns;
        this.anaquelFavoritesRows = anaquelFavoritesRows;
    }

    /**
     * Mirrors writeToParcel field for field. Ints are read with readInt and longs with readLong,
     * so changing a type on only one side would throw every later field out of line.
     */
    private Client(Parcel in) {
        clientId = in.readLong();
        clientName = in.readString();
        clientLogoURL = in.readString();
        point = in.readString();
        schedule = in.readString();
        // The open flag comes back true for any nonzero byte.
        isOpen = in.readByte() != 0;
        clientType = in.readLong();
        phone = in.readString();
        anaquelSearchImageURL = in.readString();
        anaquelSearchColumns = in.readInt();
        anaquelSearchRows = in.readInt();
        anaquelFavoritesImageURL = in.readString();
        anaquelFavoritesColumns = in.readInt();
        anaquelFavoritesRows = in.readInt();
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientLogoURL() {
        return clientLogoURL;
    }

    public String getPoint() {
        return point;
    }

    public String getSchedule() {
        return schedule;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public long getClientType() {
        return clientType;
    }

    public String getPhone() {
        return phone;
    }

    public long getClientId() {
        return clientId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order must match the Parcel constructor: clientType is a long, phone follows it, and
     * each anaquel group is written as URL, columns, rows.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(clientId);
        dest.writeString(clientName);
        dest.writeString(clientLogoURL);
        dest.writeString(point);
        dest.writeString(schedule);
        dest.writeByte((byte) (isOpen ? 1 : 0));
        dest.writeLong(clientType);
        dest.writeString(phone);
        dest.writeString(anaquelSearchImageURL);
        dest.writeInt(anaquelSearchColumns);
        dest.writeInt(anaquelSearchRows);
        dest.writeString(anaquelFavoritesImageURL);
        dest.writeInt(anaquelFavoritesColumns);
        dest.writeInt(anaquelFavoritesRows);
    }
}
