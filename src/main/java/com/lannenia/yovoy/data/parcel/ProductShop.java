/*
 * Parcelable basket line that pairs a basket id with a product's id, name, unit price, image URL,
 * photo flag and a quantity that can change. getTotal multiplies price by the current quantity,
 * and setQuantity changes only that field. writeToParcel and the private Parcel constructor share
 * one field order, which differs from the public constructor's argument order. PastOrder writes
 * lists of these as typed arrays and reads them back through CREATOR.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductShop implements Parcelable {
    private final long basketId;
    final long productId;
    final String productName;
    private final String imageURL;
    private final double price;
    private int quantity;
    private final boolean hasPhoto;

    public static final Creator<ProductShop> CREATOR = new Creator<ProductShop>() {
        @Override
        public ProductShop createFromParcel(Parcel in) {
            return new ProductShop(in);
        }

        @Override
        public ProductShop[] newArray(int size) {
            return new ProductShop[size];
        }
    };

    public ProductShop(long basketId, long productId, String productName, int quantity,
                       double price, String imageURL, boolean hasPhoto) {
        this.basketId = basketId;
        this.productId = productId;
        this.productName = productName;
        this.quantity = quantity;
        this.price = price;
        this.imageURL = imageURL;
        this.hasPhoto = hasPhoto;
    }

    public String getImageURL() {
        // Never returns null: a missing URL becomes an empty string.
        return imageURL == null ? "" : imageURL;
    }

    public long getBasketId() {
        return basketId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public long getProductId() {
        return productId;
    }

    /**
     * Example: price 8.0 with quantity 4 gives 32.0, and a quantity of 0 gives 0.
     */
    public double getTotal() {
        return price * quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getProductName() {
        return productName;
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    private ProductShop(Parcel in) {
        basketId = in.readLong();
        productId = in.readLong();
        // Quantity is parceled right after the two ids and before the name, and writeToParcel
        // keeps this order.
        quantity = in.readInt();
        productName = in.readString();
        price = in.readDouble();
        imageURL = in.readString();
        hasPhoto = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(basketId);
        out.writeLong(productId);
        out.writeInt(quantity);
        out.writeString(productName);
        out.writeDouble(price);
        out.writeString(imageURL);
        out.writeByte((byte) (hasPhoto ? 1 : 0));
    }
}
