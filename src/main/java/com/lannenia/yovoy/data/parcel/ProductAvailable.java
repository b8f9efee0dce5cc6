/*
 * Parcelable menu product with id, name, price, description, flags, image name and a quantity the
 * user picks. Every field except quantity is fixed at construction. The public constructor leaves
 * quantity at 0, setQuantity changes it, and parceling carries its current value. getTotal
 * multiplies price by quantity, and getImageAndroid turns the stored image name into a full URL
 * through NetworkUtils.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannenia.yovoy.network.NetworkUtils;

public class ProductAvailable implements Parcelable {
    final long productId;
    final String productName;
    final double price;
    final String productDescription;
    final boolean promotion;
    final String imageAndroid;
    final boolean isDeleted;
    final boolean hasPhoto;
    final boolean isAvailable;
    /**
     * Not final and not set by the public constructor, so it starts at 0, and getTotal returns 0
     * until setQuantity is called.
     */
    int quantity;

    public static final Parcelable.Creator<ProductAvailable> CREATOR = new Parcelable.Creator<ProductAvailable>() {
        @Override
        public ProductAvailable createFromParcel(Parcel in) {
            return new ProductAvailable(in);
        }

        @Override
        public ProductAvailable[] newArray(int size) {
            return new ProductAvailable[size];
        }
    };

    public ProductAvailable(long productId, String productName, double price,
                            String productDescription, boolean promotion, String imageAndroid,
                            boolean isDeleted, boolean hasPhoto, boolean isAvailable) {
        this.productId = productId;
        this.productName = productName;
        this.price = price;
        this.productDescription = productDescription;
        this.promotion = promotion;
        this.imageAndroid = imageAndroid;
        this.isDeleted = isDeleted;
        this.hasPhoto = hasPhoto;
        this.isAvailable = isAvailable;
    }

    private ProductAvailable(Parcel in) {
        productId = in.readLong();
        productName = in.readString();
        price = in.readDouble();
        productDescription = in.readString();
        promotion = in.readByte() != 0;
        imageAndroid = in.readString();
        isDeleted = in.readByte() != 0;
        // Quantity sits between isDeleted and hasPhoto in the parcel, not at the end;
        // writeToParcel uses the same position.
        quantity = in.readInt();
        hasPhoto = in.readByte() != 0;
        isAvailable = in.readByte() != 0;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * Example: a price of 12.5 with quantity 3 gives 37.5.
     */
    public double getTotal() {
        return price * quantity;
    }

    /**
     * A null or empty image name returns an empty string instead of a URL, so callers never get
     * null from here.
     */
    public String getImageAndroid() {
        return imageAndroid != null && imageAndroid.length() > 0 ?
                NetworkUtils.getImageURL(imageAndroid) : "";
    }

    public String getProductDescription() {
        return productDescription;
    }

    public double getPrice() {
        return price;
    }

    public String getProductName() {
        return productName;
    }

    public long getProductId() {
        return productId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(productId);
        out.writeString(productName);
        out.writeDouble(price);
        out.writeString(productDescription);
        out.writeByte((byte) (promotion ? 1 : 0));
        out.writeString(imageAndroid);
        out.writeByte((byte) (isDeleted ? 1 : 0));
        out.writeInt(quantity);
        out.writeByte((byte) (hasPhoto ? 1 : 0));
        out.writeByte((byte) (isAvailable ? 1 : 0));
    }
}
