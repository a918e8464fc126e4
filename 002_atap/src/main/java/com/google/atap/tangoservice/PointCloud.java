/*
 * Carries one point cloud frame across a Parcel as a file descriptor, a timestamp and an element
 * count. writeToParcel writes descriptor, double, then int, and readFromParcel must read them in
 * that order or the values land in the wrong fields; CREATOR rebuilds instances through the
 * private Parcel constructor.
 */
package com.google.atap.tangoservice;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * Simple container class for a point cloud frame.
 */
public class PointCloud implements Parcelable {
    
    public ParcelFileDescriptor parcelFileDescriptor = null;
    public double timestamp = 0.0;
    public int sizeInElements = 0;
    public PointCloud() {
    }

    public static final Creator<PointCloud> CREATOR = new Creator<PointCloud>() {
        @Override
        public PointCloud createFromParcel(Parcel in) {
            return new PointCloud(in);
        }

        @Override
        public PointCloud[] newArray(int size) {
            return new PointCloud[size];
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
        dest.writeInt(sizeInElements);
    }

    private PointCloud(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(in); 
        timestamp = in.readDouble();
        sizeInElements = in.readInt();
    }

}
