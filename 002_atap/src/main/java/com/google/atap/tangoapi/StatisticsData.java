/*
 * Holds four integer counts (frames tested, tears, jumps, stutters) for passing through an Android
 * Parcel. CREATOR builds instances via readFromParcel.
 */
package com.google.atap.tangoapi;

import android.os.Parcel;
import android.os.Parcelable;

public class StatisticsData implements Parcelable {
  public int framesTested;
  public int tears;
  public int jumps;
  public int stutters;

  public static final Creator<StatisticsData> CREATOR = new
      Creator<StatisticsData>() {
        @Override
        public StatisticsData createFromParcel(Parcel in) {
          return new StatisticsData(in);
        }

        @Override
        public StatisticsData[] newArray(int size) {
          return new StatisticsData[size];
        }
      };

  public StatisticsData() {

  }

  private StatisticsData(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The read order must match writeToParcel's. Since all four fields are ints, a mismatch raises
   * no error and just swaps the counts silently.
   */
  public void readFromParcel(Parcel in) {
    framesTested = in.readInt();
    tears = in.readInt();
    jumps = in.readInt();
    stutters = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(framesTested);
    dest.writeInt(tears);
    dest.writeInt(jumps);
    dest.writeInt(stutters);
  }
}
