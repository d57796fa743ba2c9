package com.prilario.common.rendering;

import android.content.Context;
import android.graphics.Bitmap;

import de.javagl.obj.Mtl;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjSplitting;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Render {@link Obj} objects.
 */
public class ComplexObjectRenderer {

    private static final String TAG = ComplexObjectRenderer.class.getSimpleName();

    /**
     * The layout is [minX, minY, minZ, maxX, maxY, maxZ].
     */
    private float[] mBoundingBox = new float[3 * 2];
    /**
     * The layout differs from mBoundingBox: it holds (negative, positive) pairs per axis, [-x, +x,
     * -y, +y, -z, +z].
     */
    private float[] mAxisBasedBoundingBox = new float[3 * 2];

    private final List<ObjectRenderer> objectRenderers = new ArrayList<>();

    public void clear() {
        for (ObjectRenderer renderer : objectRenderers) {
            renderer.clear();
        }
        objectRenderers.clear();
    }

    // Create from assets
    public void createFromBuffers(Context context,
                                  FloatBuffer[] vertices, FloatBuffer[] texCoords, FloatBuffer[] normals,
                                  ShortBuffer[] indices, Bitmap[] bitmaps) throws IOException {
        // The loop is driven by indices.length. Every other array must have at least as many
        // elements, and element i of each array goes to the same renderer.
        for (int i = 0; i < indices.length; i++) {
            // Create object
            createRenderer(context, vertices[i], texCoords[i], normals[i], indices[i], bitmaps[i]);
        }
    }

    // Create from OBJs
    public void createRenderers(Context context, Obj obj, Mtl mtl, Bitmap bitmap) throws IOException {
        // The box spans the whole model, all its parts after a split.
        updateBoundingBox(ObjData.getVertices(obj));

        // 65000 is below 65536, so after splitting each part's indices fit into the 16 bits they
        // are narrowed to below.
        if (obj.getNumVertices() > 65000) {
            List<Obj> objArrayList = ObjSplitting.splitByMaxNumVertices(obj, 65000);
            for (int i = 0;  i < objArrayList.size(); i++) {
                obj = objArrayList.get(i);
                // The original face indices will be extracted first.
                // Quads will be broken into triangles!
                IntBuffer wideIndices = ObjData.getFaceVertexIndices(obj, 3);

                FloatBuffer vertices = ObjData.getVertices(obj);

                // If there's no UV coordinates, generate them.
                FloatBuffer texCoords = ObjData.getTexCoords(obj, 2);
                if (texCoords.limit() == 0) {
                    // Positions have 3 floats per vertex and texture coordinates 2. For example,
                    // 300 vertex floats means 100 vertices and 200 texture floats.
                    texCoords = generateTextureCoordinates(vertices.limit() * 2 / 3);
                }

                // If there's no vertex normals, generate them.
                FloatBuffer normals = ObjData.getNormals(obj);
                if (normals.limit() == 0) {
                    normals = generateVertexNormals(wideIndices, vertices);
                }

                // Each short index takes 2 bytes. The (short) cast keeps the low 16 bits, so index
                // 40000 is stored as -25536 with the same bit pattern.
                ShortBuffer indices = ByteBuffer
                        .allocateDirect(wideIndices.limit() * 2)
                        .order(ByteOrder.nativeOrder())
                        .asShortBuffer();
                // Narrow the indices to 16-bit shorts.
                while (wideIndices.hasRemaining()) {
                    indices.put((short) wideIndices.get());
                }
                // Rewind so readers start at the first index.
                indices.rewind();

                // Each part gets a texture of its own.
                Bitmap partBitmap = bitmap;
                if (bitmap != null) {
                    partBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                }
                createRenderer(context, vertices, texCoords, normals, indices, partBitmap);
            }
        } else {
            // The original face indices will be extracted first.
            // Quads will be broken into triangles!
            IntBuffer wideIndices = ObjData.getFaceVertexIndices(obj, 3);

            FloatBuffer vertices = ObjData.getVertices(obj);

            // If there's no UV coordinates, generate them.
            FloatBuffer texCoords = ObjData.getTexCoords(obj, 2);
            if (texCoords.limit() == 0) {
                texCoords = generateTextureCoordinates(vertices.limit() * 2 / 3);
            }

            // If there's no vertex normals, generate them.
            FloatBuffer normals = ObjData.getNormals(obj);
            if (normals.limit() == 0) {
                normals = generateVertexNormals(wideIndices, vertices);
            }

            ShortBuffer indices = ByteBuffer
                    .allocateDirect(wideIndices.limit() * 2)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();
            // Narrow the indices to 16-bit shorts.
            while (wideIndices.hasRemaining()) {
                indices.put((short) wideIndices.get());
            }
            indices.rewind();

            createRenderer(context, vertices, texCoords, normals, indices, bitmap);
        }
    }

    /**
     * Each call starts from zero, not from the first vertex, so the box describes only the latest
     * buffer and always contains the origin. For example, x values all in [2, 5] give minX 0 and
     * maxX 5. The limit must be a multiple of 3. The buffer is left at position 0.
     */
    public void updateBoundingBox(FloatBuffer vertices) {
        for (int i = 0; i < mBoundingBox.length; i++) {
            mBoundingBox[i] = 0;
        }
        int array_size = vertices.limit();
        float[] temp_vertices = new float[array_size];
        vertices.rewind();
        vertices.get(temp_vertices);

        for (int i = 0; i < array_size; i += 3) {
            // < Determine the extremes of coordinates >
            float x = temp_vertices[i];
            float y = temp_vertices[i + 1];
            float z = temp_vertices[i + 2];
            if (x < mBoundingBox[0]) mBoundingBox[0] = x;
            if (y < mBoundingBox[1]) mBoundingBox[1] = y;
            if (z < mBoundingBox[2]) mBoundingBox[2] = z;
            if (x > mBoundingBox[3]) mBoundingBox[3] = x;
            if (y > mBoundingBox[4]) mBoundingBox[4] = y;
            if (z > mBoundingBox[5]) mBoundingBox[5] = z;
        }
        vertices.rewind();
    }

    /**
     * Every axis gets the same extent. For example, averageSize 1.5 gives -3 and 3 on x, y and z.
     */
    public void updateAxisBasedBoundingBox(float averageSize) {
        for (int i = 0; i < mAxisBasedBoundingBox.length; i++) {
            mAxisBasedBoundingBox[i] = 0;
        }
        // Negative
        mAxisBasedBoundingBox[0] = -averageSize * 2;
        // Positive
        mAxisBasedBoundingBox[1] = averageSize * 2;
        // Negative
        mAxisBasedBoundingBox[2] = -averageSize * 2;
        // Positive
        mAxisBasedBoundingBox[3] = averageSize * 2;
        // Negative
        mAxisBasedBoundingBox[4] = -averageSize * 2;
        // Positive
        mAxisBasedBoundingBox[5] = averageSize * 2;
    }

    /**
     * Returns the unit normal of (B - A) x (C - A), so swapping the winding flips its sign. A =
     * (0,0,0), B = (1,0,0), C = (0,1,0) gives (0,0,1).
     */
    public float[] computeVertexNormal(float[] vertexA, float[] vertexB, float[] vertexC) {
        // Split the arrays into nine coordinates for readability.
        float x1 = vertexA[0];
        float y1 = vertexA[1];
        float z1 = vertexA[2];
        float x2 = vertexB[0];
        float y2 = vertexB[1];
        float z2 = vertexB[2];
        float x3 = vertexC[0];
        float y3 = vertexC[1];
        float z3 = vertexC[2];

        // Represent two edges of the triangle as vectors.
        float vector1X = x2 - x1;
        float vector1Y = y2 - y1;
        float vector1Z = z2 - z1;
        float vector2X = x3 - x1;
        float vector2Y = y3 - y1;
        float vector2Z = z3 - z1;

        // Calculate normal (cross-product)
        float normalX = vector1Y * vector2Z - vector1Z * vector2Y;
        float normalY = vector1Z * vector2X - vector1X * vector2Z;
        float normalZ = vector1X * vector2Y - vector1Y * vector2X;

        // Length
        float length = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);

        // Normalize and attach
        // Note that this normal is not the final vertex normal attached to the vertices.
        float[] computedVertexNormal = new float[3];
        // A degenerate triangle (repeated or collinear points) has length 0, which makes every
        // component NaN.
        computedVertexNormal[0] = normalX / length;
        computedVertexNormal[1] = normalY / length;
        computedVertexNormal[2] = normalZ / length;
        return computedVertexNormal;
    }

    private void createRenderer(Context context, FloatBuffer vertices,
                                FloatBuffer texCoords, FloatBuffer normals, ShortBuffer indices, Bitmap bitmap) throws IOException {
        // Create object
        ObjectRenderer objectRenderer = new ObjectRenderer();
        // The renderer is added only after createOnGlThread returns, so a throw leaves the list
        // unchanged.
        objectRenderer.createOnGlThread(context, vertices, texCoords, normals, indices, bitmap);
        objectRenderers.add(objectRenderer);
    }

    public void draw(float[] cameraView, float[] cameraPerspective, float[] lightDirection) {
        for (ObjectRenderer renderer : objectRenderers) {
            renderer.draw(cameraView, cameraPerspective, lightDirection);
        }
    }

    public void setBlendMode(ObjectRenderer.BlendMode blendMode) {
        for (ObjectRenderer renderer : objectRenderers) {
            renderer.setBlendMode(blendMode);
        }
    }

    public void  setMaterialProperties(
            float ambientIntensity, float diffuseIntensity, float alphaValue, float specularIntensity) {
        for (ObjectRenderer renderer : objectRenderers) {
            renderer.setMaterialProperties(ambientIntensity, diffuseIntensity, alphaValue, specularIntensity);
        }
    }

    public void updateModelMatrix(float[] modelMatrix, float scale){
        for (ObjectRenderer renderer : objectRenderers) {
            renderer.updateModelMatrix(modelMatrix, scale);
        }
    }

    /**
     * The order is ambient, diffuse, alpha, specular, matching setMaterialProperties. Ambient and
     * diffuse are RGB means: Ka (0.2, 0.4, 0.6) gives 0.4.
     */
    public float[] computeMaterialProperties(Mtl mtl) {
        float[] materialProperties = new float[4];
        if (mtl == null) {
            // Default material values for objects without a material.
            materialProperties[0] = 0.3F;
            materialProperties[1] = 1f;
            materialProperties[2] = 1f;
            materialProperties[3] = 6f;
        } else {
            // Ambient and Diffuse are computed based on Ka and Kd.
            // Alpha and Specular are unused.
            materialProperties[0] = (mtl.getKa().get(0) + mtl.getKa().get(1) + mtl.getKa().get(2)) / 3;
            materialProperties[1] = (mtl.getKd().get(0) + mtl.getKd().get(1) + mtl.getKd().get(2)) / 3;
            materialProperties[2] = 0;
            materialProperties[3] = 0;
        }
        return materialProperties;
    }

    // Generate placeholder texture coordinates for the models without them.
    public FloatBuffer generateTextureCoordinates(int size) {
        // size counts floats, not vertices. All coordinates are 0, so every vertex samples the
        // same texel.
        float[] array = new float[size];
        for (int i = 0; i < size; i++) {
            array[i] = 0f;
        }
        // Float.SIZE is in bits (32), so dividing by 8 gives 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(size * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(array);
        buffer.position(0);
        buffer.rewind();
        return buffer;
    }

    // If the Obj contains no vertex normals, in the form as a 3D float buffer by ObjData.getNormals,
    // this method will generate its vertex normals,
    // calculated based on face normals (which are, in turn, calculated base on cross products).
    public FloatBuffer generateVertexNormals(IntBuffer indices, FloatBuffer vertices) {
        // Create three arrays to store data
        // Indices Obj file
        int[] indicesArray = new int[indices.limit()];
        // The indices must form triangles (length a multiple of 3), and each index must be below
        // vertices.limit() / 3. Both buffers are read from position 0 and rewound again at the
        // end.
        indices.rewind();
        indices.get(indicesArray);
        // Vertices Obj file
        float[] verticesArray = new float[vertices.limit()];
        vertices.rewind();
        vertices.get(verticesArray);
        // Vertex normals Obj file (calculated)
        float[] normalsArray = new float[verticesArray.length];
        // Add each face normal to the normals of the face's three vertices.
        for (int i = 0; i < indicesArray.length; i = i + 3) {
            // Vertex coordinates parameters
            float x, y, z;

            // Vertex A coordinates
            x = verticesArray[indicesArray[i] * 3];
            y = verticesArray[indicesArray[i] * 3 + 1];
            z = verticesArray[indicesArray[i] * 3 + 2];
            float[] vertexA = {x, y, z};
            // Vertex B coordinates
            x = verticesArray[indicesArray[i + 1] * 3];
            y = verticesArray[indicesArray[i + 1] * 3 + 1];
            z = verticesArray[indicesArray[i + 1] * 3 + 2];
            float[] vertexB = {x, y, z};
            // Vertex C coordinates
            x = verticesArray[indicesArray[i + 2] * 3];
            y = verticesArray[indicesArray[i + 2] * 3 + 1];
            z = verticesArray[indicesArray[i + 2] * 3 + 2];
            float[] vertexC = {x, y, z};

            float[] faceNormal = computeVertexNormal(vertexA, vertexB, vertexC);

            // Unit face normals are summed, so every adjacent face counts equally regardless of
            // its area.
            normalsArray[indicesArray[i] * 3] += faceNormal[0];
            normalsArray[indicesArray[i] * 3 + 1] += faceNormal[1];
            normalsArray[indicesArray[i] * 3 + 2] += faceNormal[2];
            normalsArray[indicesArray[i + 1] * 3] += faceNormal[0];
            normalsArray[indicesArray[i + 1] * 3 + 1] += faceNormal[1];
            normalsArray[indicesArray[i + 1] * 3 + 2] += faceNormal[2];
            normalsArray[indicesArray[i + 2] * 3] += faceNormal[0];
            normalsArray[indicesArray[i + 2] * 3 + 1] += faceNormal[1];
            normalsArray[indicesArray[i + 2] * 3 + 2] += faceNormal[2];
        }

        // Normalize each vertex normal in the array.
        for (int i = 0; i < normalsArray.length; i += 3) {
            // A vertex used by no face, or whose face normals cancel, has length 0 and gets NaN
            // components.
            float length = (float) Math.sqrt(normalsArray[i] * normalsArray[i] + normalsArray[i + 1] * normalsArray[i + 1] + normalsArray[i + 2] * normalsArray[i + 2]);
            normalsArray[i] /= length;
            normalsArray[i + 1] /= length;
            normalsArray[i + 2] /= length;
        }

        FloatBuffer buffer = ByteBuffer.allocateDirect(normalsArray.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(normalsArray);
        buffer.position(0);

        indices.rewind();
        vertices.rewind();
        buffer.rewind();

        return buffer;
    }

    /**
     * Returns the internal array itself, so caller changes alter this object's state.
     */
    public float[] getBoundingBox() {
        return mBoundingBox;
    }

    /**
     * Returns the internal array itself, so caller changes alter this object's state.
     */
    public float[] getAxisBasedBoundingBox() {
        return mAxisBasedBoundingBox;
    }
}
