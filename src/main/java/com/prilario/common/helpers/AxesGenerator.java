package com.prilario.common.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Builds the axes model: vertex positions from the "axes.txt" asset, generated texture coordinates
 * that pick one colour from a 3-pixel texture, and one index per vertex.
 */
public class AxesGenerator {

    // Number of vertices in the axes model; each vertex has 3 coordinates.
    private static final int VERTICES_COUNT = 384;

    // Texture coordinate indices where the axis colour changes:
    // below GREEN_TO_RED_CHANGE: green; below RED_TO_BLUE_CHANGE: red; the rest: blue.
    private static final int GREEN_TO_RED_CHANGE = 264;
    private static final int RED_TO_BLUE_CHANGE = 492;

    private float[] mVerticesArray;
    private int[] mWideIndicesArray;
    private short[] mIndicesArray;
    private float[] mTexCoordsArray;
    private Bitmap mBitmap;

    public AxesGenerator(Context context) {
        // Initialize Axes Data
        initializeAxesData(context);
    }

    /**
     * Generate the vertices array for the shape.
     *
     * @return The Buffer[] of FloatBuffer for the vertices
     */
    public FloatBuffer[] generateVertices() {
        FloatBuffer[] verticesBuffers = new FloatBuffer[1];

        // < 4 bytes/float * 3 coordinates/vertex * 384 vertices = 4608 >
        verticesBuffers[0] = ByteBuffer
                .allocateDirect(1536 * 3)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer();
        // The buffer holds exactly VERTICES_COUNT * 3 floats, so changing VERTICES_COUNT means
        // changing this allocation too; a larger array makes put() throw BufferOverflowException.
        verticesBuffers[0].put(mVerticesArray);
        // put() leaves the position at the end; reset it so consumers read from the first element.
        verticesBuffers[0].position(0);
        verticesBuffers[0].rewind();

        return verticesBuffers;
    }

    /**
     * Generate the texture coordinates for the shape.
     *
     * @return The Buffer[] of FloatBuffer for the texture coordinates
     */
    public FloatBuffer[] generateTextureCoordinates() {
        FloatBuffer[] texCoordsBuffers = new FloatBuffer[1];

        // < 4 bytes/float * 2 coordinates/vertex * 384 vertices = 3072 >
        texCoordsBuffers[0] = ByteBuffer
                .allocateDirect(1024 * 3)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer();
        // 1024 * 3 bytes is 768 floats, the exact length of mTexCoordsArray.
        texCoordsBuffers[0].put(mTexCoordsArray);
        texCoordsBuffers[0].position(0);
        texCoordsBuffers[0].rewind();

        return texCoordsBuffers;
    }

    /**
     * Generate the int indices array for the shape.
     *
     * @return The Buffer[] of IntBuffer for the int indices
     */
    public IntBuffer[] generateWideIndices() {
        IntBuffer[] indexBuffer = new IntBuffer[1];

        // < 4 bytes/int * 384 vertices = 1536 >
        indexBuffer[0] = ByteBuffer
                .allocateDirect(512 * 3)
                .order(ByteOrder.nativeOrder())
                .asIntBuffer();
        indexBuffer[0].put(mWideIndicesArray);
        indexBuffer[0].position(0);
        indexBuffer[0].rewind();

        return indexBuffer;
    }

    /**
     * Generate the short int indices array for the shape.
     * The Axes obj file is small, it does not exceed the short int limit.
     *
     * @return The Buffer[] of ShortBuffer for the short int indices
     */
    public ShortBuffer[] generateShortIndices() {
        ShortBuffer[] indexBuffer = new ShortBuffer[1];

        // < 2 bytes/short * 384 vertices = 768 >
        indexBuffer[0] = ByteBuffer
                .allocateDirect(256 * 3)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        // The largest index is 383, so no value needs more than 16 bits.
        indexBuffer[0].put(mIndicesArray);
        indexBuffer[0].position(0);
        indexBuffer[0].rewind();

        return indexBuffer;
    }

    /**
     * Generate the bitmap for the shape.
     *
     * @return The Bitmap[] for the texture
     */
    public Bitmap[] generateBitmap() {
        Bitmap[] bitmaps = new Bitmap[1];
        bitmaps[0] = mBitmap;
        return bitmaps;
    }

    /**
     * All arrays are sized from VERTICES_COUNT before parsing. More than 384 "v" lines overflow
     * mVerticesArray. Fewer leave the remaining coordinates at 0.
     */
    private void initializeAxesData(Context context) {
        mVerticesArray = new float[VERTICES_COUNT * 3];
        mTexCoordsArray = new float[VERTICES_COUNT * 2];
        mWideIndicesArray = new int[VERTICES_COUNT];
        mIndicesArray = new short[VERTICES_COUNT];

        AssetManager assetManager = context.getAssets();

        try (InputStream inputStream = assetManager.open("axes.txt");
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {

            int verticesArrayPos = 0;
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Elements are split on single spaces. Two adjacent spaces give an empty element,
                // and Float.parseFloat then throws.
                String[] lineElements = line.split(" ", -1);

                // Only "v" lines are read; every other line is ignored.
                switch (lineElements[0]) {
                    case "v":
                        // This is a vertex coordinates definition line.
                        mVerticesArray[verticesArrayPos] = Float.parseFloat(lineElements[1]);
                        verticesArrayPos++;
                        mVerticesArray[verticesArrayPos] = Float.parseFloat(lineElements[2]);
                        verticesArrayPos++;
                        mVerticesArray[verticesArrayPos] = Float.parseFloat(lineElements[3]);
                        verticesArrayPos++;
                        break;
                }
            }

        } catch (Exception e) {
            // Any read or parse failure stops loading here. Coordinates already parsed are kept
            // and the rest stay 0.
            e.printStackTrace();
        }

        // The texture is 3 pixels wide: red, green, blue.
        for (int i = 0; i < mTexCoordsArray.length; i++) {
            // The thresholds are flat float indices with 2 floats per vertex, and u and v get the
            // same value. Vertices 0-131 are green, 132-245 red, 246-383 blue. A u of 0.25, 0.5 or
            // 0.75 falls inside pixel 0, 1 or 2 respectively.
            if (i < GREEN_TO_RED_CHANGE) {
                // Green
                mTexCoordsArray[i] = 0.5f;
            } else if (i < RED_TO_BLUE_CHANGE) {
                // Red
                mTexCoordsArray[i] = 0.25f;
            } else {
                // Blue
                mTexCoordsArray[i] = 0.75f;
            }
        }

        // Vertices are not shared: index i always refers to vertex i.
        for (int i = 0; i < mWideIndicesArray.length; i++) {
            mWideIndicesArray[i] = i;
        }

        for (int i = 0; i < mIndicesArray.length; i++) {
            mIndicesArray[i] = (short) i;
        }

        // The pixel order must match the u values chosen above: red at 0.25, green at 0.5, blue at
        // 0.75.
        mBitmap = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        mBitmap.setPixel(0, 0, Color.rgb(255, 0, 0));
        mBitmap.setPixel(1, 0, Color.rgb(0, 255, 0));
        mBitmap.setPixel(2, 0, Color.rgb(0, 0, 255));
    }
}
