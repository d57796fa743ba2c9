package com.prilario.free3dgraphingcalculator;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The README's run command: starts the app under Robolectric, the host, opened with the OBJ file
 * named by -Dmodel, plays the GL surface once, as the device would, and prints what the app holds.
 * Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class RunModelViewer {

    @Test
    public void run() {
        String model = System.getProperty("model");
        ModelViewerActivity activity = TestApp.start(model == null ? null : new File(model).getAbsoluteFile());
        TestApp.playSurface(activity);

        System.out.println("Activity: " + activity.getTitle());
        Menu menu = TestApp.menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ModelViewerActivity")) {
            System.out.println("Log: " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
        }
    }
}
