package com.google.atap.tango.mesh;

import android.opengl.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class provides camera parameters for viewing a TangoMesh.
 * Applications should use these parameters to decide how to modify the view matrix
 * used to view the mesh and its texture.
 */
public class TangoMeshCamera implements Parcelable {
  public int flags;

  // View matrix of the camera, identity by default.
  // This matrix can be used directly as a view matrix.
  public float[] viewMatrix = new float[16];

  // Camera field of view.
  public float fov;

  // Camera focal distance.
  public float focalDistance;

  // Mesh visualizer's rendering mode.
  public boolean isOrthographic = false;
  /**
   * Defaults are a 45 degree field of view, a focal distance of 5, no flags and an identity view
   * matrix.
   */
  public TangoMeshCamera() {
    fov = 45.0f;
    focalDistance = 5;
    flags = 0;
    Matrix.setIdentityM(viewMatrix, 0);
  }


  ///////////////////////////////////////////////////////////////////////////////
  // Implementing Parcelable.
  ///////////////////////////////////////////////////////////////////////////////
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order here must match the read order in the Parcel constructor field for field.
    out.writeInt(this.flags);
    out.writeInt(this.isOrthographic ? 1 : 0);
    out.writeFloat(this.fov);
    out.writeFloat(this.focalDistance);
    out.writeFloatArray(this.viewMatrix);
  }

  public static final Parcelable.Creator<TangoMeshCamera> CREATOR =
      new Parcelable.Creator<TangoMeshCamera>() {
        public TangoMeshCamera createFromParcel(Parcel in) {
          return new TangoMeshCamera(in);
        }
        public TangoMeshCamera[] newArray(int size) {
          return new TangoMeshCamera[size];
        }
      };

  /**
   * Reads in the order writeToParcel writes; the written array must hold 16 floats to fill
   * viewMatrix.
   */
  private TangoMeshCamera(Parcel in) {
    this.flags = in.readInt();
    // Any stored value other than 1 reads back as false.
    this.isOrthographic = in.readInt() == 1;
    this.fov = in.readFloat();
    this.focalDistance = in.readFloat();
    in.readFloatArray(viewMatrix);
  }
}
