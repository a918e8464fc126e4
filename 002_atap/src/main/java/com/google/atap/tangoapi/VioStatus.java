/*
 * Carries a pose sample through an Android Parcel: a four-element rotation, a three-element
 * translation, a timestamp, a relocalized flag and a status code.
 */
package com.google.atap.tangoapi;

import android.os.Parcel;
import android.os.Parcelable;

public class VioStatus implements Parcelable {
  public float[] rotation = new float[]{0,0,0,1};
  public float[] translation = new float[]{0,0,0};
  public double timestamp = 0;
  public boolean relocalized = false;
  public int statusCode = 0;

  public static final Parcelable.Creator<VioStatus> CREATOR = new
      Parcelable.Creator<VioStatus>() {
        @Override
        public VioStatus createFromParcel(Parcel in) {
          return new VioStatus(in);
        }

        @Override
        public VioStatus[] newArray(int size) {
          return new VioStatus[size];
        }
      };

  public VioStatus() {

  }

  private VioStatus(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public void readFromParcel(Parcel in) {
    // readFloatArray fills the existing arrays in place. The incoming lengths must therefore equal
    // the current ones (4 and 3 by default), or Parcel throws.
    in.readFloatArray(rotation);
    in.readFloatArray(translation);
    timestamp = in.readDouble();
    // The flag travels as an int: writeToParcel sends 1 or 0, and any value other than 1 reads
    // back as false.
    relocalized = in.readInt() == 1;
    statusCode = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloatArray(rotation);
    dest.writeFloatArray(translation);
    dest.writeDouble(timestamp);
    dest.writeInt(relocalized ? 1 : 0);
    dest.writeInt(statusCode);
  }
}
