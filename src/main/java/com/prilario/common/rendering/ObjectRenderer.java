package com.prilario.common.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Render one mesh with OpenGL ES 2.0: a texture, Lambert lighting and an optional highlight.
 */
public class ObjectRenderer {

    /**
     * How the object is blended with what is already drawn; without one it is drawn opaque.
     */
    public enum BlendMode {
        // Blend by the material's alpha: source alpha, one minus source alpha.
        SourceAlpha
    }

    private static final String VERTEX_SHADER_NAME = "shaders/object.vert";
    private static final String FRAGMENT_SHADER_NAME = "shaders/object.frag";

    private static final int COORDS_PER_VERTEX = 3;
    private static final int COORDS_PER_TEX_COORD = 2;

    private int mProgram;
    private final int[] mBuffers = new int[4];
    private final int[] mTextures = new int[1];
    private int mIndexCount;

    private int mModelViewUniform;
    private int mModelViewProjectionUniform;
    private int mTextureUniform;
    private int mLightingParametersUniform;
    private int mMaterialParametersUniform;
    private int mPositionAttribute;
    private int mNormalAttribute;
    private int mTexCoordAttribute;

    private final float[] mModelMatrix = new float[16];
    private final float[] mModelViewMatrix = new float[16];
    private final float[] mModelViewProjectionMatrix = new float[16];
    private final float[] mViewLightDirection = new float[4];

    private BlendMode mBlendMode = null;

    private float mAmbient;
    private float mDiffuse;
    private float mAlpha = 1f;
    private float mSpecular;

    public ObjectRenderer() {
        Matrix.setIdentityM(mModelMatrix, 0);
    }

    /**
     * Compile the shaders and upload the mesh and its texture. Must be called on the GL thread.
     *
     * @param bitmap The texture; null draws the mesh plain white.
     */
    public void createOnGlThread(Context context, FloatBuffer vertices, FloatBuffer texCoords,
                                 FloatBuffer normals, ShortBuffer indices, Bitmap bitmap) throws IOException {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(context, GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_NAME));
        GLES20.glAttachShader(mProgram, loadShader(context, GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_NAME));
        GLES20.glLinkProgram(mProgram);

        mModelViewUniform = GLES20.glGetUniformLocation(mProgram, "u_ModelView");
        mModelViewProjectionUniform = GLES20.glGetUniformLocation(mProgram, "u_ModelViewProjection");
        mTextureUniform = GLES20.glGetUniformLocation(mProgram, "u_Texture");
        mLightingParametersUniform = GLES20.glGetUniformLocation(mProgram, "u_LightingParameters");
        mMaterialParametersUniform = GLES20.glGetUniformLocation(mProgram, "u_MaterialParameters");
        mPositionAttribute = GLES20.glGetAttribLocation(mProgram, "a_Position");
        mNormalAttribute = GLES20.glGetAttribLocation(mProgram, "a_Normal");
        mTexCoordAttribute = GLES20.glGetAttribLocation(mProgram, "a_TexCoord");

        // Buffers: vertices, texture coordinates, normals and 16-bit indices.
        GLES20.glGenBuffers(mBuffers.length, mBuffers, 0);
        uploadBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0], vertices, vertices.limit() * 4);
        uploadBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[1], texCoords, texCoords.limit() * 4);
        uploadBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[2], normals, normals.limit() * 4);
        uploadBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBuffers[3], indices, indices.limit() * 2);
        mIndexCount = indices.limit();

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.setPixel(0, 0, Color.WHITE);
        }
        // Nearest texel, clamped, no mipmaps: a texture of a few pixels keeps its colours apart.
        GLES20.glGenTextures(1, mTextures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void setBlendMode(BlendMode blendMode) {
        mBlendMode = blendMode;
    }

    /**
     * The order is the one ComplexObjectRenderer.computeMaterialProperties gives.
     */
    public void setMaterialProperties(float ambient, float diffuse, float alpha, float specular) {
        mAmbient = ambient;
        mDiffuse = diffuse;
        mAlpha = alpha;
        mSpecular = specular;
    }

    /**
     * The model matrix, scaled uniformly by scale.
     */
    public void updateModelMatrix(float[] modelMatrix, float scale) {
        Matrix.scaleM(mModelMatrix, 0, modelMatrix, 0, scale, scale, scale);
    }

    public void draw(float[] cameraView, float[] cameraPerspective, float[] lightDirection) {
        Matrix.multiplyMM(mModelViewMatrix, 0, cameraView, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mModelViewProjectionMatrix, 0, cameraPerspective, 0, mModelViewMatrix, 0);
        Matrix.multiplyMV(mViewLightDirection, 0, cameraView, 0, lightDirection, 0);

        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
        GLES20.glUniform1i(mTextureUniform, 0);

        GLES20.glUniformMatrix4fv(mModelViewUniform, 1, false, mModelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(mModelViewProjectionUniform, 1, false, mModelViewProjectionMatrix, 0);
        GLES20.glUniform4fv(mLightingParametersUniform, 1, mViewLightDirection, 0);
        GLES20.glUniform4f(mMaterialParametersUniform, mAmbient, mDiffuse, mSpecular,
                mBlendMode == null ? 1f : mAlpha);

        enableAttribute(mPositionAttribute, mBuffers[0], COORDS_PER_VERTEX);
        enableAttribute(mTexCoordAttribute, mBuffers[1], COORDS_PER_TEX_COORD);
        enableAttribute(mNormalAttribute, mBuffers[2], COORDS_PER_VERTEX);

        if (mBlendMode != null) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBuffers[3]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(mPositionAttribute);
        GLES20.glDisableVertexAttribArray(mTexCoordAttribute);
        GLES20.glDisableVertexAttribArray(mNormalAttribute);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Free the program, the buffers and the texture. Must be called on the GL thread.
     */
    public void clear() {
        GLES20.glDeleteProgram(mProgram);
        GLES20.glDeleteBuffers(mBuffers.length, mBuffers, 0);
        GLES20.glDeleteTextures(1, mTextures, 0);
    }

    private static void uploadBuffer(int target, int bufferId, Buffer data, int byteCount) {
        data.rewind();
        GLES20.glBindBuffer(target, bufferId);
        GLES20.glBufferData(target, byteCount, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(target, 0);
    }

    private static void enableAttribute(int attribute, int bufferId, int size) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        GLES20.glVertexAttribPointer(attribute, size, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(attribute);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private static int loadShader(Context context, int type, String assetName) throws IOException {
        String source;
        try (InputStream inputStream = context.getAssets().open(assetName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int read; (read = inputStream.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, read);
            }
            source = bytes.toString("UTF-8");
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IOException("Cannot compile " + assetName + ": " + log);
        }
        return shader;
    }
}
