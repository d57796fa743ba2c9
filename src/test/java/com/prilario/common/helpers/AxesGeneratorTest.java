package com.prilario.common.helpers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AxesGeneratorTest {

    @Test
    public void axesAreTubesAlongTheirAxesInTheirColours() {
        AxesGenerator axes = new AxesGenerator(RuntimeEnvironment.getApplication());
        float[] vertices = new float[384 * 3];
        axes.generateVertices()[0].get(vertices);
        float[] texCoords = new float[384 * 2];
        axes.generateTextureCoordinates()[0].get(texCoords);
        Bitmap bitmap = axes.generateBitmap()[0];

        for (int i = 0; i < 384; i++) {
            // Vertices 0-131: the green y axis; 132-245: the red x axis; 246-383: the blue z axis.
            int axis = i < 132 ? 1 : i < 246 ? 0 : 2;
            int colour = i < 132 ? Color.GREEN : i < 246 ? Color.RED : Color.BLUE;
            for (int c = 0; c < 3; c++) {
                float coordinate = Math.abs(vertices[i * 3 + c]);
                assertEquals("vertex " + i, c == axis ? 1 : 0.01f, coordinate, c == axis ? 0 : 0.0101f);
            }
            assertEquals("vertex " + i, colour, bitmap.getPixel((int) (texCoords[i * 2] * 3), 0));
            assertEquals(texCoords[i * 2], texCoords[i * 2 + 1], 0);
            assertEquals(i, axes.generateWideIndices()[0].get(i));
            assertEquals(i, axes.generateShortIndices()[0].get(i));
        }
    }
}
