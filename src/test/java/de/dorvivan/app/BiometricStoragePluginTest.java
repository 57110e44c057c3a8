/*
 * Tests the BiometricStorage plugin through Capacitor's bridge. It covers storing a login,
 * retrieving it behind a BiometricPrompt driven by Robolectric's shadow, the reasons isAvailable
 * gives, the error messages, and the seven-day expiry. Each test starts a fresh MainActivity in
 * start(). Plain calls go through WebApp.call. A prompted retrieve is split: WebApp.post sends it,
 * the shadow then settles the prompt, and WebApp.answer reads the result.
 */
package de.dorvivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricStoragePluginTest {

    /**
     * The plugin requires all three fields, email, password and tenantSlug, as the missing-fields
     * test shows.
     */
    private static final String LOGIN =
            "{\"email\":\"anna@example.com\",\"password\":\"s3cret\",\"tenantSlug\":\"acme\"}";
    /**
     * 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, one day past the seven-day limit that
     * expiresAfterSevenDays checks.
     */
    private static final long EIGHT_DAYS_MS = 8L * 24 * 60 * 60 * 1000;

    private MainActivity activity;

    @Before
    public void start() {
        activity = WebApp.start();
    }

    private JSONObject call(String method, String options) throws Exception {
        return WebApp.call(activity, "BiometricStorage", method, options);
    }

    /**
     * Only posts the call, because the answer comes once the prompt is settled. The assertion
     * makes sure a prompt is actually showing.
     */
    private void retrieve() {
        WebApp.post(activity, "BiometricStorage", "retrieve", "{}");
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    /**
     * Stores a login, then backdates its "bio_timestamp" in "dorvivan_biometric". commit() writes
     * synchronously, so the next plugin call sees the old time.
     */
    private void storeEightDaysAgo() throws Exception {
        call("store", LOGIN);
        activity.getSharedPreferences("dorvivan_biometric", Context.MODE_PRIVATE).edit()
                .putLong("bio_timestamp", System.currentTimeMillis() - EIGHT_DAYS_MS).commit();
    }

    /**
     * Sets what the shadowed BiometricManager reports about the device's ability to authenticate.
     */
    private void deviceCanAuthenticate(boolean can) {
        Shadow.<ShadowBiometricManager>extract(activity.getSystemService(BiometricManager.class))
                .setCanAuthenticate(can);
    }

    @Test
    public void storesThenRetrievesBehindTheBiometricPrompt() throws Exception {
        assertTrue(call("store", LOGIN).getBoolean("success"));

        retrieve();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject data = WebApp.answer(activity).getJSONObject("data");
        assertEquals("anna@example.com", data.getString("email"));
        assertEquals("s3cret", data.getString("password"));
        assertEquals("acme", data.getString("tenantSlug"));
        // A fresh login is not flagged as expired.
        assertFalse(data.getBoolean("expired"));

        // After clear, retrieve fails at once with an error answer and shows no prompt, so the
        // plain call() is enough.
        call("clear", "{}");
        assertEquals("No biometric credentials stored",
                call("retrieve", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void isAvailableWithStoredDataAndABiometricDevice() throws Exception {
        // Before anything is stored, the reason is no_data, whatever the device's biometric state.
        JSONObject none = call("isAvailable", "{}").getJSONObject("data");
        assertFalse(none.getBoolean("available"));
        assertEquals("no_data", none.getString("reason"));

        call("store", LOGIN);
        deviceCanAuthenticate(true);
        assertTrue(call("isAvailable", "{}").getJSONObject("data").getBoolean("available"));

        deviceCanAuthenticate(false);
        JSONObject noDevice = call("isAvailable", "{}").getJSONObject("data");
        assertFalse(noDevice.getBoolean("available"));
        assertEquals("biometric_not_available", noDevice.getString("reason"));
    }

    @Test
    public void rejectsMissingFieldsAndNothingStored() throws Exception {
        // Only tenantSlug is missing, yet the message names all three required fields.
        JSONObject store = call("store", "{\"email\":\"anna@example.com\",\"password\":\"s3cret\"}");
        assertFalse(store.getBoolean("success"));
        assertEquals("Missing required fields: email, password, tenantSlug",
                store.getJSONObject("error").getString("message"));

        JSONObject retrieve = call("retrieve", "{}");
        assertFalse(retrieve.getBoolean("success"));
        assertEquals("No biometric credentials stored", retrieve.getJSONObject("error").getString("message"));
    }

    @Test
    public void aCancelRejectsAsUserCanceledAndOtherErrorsAsBiometricError() throws Exception {
        call("store", LOGIN);

        retrieve();
        // A user cancel is answered as USER_CANCELED. Other errors, such as lockout below, are
        // answered as BIOMETRIC_ERROR.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        JSONObject canceled = WebApp.answer(activity);
        assertFalse(canceled.getBoolean("success"));
        assertEquals("USER_CANCELED", canceled.getJSONObject("error").getString("message"));

        retrieve();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("BIOMETRIC_ERROR", WebApp.answer(activity).getJSONObject("error").getString("message"));
    }

    @Test
    public void aFailedMatchLetsThePromptRetry() throws Exception {
        call("store", LOGIN);

        retrieve();
        // A failed match produces no answer: the last evaluated JavaScript is still the reply to
        // store. The same prompt then succeeds and answers the retrieve.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertEquals("store", WebApp.answer(activity).getString("methodName"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("anna@example.com", WebApp.answer(activity).getJSONObject("data").getString("email"));
    }

    @Test
    public void expiresAfterSevenDays() throws Exception {
        // The first check reports "expired" and the second "no_data", so the expired login is
        // deleted when it is found.
        storeEightDaysAgo();
        JSONObject available = call("isAvailable", "{}").getJSONObject("data");
        assertFalse(available.getBoolean("available"));
        assertEquals("expired", available.getString("reason"));
        assertEquals("no_data", call("isAvailable", "{}").getJSONObject("data").getString("reason"));

        // A retrieve of expired data answers directly with expired set to true, and the data is
        // gone afterwards.
        storeEightDaysAgo();
        assertTrue(call("retrieve", "{}").getJSONObject("data").getBoolean("expired"));
        assertEquals("no_data", call("isAvailable", "{}").getJSONObject("data").getString("reason"));
    }
}
