/*
 * Checks the Export menu path end to end under Robolectric: the typed name goes into the Export
 * dialog, the folder picker is answered with a tree Uri of a temporary folder, and the test waits
 * until the "export_progress" fragment is gone. The written OBJ is then compared face by face with
 * the file that was opened, and its texture-coordinate and normal lines are counted. A storage
 * subclass that opens every document read-only makes the export fail, so the test can check the
 * failure toast and that the export stopped.
 */
package com.prilario.free3dgraphingcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;

import documents.FolderDocumentsProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Storage that takes new documents but fails every write, as a full or removed card does. */
    public static class FailingStorage extends FolderDocumentsProvider {
        /**
         * Every document is opened with mode "r", whatever mode the exporter asks for, so creating
         * files still works but each write fails.
         */
        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return super.openDocument(documentId, "r", signal);
        }
    }

    /** Exports through the menu, the Export dialog and the folder picker; returns the model's folder. */
    private File export(ModelViewerActivity activity, String typedName, String expectedName) throws Exception {
        // A test may call this only once, since TemporaryFolder.newFolder throws when "export"
        // already exists.
        File exportFolder = folder.newFolder("export");
        exportTo(activity, typedName, TestApp.exportFolder(exportFolder));

        // The exporter puts each model in a folder named after it, with its .obj, .mtl and .png
        // inside.
        File modelFolder = new File(exportFolder, expectedName);
        for (String extension : new String[]{".obj", ".mtl", ".png"}) {
            assertTrue(extension, new File(modelFolder, expectedName + extension).isFile());
        }
        return modelFolder;
    }

    private void exportTo(ModelViewerActivity activity, String typedName, Uri pickedFolder) throws Exception {
        AlertDialog dialog = TestApp.select(activity, "Export");
        ((EditText) dialog.findViewById(R.id.exportEditText)).setText(typedName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        // The Export dialog must have asked for a folder tree; its result is fed back as if the
        // user had picked the folder.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(pickedFolder));
        TestApp.idle();
        // Polls for at most 500 rounds of 10 ms, about five seconds, because the export runs off
        // the main looper and removes the progress fragment when it ends.
        for (int i = 0; i < 500 && activity.getSupportFragmentManager().findFragmentByTag("export_progress") != null; i++) {
            Thread.sleep(10);
            TestApp.idle();
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("export_progress"));
    }

    /** Each face as its three "x y z" corners, in order, with v and vt lines counted. */
    private static Set<List<String>> triangles(List<String> lines) {
        // Vertices are stored in file order, so the 1-based index in an "f" line maps to position
        // index - 1.
        List<String> vertices = new ArrayList<>();
        Set<List<String>> triangles = new HashSet<>();
        for (String line : lines) {
            String[] parts = line.split(" ");
            if (parts[0].equals("v")) {
                // Parsing to float and back makes "0" and "0.0" give the same text, so files that
                // print numbers differently still compare equal.
                vertices.add(Float.parseFloat(parts[1]) + " " + Float.parseFloat(parts[2]) + " " + Float.parseFloat(parts[3]));
            } else if (parts[0].equals("f")) {
                List<String> corners = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) {
                    // Only the part before the first "/" is the vertex index, so "3/7/2" and "3"
                    // give the same corner.
                    corners.add(vertices.get(Integer.parseInt(parts[i].split("/")[0]) - 1));
                }
                // In a set, the order of the faces does not matter, but the order of corners
                // within a face does.
                triangles.add(corners);
            }
        }
        return triangles;
    }

    @Test
    public void openedModelIsExportedUnderTheTypedName() throws Exception {
        File obj = TestApp.write(folder.newFile("tetrahedron.obj"), TestApp.TETRAHEDRON);
        ModelViewerActivity activity = TestApp.start(obj);
        TestApp.playSurface(activity);

        File modelFolder = export(activity, "shape", "shape");

        List<String> lines = Files.readAllLines(new File(modelFolder, "shape.obj").toPath());
        assertEquals("mtllib shape.mtl", lines.get(0));
        assertTrue(lines.contains("usemtl shape"));
        // The exported geometry must match the input as a set of faces, whatever vertex order or
        // number format the exporter uses.
        assertEquals(triangles(Files.readAllLines(obj.toPath())), triangles(lines));
        // 4 triangles × 3 corners give 12 "vt" lines, so each corner gets its own texture
        // coordinate even though the input had none.
        assertEquals(12, lines.stream().filter(line -> line.startsWith("vt ")).count());
        // The normals are generated: at the corner (0, 0, 0) the mean of its three faces' normals.
        assertEquals(3, lines.stream().filter(line -> line.equals("vn -0.57735026 -0.57735026 0.57735026")).count());
        // As with "vt", there is one normal per corner: 4 × 3 = 12.
        assertEquals(12, lines.stream().filter(line -> line.startsWith("vn ")).count());
        List<String> mtl = Files.readAllLines(new File(modelFolder, "shape.mtl").toPath());
        assertEquals("newmtl shape", mtl.get(0));
        assertTrue(mtl.contains("map_Kd shape.png"));
    }

    @Test
    public void emptyNameExportsTheAxesUnderTheHint() throws Exception {
        ModelViewerActivity activity = TestApp.start(null);
        TestApp.playSurface(activity);

        // An empty name falls back to "model", which the assertions below take as the name the
        // exporter writes under.
        File modelFolder = export(activity, "", "model");

        List<String> lines = Files.readAllLines(new File(modelFolder, "model.obj").toPath());
        // 384 = 128 × 3, so each of the 128 axis triangles has three vertices of its own and none
        // are shared.
        assertEquals(384, lines.stream().filter(line -> line.startsWith("v ")).count());
        assertEquals(128, lines.stream().filter(line -> line.startsWith("f ")).count());
    }

    @Test
    public void failedWriteIsShownAndStopsTheExport() throws Exception {
        ModelViewerActivity activity = TestApp.start(null);
        TestApp.playSurface(activity);
        File exportFolder = folder.newFolder("export");

        exportTo(activity, "shape", TestApp.exportFolder(exportFolder, FailingStorage.class));

        assertEquals(activity.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast());
        // The failing storage still creates documents, so a missing shape.mtl shows the export
        // stopped at the failed write before it created the material file.
        assertFalse(new File(exportFolder, "shape/shape.mtl").exists());
    }
}
