/*
 * Carries one camera frame across a Parcel as a file descriptor plus a timestamp. writeToParcel
 * and readFromParcel handle the fields in the same order, descriptor then double, so the two must
 * change together; CREATOR rebuilds instances through the private Parcel constructor.
 */
package com.google.atap.tangoservice;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * Simple container class for a surface frame.
 */
public class ImageFrame implements Parcelable {
    
    public ParcelFileDescriptor parcelFileDescriptor = null;
    public double timestamp = 0.0;

    public ImageFrame() {
    }

    public static final Creator<ImageFrame> CREATOR = new Creator<ImageFrame>() {
        @Override
        public ImageFrame createFromParcel(Parcel in) {
            return new ImageFrame(in);
        }

        @Override
        public ImageFrame[] newArray(int size) {
            return new ImageFrame[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The descriptor must be set before writing, since calling this on the null default
        // throws.
        parcelFileDescriptor.writeToParcel(dest, flags);
        dest.writeDouble(timestamp);
    }

    private ImageFrame(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(in); 
        timestamp = in.readDouble();
    }

}
