/*
 * Immutable record of a placed order: store, formatted date, status, delivery address, payment
 * type, prices and the ProductShop lines bought. It crosses component boundaries as a Parcelable.
 * The product list is written as a typed array and rebuilt into a new ArrayList on read. The list
 * is never null, because the public constructor swaps in an empty list and the Parcel constructor
 * always creates one, so writeToParcel can size its array without a check.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PastOrder implements Parcelable {

    public static final Creator<PastOrder> CREATOR = new Creator<PastOrder>() {
        @Override
        public PastOrder createFromParcel(Parcel in) {
            return new PastOrder(in);
        }

        @Override
        public PastOrder[] newArray(int size) {
            return new PastOrder[size];
        }
    };
    private final long clientId;
    private final String clientName;
    private final String clientLogo;
    private final String dateFormatted;
    private final String status;
    private final String addressName;
    private final String addressDetail;
    private final long orderId;
    private final String payType;
    private final double deliveryPrice;
    private final double orderTotal;
    private final boolean pastOrder;
    /**
     * getProductsBought returns this same instance, so callers that modify it change this order's
     * contents.
     */
    private final ArrayList<ProductShop> productsBought;

    public PastOrder(long clientId, String clientName, String clientLogo, String dateFormatted,
                     String status, String addressName, String addressDetail, long orderId,
                     String payType, double deliveryPrice, double orderTotal,
                     ArrayList<ProductShop> productsBought, boolean pastOrder) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientLogo = clientLogo;
        this.dateFormatted = dateFormatted;
        this.status = status;
        this.addressName = addressName;
        this.addressDetail = addressDetail;
        this.orderId = orderId;
        this.payType = payType;
        this.deliveryPrice = deliveryPrice;
        this.orderTotal = orderTotal;
        // Replacing null here lets writeToParcel call size() and lets callers iterate without a
        // null check.
        if (productsBought == null) productsBought = new ArrayList<>();
        this.pastOrder = pastOrder;
        this.productsBought = productsBought;
    }

    public boolean isPastOrder() {
        return pastOrder;
    }

    public ArrayList<ProductShop> getProductsBought() {
        return productsBought;
    }

    public double getDeliveryPrice() {
        return deliveryPrice;
    }

    public double getOrderTotal() {
        return orderTotal;
    }

    /**
     * Items plus delivery: for orderTotal 150.0 and deliveryPrice 25.0 this returns 175.0, subject
     * to ordinary double rounding.
     */
    public double getGrandTotal() {
        return orderTotal + deliveryPrice;
    }

    public String getDateFormatted() {
        return dateFormatted;
    }

    public String getStatus() {
        return status;
    }

    public String getAddressName() {
        return addressName;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getPayType() {
        return payType;
    }

    public long getClientId() {
        return clientId;
    }

    public String getClientLogo() {
        return clientLogo;
    }

    public String getClientName() {
        return clientName;
    }

    protected PastOrder(Parcel in) {
        clientId = in.readLong();
        clientName = in.readString();
        clientLogo = in.readString();
        dateFormatted = in.readString();
        status = in.readString();
        addressName = in.readString();
        addressDetail = in.readString();
        orderId = in.readLong();
        payType = in.readString();
        deliveryPrice = in.readDouble();
        orderTotal = in.readDouble();
        // Each element is rebuilt with ProductShop.CREATOR. The writer always passes a non-null
        // array, so the loop gets an array with zero or more entries.
        ProductShop[] productsArray = in.createTypedArray(ProductShop.CREATOR);
        productsBought = new ArrayList<>();
        for (ProductShop productShop : productsArray) {
            productsBought.add(productShop);
        }
        // Read last because it is written after the product array; moving it on only one side
        // would misread the array's length and contents.
        pastOrder = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(clientId);
        dest.writeString(clientName);
        dest.writeString(clientLogo);
        dest.writeString(dateFormatted);
        dest.writeString(status);
        dest.writeString(addressName);
        dest.writeString(addressDetail);
        dest.writeLong(orderId);
        dest.writeString(payType);
        dest.writeDouble(deliveryPrice);
        dest.writeDouble(orderTotal);
        // An array of exactly the right size lets toArray fill it in place; an order with no
        // products writes a zero-length array.
        ProductShop[] productsArray = new ProductShop[productsBought.size()];
        dest.writeTypedArray(productsBought.toArray(productsArray), 0);
        dest.writeByte((byte) (pastOrder ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
