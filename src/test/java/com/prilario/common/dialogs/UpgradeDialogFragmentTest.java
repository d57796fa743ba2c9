package com.prilario.common.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.prilario.free3dgraphingcalculator.ModelViewerActivity;
import com.prilario.free3dgraphingcalculator.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogFragmentTest {

    private final ModelViewerActivity activity = TestApp.start(null);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    /** Opens the Upgrade dialog from the menu and hands it a purchase, as Google Play would. */
    private void purchase(int purchaseState) throws Exception {
        TestApp.select(activity, "Upgrade");
        UpgradeDialogFragment dialog =
                (UpgradeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("upgrade");
        dialog.handlePurchase(new Purchase("{\"productId\":\"upgrade\",\"purchaseToken\":\"token\","
                + "\"purchaseState\":" + purchaseState + ",\"acknowledged\":false}", "signature"));
        TestApp.idle();
    }

    @Test
    public void unpaidUpgradeShowsTheConnectionMessage() {
        AlertDialog dialog = TestApp.select(activity, "Upgrade");
        assertEquals("Upgrade to get:", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection issue"));
        assertFalse(prefs.contains("HAS_UPGRADE"));
    }

    @Test
    public void purchaseStoresTheUpgradeAndARestartHidesTheEntry() throws Exception {
        purchase(1);

        assertTrue(prefs.getBoolean("HAS_UPGRADE", false));
        assertEquals(3, TestApp.menu(activity).size());
        assertEquals(2, TestApp.menu(TestApp.start(null)).size());
    }

    @Test
    public void pendingPurchaseStoresNothing() throws Exception {
        purchase(4);

        assertFalse(prefs.contains("HAS_UPGRADE"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("pending"));
    }
}
