/*
 * Opens models of different completeness and checks what the activity logs under its
 * "ModelViewerActivity" tag after one created, changed and drawn frame. The log line is the test's
 * only view of what was loaded.
 */
package com.prilario.free3dgraphingcalculator;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ModelViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Keeps only the message text, so comparisons are not affected by log level or throwable.
     */
    private static List<String> appLog() {
        return ShadowLog.getLogsForTag("ModelViewerActivity").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void axesAloneAreDrawn() {
        TestApp.playSurface(TestApp.start(null));
        // With no file opened, the activity logs nothing at all, not even an "Opened" line.
        assertEquals(List.of(), appLog());
    }

    @Test
    public void modelWithMaterialAndTextureIsDrawn() throws IOException {
        File obj = TestApp.write(folder.newFile("cube.obj"), "mtllib cube.mtl\n" + TestApp.TEXTURED_TETRAHEDRON);
        TestApp.write(folder.newFile("cube.mtl"), "newmtl shiny\nKa 0.2 0.4 0.6\nKd 1 0 0\nmap_Kd skin.png\n");
        Bitmap skin = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        skin.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(folder.newFile("skin.png"))) {
            skin.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        TestApp.playSurface(TestApp.start(obj));

        // The bounding box is min x, y, z, then max x, y, z over the four vertices: x runs from 0
        // to 2, y from 0 to 3, z from -4 to 0.
        assertEquals(List.of("Opened " + android.net.Uri.fromFile(obj) + ": 4 vertices, 4 triangles,"
                + " material shiny, texture skin.png, bounding box [0.0, 0.0, -4.0, 2.0, 3.0, 0.0]"), appLog());
    }

    @Test
    public void modelWithoutMaterialTexCoordsOrNormalsIsDrawn() throws IOException {
        // No missing.mtl is written, so the reference cannot be resolved; the model must still
        // load, with "material none".
        File obj = TestApp.write(folder.newFile("tetrahedron.obj"), "mtllib missing.mtl\n" + TestApp.TETRAHEDRON);

        TestApp.playSurface(TestApp.start(obj));

        assertEquals(List.of("Opened " + android.net.Uri.fromFile(obj) + ": 4 vertices, 4 triangles,"
                + " material none, texture none, bounding box [0.0, 0.0, -4.0, 2.0, 3.0, 0.0]"), appLog());
    }
}
