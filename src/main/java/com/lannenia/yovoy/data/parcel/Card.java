package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved payment card as the server lists it: id, name, type ("CREDIT" or "DEBIT") and the last
 * four digits of its number.
 */
public class Card implements Parcelable {
    final long cardId;
    final String cardName;
    final String cardType;
    final String cardNumber;

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    public Card(long cardId, String cardName, String cardType, String cardNumber) {
        this.cardId = cardId;
        this.cardName = cardName;
        this.cardType = cardType;
        this.cardNumber = cardNumber;
    }

    private Card(Parcel in) {
        cardId = in.readLong();
        cardName = in.readString();
        cardType = in.readString();
        cardNumber = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Same order as the reads in Card(Parcel): id, name, type, number.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(cardId);
        dest.writeString(cardName);
        dest.writeString(cardType);
        dest.writeString(cardNumber);
    }

    public long getCardId() {
        return cardId;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardType() {
        return cardType;
    }

    /**
     * The last four digits only.
     */
    public String getCardNumber() {
        return cardNumber;
    }
}
