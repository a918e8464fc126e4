/*
 * Checks that the Tango value classes and frame holders come back unchanged after they are written
 * to an android.os.Parcel and read out again. roundTrip does the write and the read. descriptorOf
 * and firstByte put a known byte behind a file descriptor and read it back, so a frame's
 * descriptor is checked by its content rather than its identity.
 */
package com.google.atap.tangoapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.atap.tangoservice.ImageFrame;
import com.google.atap.tangoservice.PointCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ParcelablesTest {
    static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Reading starts where writing ended unless the position is reset, so without this line
        // createFromParcel would start reading past the written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The parcel goes back to the pool only after the copy has been fully read out of it.
        parcel.recycle();
        return copy;
    }

    static ParcelFileDescriptor descriptorOf(byte value) throws Exception {
        // Each call makes a new one-byte temp file, so the two frame tests never share a
        // descriptor.
        File file = File.createTempFile("parcel", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static int firstByte(ParcelFileDescriptor descriptor) throws Exception {
        try (FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            // read returns the single byte as 0 to 255, or -1 if the file is empty.
            return in.read();
        }
    }

    @Test
    public void valueHoldersSurviveAParcel() {
        MapMetadata map = new MapMetadata();
        map.id = "id";
        map.mapPath = "/maps/a";
        map.mapType = 2;
        map.name = "hall";
        map.date = 1234L;
        MapMetadata mapCopy = roundTrip(map, MapMetadata.CREATOR);
        // All five fields are joined into one string so that a single assertion compares them
        // together.
        assertEquals("id /maps/a 2 hall 1234", mapCopy.id + " " + mapCopy.mapPath + " "
                + mapCopy.mapType + " " + mapCopy.name + " " + mapCopy.date);

        StatisticsData stats = new StatisticsData();
        stats.framesTested = 1;
        stats.tears = 2;
        stats.jumps = 3;
        stats.stutters = 4;
        StatisticsData statsCopy = roundTrip(stats, StatisticsData.CREATOR);
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {statsCopy.framesTested,
                statsCopy.tears, statsCopy.jumps, statsCopy.stutters});

        VioStatus status = new VioStatus();
        status.rotation = new float[] {0.5f, 0.5f, 0.5f, 0.5f};
        status.translation = new float[] {1, 2, 3};
        status.timestamp = 9.5;
        status.relocalized = true;
        status.statusCode = 7;
        VioStatus statusCopy = roundTrip(status, VioStatus.CREATOR);
        // A tolerance of 0 means the floats and doubles must come back exactly equal.
        assertArrayEquals(status.rotation, statusCopy.rotation, 0);
        assertArrayEquals(status.translation, statusCopy.translation, 0);
        assertEquals(9.5, statusCopy.timestamp, 0);
        assertTrue(statusCopy.relocalized);
        assertEquals(7, statusCopy.statusCode);
    }

    @Test
    public void framesCarryTheirDescriptorThroughAParcel() throws Exception {
        ImageFrame frame = new ImageFrame();
        frame.parcelFileDescriptor = descriptorOf((byte) 42);
        frame.timestamp = 3.25;
        ImageFrame frameCopy = roundTrip(frame, ImageFrame.CREATOR);
        // The original descriptor is closed before the copy is read, so the copy must work without
        // it.
        frame.parcelFileDescriptor.close();
        assertEquals(3.25, frameCopy.timestamp, 0);
        assertEquals(42, firstByte(frameCopy.parcelFileDescriptor));

        PointCloud cloud = new PointCloud();
        cloud.parcelFileDescriptor = descriptorOf((byte) 7);
        cloud.timestamp = 4.5;
        // sizeInElements travels in the parcel separately from the descriptor contents, and both
        // are checked.
        cloud.sizeInElements = 12;
        PointCloud cloudCopy = roundTrip(cloud, PointCloud.CREATOR);
        cloud.parcelFileDescriptor.close();
        assertEquals(4.5, cloudCopy.timestamp, 0);
        assertEquals(12, cloudCopy.sizeInElements);
        assertEquals(7, firstByte(cloudCopy.parcelFileDescriptor));
    }
}
