/*
 * Checks mesh texturing. A one-triangle mesh is projected through a 4 x 4 colour camera to get
 * texture coordinates and a texture from an image, then re-projected after the pose moves. The
 * mesh is also textured from a dataset's frames at the poses of an area-description trajectory.
 * The colour calibration must be set before the first update, and calls after release fail.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import junit.framework.AssertionFailedError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TexturingTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** One triangle 2 m in front of a camera at the origin (x right, y down, z forward). */
    static TangoMesh triangle() {
        TangoMesh mesh = new TangoMesh();
        mesh.numVertices = 3;
        mesh.numFaces = 1;
        // Direct buffers in native order back the float and int views: 3 vertices in 36 bytes and
        // one face of 3 ints in 12 bytes.
        mesh.verticesByteBuffer = ByteBuffer.allocateDirect(36).order(ByteOrder.nativeOrder());
        mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer().put(new float[] {
                0, 0, 2, 1, 0, 2, 0, 1, 2});
        mesh.facesByteBuffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
        mesh.faces = mesh.facesByteBuffer.asIntBuffer().put(new int[] {0, 1, 2});
        return mesh;
    }

    /**
     * Uses the same intrinsics as the reconstruction camera, with cameraId set so a test can offer
     * a wrong id.
     */
    static TangoCameraIntrinsics camera(int id) {
        TangoCameraIntrinsics camera = new TangoCameraIntrinsics();
        camera.cameraId = id;
        camera.width = 4;
        camera.height = 4;
        camera.fx = camera.fy = 2;
        camera.cx = camera.cy = 2;
        return camera;
    }

    /**
     * Reads the three vertices' u, v pairs with a relative get, from the buffer's current
     * position.
     */
    static float[] texCoords(TangoMesh mesh) {
        float[] values = new float[6];
        mesh.texCoords.get(values);
        return values;
    }

    @Test
    public void imagesTextureTheMeshThroughTheColourCamera() {
        Tango3dReconstructionConfig config = new Tango3dReconstructionConfig(
                Tango3dReconstructionConfig.TANGO_3DR_CONFIG_TEXTURING);
        Tango3dReconstructionTexturing texturing =
                new Tango3dReconstructionTexturing(config, triangle());
        TangoImageBuffer image = new TangoImageBuffer(4, 4, 4, 0, 1, 17,
                ByteBuffer.allocateDirect(24), 0);
        for (int i = 0; i < 16; i++) {
            image.data.put(i, (byte) 200);
        }
        for (int i = 16; i < 24; i++) {
            image.data.put(i, (byte) 128);
        }
        TangoPoseData origin = new TangoPoseData();
        // Without a colour calibration the update throws, and a calibration with camera id 1 is
        // refused.
        assertThrows(RuntimeException.class, () -> texturing.updateTexture(origin, image));
        assertThrows(AssertionFailedError.class, () -> texturing.setColorCalibration(camera(1)));
        texturing.setColorCalibration(camera(0));
        texturing.updateTexture(origin, image);
        TangoMesh textured = texturing.getTexturedMesh();
        // With fx 2 and cx 2, u = 2 * x / 2 + 2 = x + 2, which is then divided by the 4 px width.
        // So (0, 0, 2) gives 0.5, 0.5; (1, 0, 2) gives 0.75, 0.5; and (0, 1, 2) gives 0.5, 0.75.
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.75f, 0.5f, 0.5f, 0.75f},
                texCoords(textured), 1e-6f);
        assertTrue(textured.hasTextures);
        // The texture holds the 200 written into the image's first 16 bytes.
        assertEquals(200, textured.textures[0].data.get(0) & 0xff);
        assertEquals(0, textured.faceGroups[0].textureId);

        origin.translation = new double[] {0.5, 0, 0};
        texturing.updateTextureGl(1, origin);
        // Moving the camera 0.5 m along x puts vertex 0 at x -0.5 relative to it: u = -0.5 + 2 =
        // 1.5, and 1.5 / 4 = 0.375.
        assertEquals(0.375f, texCoords(texturing.getTexturedMesh())[0], 1e-6f);
        texturing.release();
        // After release the textured mesh can't be read again.
        assertThrows(AssertionFailedError.class, texturing::getTexturedMesh);
    }

    @Test
    public void datasetFramesTextureTheMeshAtTheTrajectorysPoses() throws Exception {
        String uuid = "0b7d8c52-6f1e-4a3b-9c2d-1e5f7a9b3c4d";
        // The dataset folder is named by this id, under the temporary root that also holds
        // walk.adf.
        File folder = temp.newFolder(uuid);
        Files.write(new File(folder, "dataset.metadata").toPath(), Arrays.asList(
                "0;0;0;0;0;4;4;0;0;2.0;2.0;2.0;2.0;",
                "0;0;0;0;0;0;1;4;5;1;0;0;0", "1000000000", "2000000000"));
        Tango3dReconstructionConfig config = new Tango3dReconstructionConfig(
                Tango3dReconstructionConfig.TANGO_3DR_CONFIG_TEXTURING);
        Tango3dReconstructionTrajectory trajectory =
                Tango3dReconstructionTrajectory.loadFromAdf(TrajectoryTest.walk(temp.getRoot()));
        Tango3dReconstructionTexturing texturing =
                new Tango3dReconstructionTexturing(config, triangle());
        List<Integer> progress = new ArrayList<>();
        // There are two progress reports, 50 then 100. The result has texture coordinates but no
        // images of its own.
        TangoMesh textured = texturing.textureMeshFromDataset(config, trajectory,
                new TangoDataset(temp.getRoot().getPath(), uuid), triangle(), progress::add);
        assertEquals(Arrays.asList(50, 100), progress);
        assertTrue(textured.hasTexCoords);
        assertFalse(textured.hasTextures);
        // From the pose at x 1 m, u = (x - 1) + 2 over 4, so vertices 0, 1 and 2 map to 0.25, 0.5
        // and 0.25, with v of 0.5, 0.5 and 0.75.
        assertArrayEquals("seen last from 1 m along x",
                new float[] {0.25f, 0.5f, 0.5f, 0.5f, 0.25f, 0.75f}, texCoords(textured), 1e-6f);
        // A dataset name with no folder under the root is refused as invalid input, even when no
        // progress callback is given.
        assertThrows(TangoMeshProcessingInvalidException.class,
                () -> texturing.textureMeshFromDataset(config, trajectory,
                        new TangoDataset(temp.getRoot().getPath(), "hall"), triangle(), null));
    }
}
