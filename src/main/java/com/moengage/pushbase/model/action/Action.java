/*
 * Wraps one action-type string and makes it Parcelable so it can travel inside an Intent.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order.
 */
package com.moengage.pushbase.model.action;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The action of a notification button, handed to the activity that handles the click.
 */
public class Action implements Parcelable {
    public final String actionType;

    public Action(String actionType) {
        this.actionType = actionType;
    }

    /**
     * CREATOR rebuilds an Action through this constructor, reading back the single string that
     * writeToParcel wrote.
     */
    protected Action(Parcel in) {
        actionType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionType);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so there are no special content flags.
        return 0;
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
