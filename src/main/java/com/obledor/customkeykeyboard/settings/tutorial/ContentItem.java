/*
 * Carries the title, description and image resource ids and the paid-feature flag of one tutorial
 * page. It is Parcelable so it can travel in a fragment's argument Bundle.
 */
package com.obledor.customkeykeyboard.settings.tutorial;

import android.os.Parcel;
import android.os.Parcelable;

public final class ContentItem implements Parcelable {

    private final int titleResId;
    private final int descriptionResId;
    private final int imageResId;
    private final boolean proVersionFeature;

    /**
     * Required by Parcelable. It rebuilds an item through the private Parcel constructor.
     */
    public static final Parcelable.Creator<ContentItem> CREATOR =
            new Parcelable.Creator<ContentItem>() {
                public ContentItem createFromParcel(Parcel in) {
                    return new ContentItem(in);
                }

                public ContentItem[] newArray(int size) {
                    return new ContentItem[size];
                }
            };

        public ContentItem(int titleResId, int descriptionResId, int imageResId, boolean proVersionFeature) {
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
            this.imageResId = imageResId;
            this.proVersionFeature = proVersionFeature;
        }

    public int getTitleResId() {
        return titleResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }

    public int getImageResId() {
        return imageResId;
    }

    public boolean isProVersionFeature() {
            return proVersionFeature;
        }

    /**
     * Reads the fields in the same order writeToParcel wrote them. Changing one order without the
     * other would swap the resource ids.
     */
    private ContentItem(Parcel in) {
        titleResId = in.readInt();
        descriptionResId = in.readInt();
        imageResId = in.readInt();
        // The flag travels as an int: 1 means true and any other value means false.
        proVersionFeature = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(titleResId);
        out.writeInt(descriptionResId);
        out.writeInt(imageResId);
        out.writeInt(proVersionFeature ? 1 : 0);
    }
}
