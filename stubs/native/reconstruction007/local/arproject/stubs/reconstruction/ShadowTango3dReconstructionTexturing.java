package local.arproject.stubs.reconstruction;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.reconstruction.Tango3dReconstructionTexturing;
import com.google.atap.tango.reconstruction.Tango3dReconstructionTrajectory;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for the texturing natives of tango_java_3d_reconstruction_api. Each vertex gets the
 * texture coordinates of its projection into the colour camera (x right, y down, z forward) at
 * the pose given; the texture is the latest colour image given, as RGB. GL textures and the
 * frames of a dataset's video are not read: they give texture coordinates only.
 */
@Implements(Tango3dReconstructionTexturing.class)
public class ShadowTango3dReconstructionTexturing {

    static final class Context {
        float[] vertices;
        int[] faces;
        float[] texCoords;
        TangoCameraIntrinsics calibration;
        TangoTexture texture;
    }

    @Implementation
    protected static long createTexturingContext(long configHandle, TangoMesh mesh) {
        if (ShadowTango3dReconstructionConfig.options(configHandle) == null || mesh == null) {
            return Long.MIN_VALUE;
        }
        Context context = new Context();
        context.vertices = NativeObjects.floats(mesh.vertices, mesh.numVertices * 3);
        context.faces = NativeObjects.ints(mesh.faces, mesh.numFaces * 3);
        context.texCoords = new float[mesh.numVertices * 2];
        return NativeObjects.register(context);
    }

    @Implementation
    protected static int destroyTexturingContext(long context) {
        return NativeObjects.remove(context);
    }

    @Implementation
    protected static int setColorCalibration(long context, TangoCameraIntrinsics intrinsics) {
        Context texturing = NativeObjects.get(context, Context.class);
        if (texturing == null) {
            return NativeObjects.INVALID;
        }
        texturing.calibration = intrinsics;
        return NativeObjects.SUCCESS;
    }

    /** Sets the coordinates of the vertices the camera sees; returns their number. */
    static int project(float[] vertices, float[] texCoords, TangoPoseData cameraPose,
                       TangoCameraIntrinsics camera) {
        int seen = 0;
        for (int i = 0; i < vertices.length / 3; i++) {
            double[] p = NativeObjects.inverseTransform(cameraPose, new double[] {
                    vertices[3 * i], vertices[3 * i + 1], vertices[3 * i + 2]});
            double u = (camera.fx * p[0] / p[2] + camera.cx) / camera.width;
            double v = (camera.fy * p[1] / p[2] + camera.cy) / camera.height;
            if (p[2] > 0 && u >= 0 && u <= 1 && v >= 0 && v <= 1) {
                texCoords[2 * i] = (float) u;
                texCoords[2 * i + 1] = (float) v;
                seen++;
            }
        }
        return seen;
    }

    @Implementation
    protected static int updateTexture(long context, TangoPoseData pose, TangoImageBuffer image) {
        Context texturing = NativeObjects.get(context, Context.class);
        if (texturing == null || texturing.calibration == null || image == null) {
            return NativeObjects.INVALID;
        }
        project(texturing.vertices, texturing.texCoords, pose, texturing.calibration);
        TangoTexture texture = new TangoTexture();
        texture.width = image.width;
        texture.height = image.height;
        texture.stride = image.width;
        texture.data = NativeObjects.direct(image.width * image.height * 3);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int[] rgb = Colors.rgb(image, x, y);
                for (int c = 0; c < 3; c++) {
                    texture.data.put((y * image.width + x) * 3 + c, (byte) rgb[c]);
                }
            }
        }
        texturing.texture = texture;
        return NativeObjects.SUCCESS;
    }

    @Implementation
    protected static int updateTextureGl(long context, int textureTarget, int textureId,
                                         TangoPoseData pose) {
        Context texturing = NativeObjects.get(context, Context.class);
        if (texturing == null || texturing.calibration == null) {
            return NativeObjects.INVALID;
        }
        project(texturing.vertices, texturing.texCoords, pose, texturing.calibration);
        return NativeObjects.SUCCESS;
    }

    private static void fill(TangoMesh out, float[] vertices, int[] faces, float[] texCoords,
                             TangoTexture texture) {
        NativeObjects.fillMesh(out, vertices, faces, null, null, texCoords);
        if (texture != null) {
            out.hasTextures = true;
            out.textures = new TangoTexture[] {texture};
            TangoMeshFaceGroup group = new TangoMeshFaceGroup();
            group.numFaces = out.numFaces;
            group.textureId = 0;
            out.faceGroups = new TangoMeshFaceGroup[] {group};
        }
    }

    @Implementation
    protected static int getTexturedMesh(long context, TangoMesh mesh) {
        Context texturing = NativeObjects.get(context, Context.class);
        if (texturing == null) {
            return NativeObjects.INVALID;
        }
        fill(mesh, texturing.vertices, texturing.faces, texturing.texCoords.clone(),
                texturing.texture);
        return NativeObjects.SUCCESS;
    }

    /**
     * Projects the mesh into the colour camera of the dataset's metadata at each of its frame
     * times, at the trajectory's pose then, reporting progress frame by frame.
     */
    @Implementation
    protected static int textureMeshFromDataset(long configHandle,
            Tango3dReconstructionTrajectory trajectory, String datasetDirectory, TangoMesh mesh,
            TangoMesh outputMesh, Tango3dReconstructionTexturing.ProgressCallback progress) {
        long trajectoryHandle = ShadowTango3dReconstructionTrajectory.handleOf(trajectory);
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(datasetDirectory, "dataset.metadata").toPath());
        } catch (IOException e) {
            return NativeObjects.INVALID;
        }
        if (ShadowTango3dReconstructionConfig.options(configHandle) == null || lines.size() < 2
                || ShadowTango3dReconstructionTrajectory.poses(trajectoryHandle) == null) {
            return NativeObjects.INVALID;
        }
        String[] fields = lines.get(0).split(";");
        TangoCameraIntrinsics camera = new TangoCameraIntrinsics();
        camera.height = Integer.parseInt(fields[5]);
        camera.width = Integer.parseInt(fields[6]);
        camera.cx = Double.parseDouble(fields[9]);
        camera.cy = Double.parseDouble(fields[10]);
        camera.fx = Double.parseDouble(fields[11]);
        camera.fy = Double.parseDouble(fields[12]);
        float[] vertices = NativeObjects.floats(mesh.vertices, mesh.numVertices * 3);
        float[] texCoords = new float[mesh.numVertices * 2];
        int frames = lines.size() - 2;
        for (int i = 0; i < frames; i++) {
            TangoPoseData pose = ShadowTango3dReconstructionTrajectory.poseAt(trajectoryHandle,
                    Long.parseLong(lines.get(2 + i).trim()) / 1e9);
            if (pose != null) {
                project(vertices, texCoords, pose, camera);
            }
            if (progress != null) {
                progress.onProgress(100 * (i + 1) / frames);
            }
        }
        fill(outputMesh, vertices, NativeObjects.ints(mesh.faces, mesh.numFaces * 3), texCoords,
                null);
        return NativeObjects.SUCCESS;
    }
}
