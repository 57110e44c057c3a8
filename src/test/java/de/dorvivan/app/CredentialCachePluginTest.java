/*
 * Tests the CredentialCache plugin through Capacitor's bridge. syncCredentials and
 * clearCredentials write and remove the credentials JSON in "dorvivan_credentials". getPendingSave
 * and clearPendingSave read and drop the save that the autofill service leaves in
 * "dorvivan_pending_save", which expires after five minutes. The plugin also reports the status
 * bar height. Each test starts a fresh MainActivity in start().
 */
package de.dorvivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CredentialCachePluginTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = WebApp.start();
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private JSONObject call(String method, String options) throws Exception {
        return WebApp.call(activity, "CredentialCache", method, options);
    }

    /**
     * Writes a pending save with the keys the autofill service uses, so the age check can be
     * driven by the given timestamp.
     */
    private void pendingSaveAt(long timestamp) {
        prefs("dorvivan_pending_save").edit()
                .putString("username", "anna")
                .putString("password", "s3cret")
                .putString("domain", "shop.example.com")
                .putString("packageName", "com.android.chrome")
                .putLong("timestamp", timestamp)
                .commit();
    }

    @Test
    public void syncsAndClearsTheCredentials() throws Exception {
        String login = "{\"name\":\"Shop\",\"url\":\"https://shop.example.com\",\"username\":\"anna\",\"password\":\"s3cret\"}";
        assertTrue(call("syncCredentials", "{\"credentials\":[" + login + "]}").getBoolean("success"));
        // The synced array is kept as a JSON string under "credentials_json".
        JSONArray cached = new JSONArray(prefs("dorvivan_credentials").getString("credentials_json", null));
        assertEquals("anna", cached.getJSONObject(0).getString("username"));

        assertTrue(call("clearCredentials", "{}").getBoolean("success"));
        assertNull(prefs("dorvivan_credentials").getString("credentials_json", null));
    }

    @Test
    public void answersThePendingSaveUntilItIsCleared() throws Exception {
        assertFalse(call("getPendingSave", "{}").getJSONObject("data").getBoolean("hasPending"));

        pendingSaveAt(System.currentTimeMillis());
        JSONObject pending = call("getPendingSave", "{}").getJSONObject("data");
        assertTrue(pending.getBoolean("hasPending"));
        assertEquals("anna", pending.getString("username"));
        assertEquals("s3cret", pending.getString("password"));
        assertEquals("shop.example.com", pending.getString("domain"));
        assertEquals("com.android.chrome", pending.getString("packageName"));

        call("clearPendingSave", "{}");
        assertFalse(call("getPendingSave", "{}").getJSONObject("data").getBoolean("hasPending"));
    }

    @Test
    public void answersTheStatusBarHeightInDp() throws Exception {
        // The height is answered in dp. 24 is the value under the test runner's default display.
        assertEquals(24, call("getStatusBarHeight", "{}").getJSONObject("data").getInt("height"));
    }

    @Test
    public void rejectsASyncWithoutCredentials() throws Exception {
        // Options without a "credentials" key are rejected instead of clearing the cache.
        JSONObject answer = call("syncCredentials", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Missing credentials array", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void dropsAPendingSaveOlderThanFiveMinutes() throws Exception {
        // 5 × 60 × 1000 = 300,000 ms is the limit. Backdating by 301,000 ms makes the save one
        // second too old.
        pendingSaveAt(System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
        assertFalse(call("getPendingSave", "{}").getJSONObject("data").getBoolean("hasPending"));
        // Reading a stale save also deletes it: its timestamp key is gone.
        assertFalse(prefs("dorvivan_pending_save").contains("timestamp"));
    }
}
