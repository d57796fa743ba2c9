/*
 * Starts the activity with no file and checks that its content view is a GLSurfaceView. It also
 * checks that its menu has three entries, in a fixed order, each showing a dialog that is held by
 * a fragment with a known tag.
 */
package com.prilario.free3dgraphingcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.view.Menu;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelViewerActivityTest {

    @Test
    public void startShowsTheViewAndTheMenuOpensEachDialog() {
        ModelViewerActivity activity = TestApp.start(null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);

        Menu menu = TestApp.menu(activity);
        assertEquals(3, menu.size());
        String[] titles = {"Settings", "Export", "Upgrade"};
        // The Settings dialog's title is not checked, so null skips that assertion.
        String[] dialogTitles = {null, "Export the model as OBJ", "Upgrade to get:"};
        String[] fragmentTags = {"settings", "export", "upgrade"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
            AlertDialog dialog = TestApp.select(activity, titles[i]);
            assertTrue(dialog.isShowing());
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(fragmentTags[i]));
            if (dialogTitles[i] != null) {
                assertEquals(dialogTitles[i], org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
            }
            // Dismissing keeps each dialog from staying open while the next entry is selected.
            dialog.dismiss();
        }
    }
}
