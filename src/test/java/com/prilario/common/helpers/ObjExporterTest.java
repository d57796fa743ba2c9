package com.prilario.common.helpers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.prilario.free3dgraphingcalculator.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ObjExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void facesAreNumberedOnAcrossSeveralBuffers() throws Exception {
        FloatBuffer[] vertices = {FloatBuffer.wrap(new float[9]), FloatBuffer.wrap(new float[9])};
        FloatBuffer[] texCoords = {FloatBuffer.wrap(new float[6]), FloatBuffer.wrap(new float[6])};
        List<Integer> progress = new ArrayList<>();

        new ObjExporter(RuntimeEnvironment.getApplication(), "parts", TestApp.exportFolder(folder.getRoot()),
                progress::add, vertices, texCoords, vertices, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
                .export();

        List<String> faces = Files.readAllLines(new File(folder.getRoot(), "parts/parts.obj").toPath())
                .stream().filter(line -> line.startsWith("f ")).collect(Collectors.toList());
        assertEquals(List.of("f 1/1/1 2/2/2 3/3/3", "f 4/4/4 5/5/5 6/6/6"), faces);
        assertEquals(List.of(5, 25, 45, 65, 85, 100), progress);
    }
}
