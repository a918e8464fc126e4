/*
 * Carries a map's id, file path, type, name and date across an Android Parcel. CREATOR rebuilds an
 * instance through the private constructor, which hands off to readFromParcel, so writing and
 * reading must mirror each other.
 */
package com.google.atap.tangoapi;

import android.os.Parcel;
import android.os.Parcelable;

public class MapMetadata implements Parcelable {
  public String id;
  public String mapPath;
  public int mapType;
  public String name;
  public long date;

  public static final Creator<MapMetadata> CREATOR = new
      Creator<MapMetadata>() {
        @Override
        public MapMetadata createFromParcel(Parcel in) {
          return new MapMetadata(in);
        }

        @Override
        public MapMetadata[] newArray(int size) {
          return new MapMetadata[size];
        }
      };

  public MapMetadata() {

  }

  private MapMetadata(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Fields are read in the exact order writeToParcel writes them: id, mapPath, mapType, name,
   * date. Reordering either side shifts each later value onto the wrong field.
   */
  public void readFromParcel(Parcel in) {
    id = in.readString();
    mapPath = in.readString();
    mapType = in.readInt();
    name = in.readString();
    date = in.readLong();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(mapPath);
    dest.writeInt(mapType);
    dest.writeString(name);
    dest.writeLong(date);
  }
}
