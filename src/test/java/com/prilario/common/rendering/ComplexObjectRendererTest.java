package com.prilario.common.rendering;

import static org.junit.Assert.assertArrayEquals;

import de.javagl.obj.Mtl;
import de.javagl.obj.Mtls;
import de.javagl.obj.Obj;
import de.javagl.obj.Objs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

@RunWith(RobolectricTestRunner.class)
public class ComplexObjectRendererTest {

    private final ComplexObjectRenderer renderer = new ComplexObjectRenderer();

    @Test
    public void boundingBoxOfASplitModelSpansAllItsParts() throws IOException {
        // 66000 vertices: split in two parts; the first triangle lies at x -5, the last at x 7.
        Obj obj = Objs.create();
        for (int i = 0; i < 22000; i++) {
            float x = i == 0 ? -5 : i == 21999 ? 7 : 1;
            obj.addVertex(x, 0, 1);
            obj.addVertex(x, 2, 1);
            obj.addVertex(x, 0, -3);
            obj.addFace(3 * i, 3 * i + 1, 3 * i + 2);
        }
        renderer.createRenderers(RuntimeEnvironment.getApplication(), obj, null, null);
        assertArrayEquals(new float[]{-5, 0, -3, 7, 2, 1}, renderer.getBoundingBox(), 0);
    }

    @Test
    public void boundingBoxHoldsEachAxisExtremesAndTheOrigin() {
        renderer.updateBoundingBox(FloatBuffer.wrap(new float[]{2, -1, 4, 5, -3, 6}));
        assertArrayEquals(new float[]{0, -3, 0, 5, 0, 6}, renderer.getBoundingBox(), 0);
    }

    @Test
    public void generatedVertexDataFollowsTheFaces() {
        // Two faces share the edge 0-1: (0, 1, 2) faces +z, (0, 3, 1) faces +y.
        FloatBuffer vertices = FloatBuffer.wrap(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1});
        float[] normals = new float[12];
        renderer.generateVertexNormals(IntBuffer.wrap(new int[]{0, 1, 2, 0, 3, 1}), vertices).get(normals);
        float h = (float) Math.sqrt(0.5);
        assertArrayEquals(new float[]{0, h, h, 0, h, h, 0, 0, 1, 0, 1, 0}, normals, 1e-6f);

        // The other winding flips the face normal.
        assertArrayEquals(new float[]{0, 0, -1}, renderer.computeVertexNormal(
                new float[]{0, 0, 0}, new float[]{0, 1, 0}, new float[]{1, 0, 0}), 0);

        float[] texCoords = new float[6];
        renderer.generateTextureCoordinates(6).get(texCoords);
        assertArrayEquals(new float[6], texCoords, 0);
    }

    @Test
    public void materialPropertiesAreTheMeansOfKaAndKdOrTheDefaults() {
        Mtl mtl = Mtls.create("material");
        mtl.setKa(0.2f, 0.4f, 0.6f);
        mtl.setKd(0.9f, 0.3f, 0.3f);
        assertArrayEquals(new float[]{0.4f, 0.5f, 0, 0}, renderer.computeMaterialProperties(mtl), 1e-6f);
        assertArrayEquals(new float[]{0.3f, 1, 1, 6}, renderer.computeMaterialProperties(null), 0);
    }
}
