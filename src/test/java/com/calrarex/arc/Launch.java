/*
 * Runs one EmuActivity launch under Robolectric against a real folder used as the SD card, so the
 * whole start can be tried by hand. It prints log output and the last toast instead of asserting
 * anything.
 */
package com.calrarex.arc;

import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start: launches EmuActivity as another app would, on the SD card given with -Dsdcard. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without -Dsdcard, target/sd is used, made absolute.
        ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("sdcard", "target/sd")).getAbsoluteFile().toPath());
        // Without -DjsonData, the extra is null, as when the caller sends nothing.
        Intent intent = new Intent().putExtra("jsonData", System.getProperty("jsonData"));
        Robolectric.buildActivity(EmuActivity.class, intent).setup();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
