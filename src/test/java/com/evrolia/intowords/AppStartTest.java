/*
 * Robolectric start-up tests: the app is built from its manifest, the OCR licence check runs
 * against the OCR engine, and each listed screen is opened.
 */
package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.abbyy.mobile.ocr4.Engine;
import com.evrolia.intowords.activities.ActionPickerActivity;
import com.evrolia.intowords.activities.CustomSettingsActivity;
import com.evrolia.intowords.activities.DialogActivity;
import com.evrolia.intowords.activities.GuideActivity;
import com.evrolia.intowords.activities.LoginActivity;
import com.evrolia.intowords.activities.OCRActivity;
import com.evrolia.intowords.activities.SpeakActivity;
import com.evrolia.intowords.activities.WebActivity;
import com.evrolia.intowords.util.LicenseManager;
import com.evrolia.intowords.util.LicenseStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromItsManifestWithTheOcrEngineRefused() {
        // Robolectric creates the Application class named in the manifest.
        assertEquals(AppExtension.class, RuntimeEnvironment.getApplication().getClass());
        assertNull(Engine.getInstance());
        // With no engine instance, isOCRAvailable returns before it reads any stored licence
        // status.
        assertEquals(LicenseStatus.NO_ABBY_LICENSE, new LicenseManager().isOCRAvailable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void eachScreenOpens() {
        // a device always has a default input method
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        // Each screen is opened with an empty intent aimed at itself.
        Class<?>[] screens = {ActionPickerActivity.class, GuideActivity.class, CustomSettingsActivity.class,
                WebActivity.class, LoginActivity.class, OCRActivity.class, SpeakActivity.class, DialogActivity.class};
        for (Class<?> screen : screens) {
            // buildActivity needs a Class of an Activity subtype, so the wildcard class is cast.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen,
                    new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
            // A screen passes if it is visible or has finished itself during setup. The simple
            // name identifies the failing screen.
            assertTrue(screen.getSimpleName(), activity.getWindow().getDecorView().isShown() || activity.isFinishing());
        }
    }
}
