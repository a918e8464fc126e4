/*
 * Draws a camera frame from a TangoImageBuffer as a full-screen quad, converting its YUV bytes to
 * RGB on the GPU. The constructor compiles the shader pair and uploads the quad's positions,
 * texture coordinates and indices into three GL buffers once. draw then repacks each frame into
 * one single-channel texture and issues an indexed draw. Every method issues GL calls, so
 * construction and drawing need a current GL context on the calling thread. The texture is
 * allocated on the first accepted frame and overwritten in place afterwards.
 */
package com.google.atap.tango.dataset.recorder;

import android.opengl.GLES20;

import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

class YuvTextureRenderer {
    private static final String TAG = YuvTextureRenderer.class.getSimpleName();

    private static final String VERTEX_SHADER =
            "attribute vec4 a_Position;" +
                    "attribute vec2 a_Texcoord;" +
                    "varying vec2 v_Texcoord;" +
                    "void main() {" +
                    "    v_Texcoord  = a_Texcoord.xy;" +
                    "    gl_Position = a_Position;" +
                    "}";

    /**
     * Samples one luminance texture whose top two thirds hold Y rows and bottom third holds chroma
     * rows, reading the left half of each chroma row as v and the right half as u; both are
     * centred by subtracting 0.5 before the fixed-coefficient conversion to RGB. With height 480
     * the texture is 720 rows tall, so 480/720 gives the two-thirds split exactly.
     */
    private static final String PIXEL_SHADER =
            "precision highp float;" +
                    "varying vec2 v_Texcoord;" +
                    "uniform sampler2D u_Texture;" +
                    "const float one_third = 0.333333333;" +
                    "const float two_thirds = 0.666666666;" +
                    "void main() {" +
                    "   highp float y_height = v_Texcoord.y * two_thirds;" +
                    "   highp float uv_height = two_thirds + v_Texcoord.y * one_third;" +
                    "   highp float uv_width = v_Texcoord.x * 0.5;" +
                    "   highp float y = texture2D(u_Texture, vec2(v_Texcoord.x, y_height)).r;" +
                    "   highp float u = texture2D(u_Texture, vec2(0.5 + uv_width, uv_height)).r - 0.5;" +
                    "   highp float v = texture2D(u_Texture, vec2(uv_width, uv_height)).r - 0.5;" +
                    "   highp float r = y + 1.370705 * v;" +
                    "   highp float g = y - 0.337633 * u - 0.698001 * v;" +
                    "   highp float b = y + 1.732446 * u;" +
                    "   gl_FragColor = vec4(r, g, b, 1.0);" +
                    "}";

    // Vertices for the rectangle which paints the YUV texture to. Each vertex consists of 3 elements for the position
    private static final float[] VERTICES = {
        -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f,  1.0f, 0.0f,
           -1.0f,  1.0f, 0.0f
    };
    /**
     * Maps screen corners to texture corners: the left edge samples s = 1 and the right edge s =
     * 0, while the bottom samples t = 1, the last uploaded row, and the top samples t = 0, the
     * first row.
     */
    private static final float[] TEX_COORDS = {
            1.0f, 1.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };
    /**
     * Two triangles, 0-1-2 and 2-3-0, which together cover the whole clip-space square.
     */
    private static final byte[] INDICES = { 0, 1, 2, 2, 3, 0 };

    private int mShaderProgram;

    private int mBuffers[];
    private int mAttrPositionLocation;
    private int mAttrTexCoordLocation;
    private int mTextureId;

    public YuvTextureRenderer() {
        mTextureId = -1;
        mShaderProgram = ShaderHelper.createAndLinkProgram(VERTEX_SHADER, PIXEL_SHADER);

        FloatBuffer vertexData = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexData.put(VERTICES);
        vertexData.position(0);

        FloatBuffer texCoordData = ByteBuffer.allocateDirect(TEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordData.put(TEX_COORDS);
        texCoordData.position(0);

        ByteBuffer indexData = ByteBuffer.allocateDirect(INDICES.length)
                .order(ByteOrder.nativeOrder());
        indexData.put(INDICES);
        indexData.position(0);

        mBuffers = new int[3];
        glGenBuffers(3, mBuffers, 0);

        glBindBuffer(GL_ARRAY_BUFFER, mBuffers[0]);
        // Sizes are in bytes, so float counts are multiplied by four: 12 floats give 48 bytes here
        // and 8 give 32 below, while the index buffer holds 6 one-byte indices.
        glBufferData(GL_ARRAY_BUFFER, vertexData.capacity() * 4, vertexData, GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, mBuffers[1]);
        glBufferData(GL_ARRAY_BUFFER, texCoordData.capacity() * 4, texCoordData, GL_STATIC_DRAW);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, mBuffers[2]);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexData.capacity(), indexData, GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        glUseProgram(mShaderProgram);
        mAttrPositionLocation = glGetAttribLocation(mShaderProgram, "a_Position");
        mAttrTexCoordLocation = glGetAttribLocation(mShaderProgram, "a_Texcoord");
    }

    /**
     * Creates a texture containing the image data as a concatenated list of the three planes, necessary for the
     * YUV image decoding in the shader
     */
    void updateTextures(TangoImageBuffer frame) {
        // Input is a Y plane followed by interleaved chroma bytes
        int width = frame.width;
        int height = frame.height;
        // Chroma dimensions round up, so an odd size still gets a chroma sample for its last
        // column or row; a width of 5 gives 3.
        int cWidth = (width + 1) >> 1;
        int cHeight = (height + 1) >> 1;
        int ySize = width * height;
        // For 640 by 480 this gives ySize 307200 and cSize 153600, so a frame must be exactly
        // 460800 bytes; any other length returns early and leaves the texture untouched.
        int cSize = width * cHeight;

        int size = ySize + cSize;
        ByteBuffer bb = frame.data;
        bb.position(0);

        if (bb.remaining() != size) {
            // Data does not have the expected YUV 420 size, reject
            return;
        }

        // Copy Y plane.
        ByteBuffer yuvPlanar = ByteBuffer.allocateDirect(size);

        for (int i = 0; i < ySize; i++) {
            yuvPlanar.put(i, bb.get(i));
        }
        // Copy U and V bytes deinterleaved.
        for (int i = 0; i < cHeight; i++) {
            for (int j = 0; j < cWidth; j++) {
                int index = i * cWidth + j;
                // Each interleaved pair at index*2 is split across the same chroma row: its first
                // byte goes to column j and its second to column j + width/2. Each row of the
                // chroma region therefore holds one plane in its left half and the other in its
                // right half, which is where the shader samples v and u.
                int planarIndex = i * width + j;
                yuvPlanar.put(ySize + planarIndex, bb.get(ySize + index * 2));
                yuvPlanar.put(ySize + planarIndex + width / 2, bb.get(ySize + index * 2 + 1));
            }
        }
        yuvPlanar.position(0);

        // Create Texture
        if (mTextureId < 0) {
            int[] textures = new int[1];
            glGenTextures(1, textures, 0);

            glBindTexture(GL_TEXTURE_2D, textures[0]);
            // Nearest filtering keeps each sample a single stored byte instead of a blend of
            // neighbouring bytes.
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            bb.position(0);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width, height + cHeight, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, yuvPlanar);

            mTextureId = textures[0];
        } else {
            glBindTexture(GL_TEXTURE_2D, mTextureId);
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height + cHeight, GL_LUMINANCE, GL_UNSIGNED_BYTE, yuvPlanar);
        }
    }

    public void draw(TangoImageBuffer image) {
        // Set the shader program and the texture
        glUseProgram(mShaderProgram);

        image.data.position(0);

        // If the frame is rejected, nothing is uploaded and the draw below uses whichever texture
        // is currently bound.
        updateTextures(image);

        // Feed the vertex and texture coordinates to the shader
        glBindBuffer(GL_ARRAY_BUFFER, mBuffers[0]);
        // The final argument is a byte offset into the bound buffer rather than a client array,
        // since the data already lives in mBuffers.
        glVertexAttribPointer(mAttrPositionLocation, 3, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(mAttrPositionLocation);

        glBindBuffer(GL_ARRAY_BUFFER, mBuffers[1]);
        glVertexAttribPointer(mAttrTexCoordLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(mAttrTexCoordLocation);

        // Draw the texture to both triangles
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, mBuffers[2]);
        // The offset 0 likewise refers to the element buffer bound just above, read as unsigned
        // bytes to match INDICES.
        glDrawElements(GL_TRIANGLES, INDICES.length, GL_UNSIGNED_BYTE , 0);
    }
}
