/*
 * Tests MainActivity: its bridge registers both plugins, it opens the system screen for choosing
 * the autofill service for this app, and it builds the PendingIntent that opens it as an autofill
 * request.
 */
package de.dorvivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithBothPlugins() {
        MainActivity activity = WebApp.start();

        assertNotNull(activity.getBridge().getPlugin("CredentialCache"));
        assertNotNull(activity.getBridge().getPlugin("BiometricStorage"));
    }

    @Test
    public void opensAutofillSettingsAndGivesTheAutofillIntent() {
        MainActivity activity = WebApp.start();

        // The settings intent carries the app's package URI, so the system can offer this app as
        // the autofill service.
        activity.openAutofillSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, settings.getAction());
        assertEquals("package:de.dorvivan.app", settings.getDataString());

        // An activity PendingIntent to MainActivity with the autofill_request extra, the same
        // extra that the fill dataset's authentication intent carries.
        PendingIntent pending = MainActivity.getAutofillIntent(activity);
        Intent open = shadowOf(pending).getSavedIntent();
        assertTrue(shadowOf(pending).isActivityIntent());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("autofill_request", false));
    }
}
