/*
 * Holds a menu entry as two resource ids, a name string and an icon, and can travel in a Parcel.
 * An icon id of 0 marks an entry without an icon, which PopupMenuAdapter hides.
 */
package com.brarilia.common.menus;

import android.os.Parcel;
import android.os.Parcelable;

public class PopupMenuItem implements Parcelable {

    private int mNameResId = 0;
    private int mIconResId = 0;

    public static final Parcelable.Creator<PopupMenuItem> CREATOR
            = new Parcelable.Creator<PopupMenuItem>() {
        // Reads the ids back in the order writeToParcel wrote them.
        public PopupMenuItem createFromParcel(Parcel in) {
            return new PopupMenuItem(in);
        }

        public PopupMenuItem[] newArray(int size) {
            return new PopupMenuItem[size];
        }
    };

    public PopupMenuItem(int name, int icon) {
        mNameResId = name;
        mIconResId = icon;
    }

    protected PopupMenuItem(Parcel in) {
        mNameResId = in.readInt();
        mIconResId = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public int getName() {
        return mNameResId;
    }

    public void setName(int name) {
        this.mNameResId = name;
    }

    public int getIconId() {
        return mIconResId;
    }

    public void setIconId(int iconId) {
        this.mIconResId = iconId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: name id, then icon id.
        dest.writeInt(mNameResId);
        dest.writeInt(mIconResId);
    }
}
