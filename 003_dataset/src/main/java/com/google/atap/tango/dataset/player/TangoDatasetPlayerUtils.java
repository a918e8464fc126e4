/*
 * Holds stateless static helpers. Two of them each parse one ';'-separated header line into a
 * Tango object, and the third copies an Image into one packed direct buffer.
 */
package com.google.atap.tango.dataset.player;

import android.media.Image;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.nio.ByteBuffer;

/**
 * Reads the header lines DatasetMuxer writes at the top of dataset.metadata, and packs decoded
 * images for the players.
 */
class TangoDatasetPlayerUtils {

  /**
   * Reads the intrinsics line: five distortion terms, height, width, calibration type, camera id,
   * cx, cy, fx and fy, each followed by ';'.
   */
  static TangoCameraIntrinsics parseIntrinsics(String line) {
    // String.split drops trailing empty strings, so the closing ';' adds no field and a full line
    // yields 13. Fewer fields throw ArrayIndexOutOfBoundsException, and a non-number throws
    // NumberFormatException.
    String[] fields = line.split(";");
    TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
    for (int i = 0; i < 5; i++) {
      intrinsics.distortion[i] = Double.parseDouble(fields[i]);
    }
    intrinsics.height = Integer.parseInt(fields[5]);
    intrinsics.width = Integer.parseInt(fields[6]);
    intrinsics.calibrationType = Integer.parseInt(fields[7]);
    intrinsics.cameraId = Integer.parseInt(fields[8]);
    intrinsics.cx = Double.parseDouble(fields[9]);
    intrinsics.cy = Double.parseDouble(fields[10]);
    intrinsics.fx = Double.parseDouble(fields[11]);
    intrinsics.fy = Double.parseDouble(fields[12]);
    return intrinsics;
  }

  /**
   * Reads the extrinsics line: translation x, y, z, rotation x, y, z, w, base and target frames,
   * status code, confidence, timestamp and accuracy, separated by ';'.
   */
  static TangoPoseData parseExtrinsics(String line) {
    String[] fields = line.split(";");
    TangoPoseData extrinsics = new TangoPoseData();
    // Fields 0 to 2 are the translation, 3 to 6 the rotation, and 7 to 12 the single values.
    for (int i = 0; i < 3; i++) {
      extrinsics.translation[i] = Double.parseDouble(fields[i]);
    }
    for (int i = 0; i < 4; i++) {
      extrinsics.rotation[i] = Double.parseDouble(fields[3 + i]);
    }
    extrinsics.baseFrame = Integer.parseInt(fields[7]);
    extrinsics.targetFrame = Integer.parseInt(fields[8]);
    extrinsics.statusCode = Integer.parseInt(fields[9]);
    extrinsics.confidence = Integer.parseInt(fields[10]);
    extrinsics.timestamp = Double.parseDouble(fields[11]);
    extrinsics.accuracy = Float.parseFloat(fields[12]);
    return extrinsics;
  }

  /**
   * Packs a YUV_420_888 image as NV21 with a stride of its width: the luma rows, then one V and
   * one U byte for each 2 x 2 block.
   */
  static ByteBuffer convertImageToSingleByteBuffer(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    Image.Plane[] planes = image.getPlanes();
    // The size is the full luma plane plus two bytes for each 2 x 2 block, rounded up for odd
    // sizes. For example, 64 x 48 gives 3072 + 2 x 32 x 24 = 4608, and 5 x 3 gives 15 + 2 x 3 x 2
    // = 27.
    ByteBuffer out = ByteBuffer.allocateDirect(width * height + 2 * ((width + 1) / 2)
        * ((height + 1) / 2));
    ByteBuffer luma = planes[0].getBuffer();
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        // An absolute get using the row and pixel strides skips row padding and leaves the plane
        // buffer's position unchanged.
        out.put(luma.get(row * planes[0].getRowStride() + column * planes[0].getPixelStride()));
      }
    }
    for (int row = 0; row < (height + 1) / 2; row++) {
      for (int column = 0; column < (width + 1) / 2; column++) {
        // In YUV_420_888, plane 2 is V and plane 1 is U, so writing V first gives the NV21 order.
        out.put(planes[2].getBuffer().get(row * planes[2].getRowStride()
            + column * planes[2].getPixelStride()));
        out.put(planes[1].getBuffer().get(row * planes[1].getRowStride()
            + column * planes[1].getPixelStride()));
      }
    }
    // The puts left the position at the end, so rewind lets the caller read from the start.
    out.rewind();
    return out;
  }
}
