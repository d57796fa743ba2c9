package com.prilario.free3dgraphingcalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import documents.FolderDocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Drives the app as a user and the device would: starts it, opens its menu, plays the GL surface.
 */
public class TestApp {

    public static final String TETRAHEDRON = "v 0 0 0\nv 2 0 0\nv 0 3 0\nv 0 0 -4\n"
            + "f 1 2 3\nf 1 3 4\nf 1 4 2\nf 2 4 3\n";
    public static final String TEXTURED_TETRAHEDRON = "v 0 0 0\nv 2 0 0\nv 0 3 0\nv 0 0 -4\n"
            + "vt 0 0\nvt 1 0\nvt 0 1\nvt 1 1\nusemtl shiny\n"
            + "f 1/1 2/2 3/3\nf 1/1 3/3 4/4\nf 1/1 4/4 2/2\nf 2/2 4/4 3/3\n";

    /** Starts the app, opened with the file when it is not null, as Android would. */
    public static ModelViewerActivity start(File objFile) {
        Intent intent = objFile == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(objFile));
        return Robolectric.buildActivity(ModelViewerActivity.class, intent).setup().get();
    }

    /** Plays the device's part of the GL surface once: created, changed, one frame. */
    public static void playSurface(ModelViewerActivity activity) {
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 640, 480);
        activity.onDrawFrame(null);
    }

    public static Menu menu(ModelViewerActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Selects the menu entry with that title and returns the dialog it shows. */
    public static AlertDialog select(ModelViewerActivity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(item);
                idle();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("No menu entry " + title);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers the storage stand-in and returns the tree Uri of the folder, as the picker gives. */
    public static Uri exportFolder(File folder) {
        return exportFolder(folder, FolderDocumentsProvider.class);
    }

    public static Uri exportFolder(File folder, Class<? extends FolderDocumentsProvider> storage) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "documents.folder";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = "android.permission.MANAGE_DOCUMENTS";
        info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(storage).create(info);
        return DocumentsContract.buildTreeDocumentUri(info.authority, folder.getAbsolutePath());
    }

    public static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
