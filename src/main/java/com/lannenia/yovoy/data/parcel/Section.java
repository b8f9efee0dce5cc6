/*
 * Holds one section's fixed data: its id, display name and sort order, the linked anaquel's id,
 * name, image URL and row and column counts, a slug, two icon references and an alert text. All
 * fields are final and set once, either by the public constructor or by reading a Parcel, so an
 * instance can travel between Android components inside Intents or Bundles. writeToParcel and the
 * Parcel constructor must handle the same twelve fields with the same types in the same order.
 */
package com.lannenia.yovoy.data.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class Section implements Parcelable {

    private final long id;
    private final String name;
    private final int order;
    private final long anaquelId;
    private final String anaquelName;
    private final String anaquelImageURL;
    private final int anaquelRows;
    private final int anaquelCols;
    private final String slug;
    private final String iconDefault;
    private final String iconActive;
    private final String alert;

    public Section(long id, String name, int order, long anaquelId, String anaquelName, String anaquelImageURL,
                   int anaquelRows, int anaquelCols, String slug, String iconDefault, String iconActive, String alert) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.anaquelId = anaquelId;
        this.anaquelName = anaquelName;
        this.anaquelImageURL = anaquelImageURL;
        this.anaquelRows = anaquelRows;
        this.anaquelCols = anaquelCols;
        this.slug = slug;
        this.iconDefault = iconDefault;
        this.iconActive = iconActive;
        this.alert = alert;
    }

    public String getAlert() {
        return alert;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public int getAnaquelRows() {
        return anaquelRows;
    }

    public int getAnaquelCols() {
        return anaquelCols;
    }

    public String getAnaquelImageURL() {
        return anaquelImageURL;
    }

    public String getIconDefault() {
        return iconDefault;
    }

    public String getIconActive() {
        return iconActive;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; Parcel values carry no
     * names, so adding, removing or reordering a field on only one side shifts every later value
     * into the wrong field or type.
     */
    protected Section(Parcel in) {
        id = in.readLong();
        name = in.readString();
        order = in.readInt();
        anaquelId = in.readLong();
        anaquelName = in.readString();
        anaquelImageURL = in.readString();
        anaquelRows = in.readInt();
        anaquelCols = in.readInt();
        slug = in.readString();
        iconDefault = in.readString();
        iconActive = in.readString();
        alert = in.readString();
    }

    /**
     * Used by the platform to rebuild a Section, or an array of them, when reading a Parcel.
     */
    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order of the Parcel constructor; change both together.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeLong(anaquelId);
        dest.writeString(anaquelName);
        dest.writeString(anaquelImageURL);
        dest.writeInt(anaquelRows);
        dest.writeInt(anaquelCols);
        dest.writeString(slug);
        dest.writeString(iconDefault);
        dest.writeString(iconActive);
        dest.writeString(alert);
    }

}
