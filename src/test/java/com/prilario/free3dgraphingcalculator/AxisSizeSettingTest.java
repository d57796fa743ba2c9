package com.prilario.free3dgraphingcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AxisSizeSettingTest {

    private final ModelViewerActivity activity = TestApp.start(null);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    private EditText typeAxisSize(String text) {
        AlertDialog dialog = TestApp.select(activity, "Settings");
        EditText field = dialog.findViewById(R.id.settingsEditText);
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        return field;
    }

    @Test
    public void validSizeIsStoredAndIsTheHintAfterARestart() {
        typeAxisSize("12.5");
        assertEquals(12.5f, prefs.getFloat("AXIS_SIZE", 0), 0);

        ModelViewerActivity restarted = TestApp.start(null);
        TestApp.playSurface(restarted);
        AlertDialog dialog = TestApp.select(restarted, "Settings");
        assertEquals("12.5", ((EditText) dialog.findViewById(R.id.settingsEditText)).getHint().toString());
    }

    @Test
    public void emptyFieldKeepsTheHintsSize() {
        typeAxisSize("");
        assertEquals(2f, prefs.getFloat("AXIS_SIZE", 0), 0);
        assertNotEquals("Invalid axis size", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
    }

    @Test
    public void rejectedInputsShowTheErrorDialogAndStoreNothing() {
        for (String text : new String[]{"0.5", "2000", "abc"}) {
            EditText field = typeAxisSize(text);
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(text, "Invalid axis size", shadowOf(error).getTitle().toString());
            error.dismiss();
            assertFalse(text, prefs.contains("AXIS_SIZE"));
            assertEquals("2.0", field.getHint().toString());
        }
    }
}
