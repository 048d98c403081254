package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import com.abbyy.mobile.ocr4.Engine;
import com.evrolia.intowords.activities.ActionPickerActivity;
import com.evrolia.intowords.util.LicenseManager;
import com.evrolia.intowords.util.LicenseStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromItsManifestWithTheOcrEngineRefused() {
        assertEquals(AppExtension.class, RuntimeEnvironment.getApplication().getClass());
        assertNull(Engine.getInstance());
        assertEquals(LicenseStatus.NO_ABBY_LICENSE,
                new LicenseManager().isOCRAvailable(RuntimeEnvironment.getApplication()));
        Activity start = Robolectric.buildActivity(ActionPickerActivity.class).setup().get();
        assertNotNull(start.findViewById(R.id.container_ocr));
    }
}
