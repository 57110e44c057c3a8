/*
 * Keeps one set of login values (email, password, tenant slug) plus the time they were written in
 * a private SharedPreferences file, and hands them back to the web layer only from the success
 * callback of a BiometricPrompt. Both retrieve and isAvailable first check that an email is stored
 * and that the entry is no older than seven days. Either method wipes the whole file when it finds
 * a stale entry, so an expired entry is reported once and then reads as absent. The store call
 * must come before retrieve can return data, and clear empties the file at any time.
 */
package de.dorvivan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

/**
 * Capacitor plugin that stores credentials in Android SharedPreferences
 * and retrieves them only after authentication via the native BiometricPrompt API.
 */
@CapacitorPlugin(name = "BiometricStorage")
public class BiometricStoragePlugin extends Plugin {

    private static final String TAG = "BiometricStorage";
    private static final String PREFS_NAME = "dorvivan_biometric";
    private static final String KEY_EMAIL = "bio_email";
    private static final String KEY_PASSWORD = "bio_password";
    private static final String KEY_TENANT = "bio_tenant";
    private static final String KEY_TIMESTAMP = "bio_timestamp";
    /**
     * Equals 604,800,000 ms; the checks use a strict greater-than, so an entry read exactly seven
     * days after storing still counts, and one read 1 ms later is expired.
     */
    private static final long EXPIRY_MS = 7L * 24 * 60 * 60 * 1000; // 7 days

    /**
     * Store credentials in SharedPreferences.
     */
    @PluginMethod
    public void store(PluginCall call) {
        String email = call.getString("email");
        String password = call.getString("password");
        String tenantSlug = call.getString("tenantSlug");

        // Only null is rejected; empty strings pass and are stored as they are.
        if (email == null || password == null || tenantSlug == null) {
            call.reject("Missing required fields: email, password, tenantSlug");
            return;
        }

        SharedPreferences prefs = getPrefs();
        // All four keys and the timestamp go in one editor, so the in-memory values change
        // together; apply writes to disk in the background.
        prefs.edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_PASSWORD, password)
            .putString(KEY_TENANT, tenantSlug)
            .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
            .apply();

        Log.d(TAG, "Biometric credentials stored for " + email);
        call.resolve();
    }

    /**
     * Retrieve credentials after BiometricPrompt authentication succeeds.
     */
    @PluginMethod
    public void retrieve(PluginCall call) {
        SharedPreferences prefs = getPrefs();
        String email = prefs.getString(KEY_EMAIL, null);
        // The email key alone decides whether anything is stored; the password and tenant are not
        // checked here.
        if (email == null) {
            call.reject("No biometric credentials stored");
            return;
        }

        // A missing timestamp defaults to 0, which makes the age huge, so such an entry is treated
        // as expired.
        long timestamp = prefs.getLong(KEY_TIMESTAMP, 0);
        if (System.currentTimeMillis() - timestamp > EXPIRY_MS) {
            clearData();
            JSObject result = new JSObject();
            result.put("expired", true);
            // Expiry resolves rather than rejects, so callers must check the expired flag before
            // reading any credential fields.
            call.resolve(result);
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            call.reject("No activity available");
            return;
        }

        // Callbacks run on the main thread through this executor.
        Executor executor = ContextCompat.getMainExecutor(getContext());
        BiometricPrompt prompt = new BiometricPrompt(activity, executor,
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // Values are read again when authentication succeeds, so if the file was
                    // cleared while the prompt was open, each field comes back as an empty string.
                    SharedPreferences p = getPrefs();
                    JSObject data = new JSObject();
                    data.put("email", p.getString(KEY_EMAIL, ""));
                    data.put("password", p.getString(KEY_PASSWORD, ""));
                    data.put("tenantSlug", p.getString(KEY_TENANT, ""));
                    data.put("expired", false);
                    call.resolve(data);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Both a system cancel and a tap on the "Use password" button map to
                    // USER_CANCELED; every other error passes the system message through.
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                            || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        call.reject("USER_CANCELED", "Authentication cancelled");
                    } else {
                        call.reject("BIOMETRIC_ERROR", errString.toString());
                    }
                }

                // A non-matching attempt leaves the call unsettled; it resolves or rejects only
                // after a later success or error.
                @Override
                public void onAuthenticationFailed() {
                    // User tried but didn't match — let BiometricPrompt retry
                }
            });

        // Because device credentials are not among the allowed authenticators, the prompt needs
        // negative button text. BIOMETRIC_WEAK matches the check in isAvailable.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("DorviVan")
            .setSubtitle("Authenticate to unlock your vault")
            .setNegativeButtonText("Use password")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build();

        // authenticate is posted to the UI thread, since plugin methods are not guaranteed to run
        // on it.
        activity.runOnUiThread(() -> prompt.authenticate(promptInfo));
    }

    /**
     * Check if biometric storage is available (data exists and biometric hardware ready).
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        SharedPreferences prefs = getPrefs();
        String email = prefs.getString(KEY_EMAIL, null);
        if (email == null) {
            JSObject result = new JSObject();
            result.put("available", false);
            result.put("reason", "no_data");
            call.resolve(result);
            return;
        }

        long timestamp = prefs.getLong(KEY_TIMESTAMP, 0);
        if (System.currentTimeMillis() - timestamp > EXPIRY_MS) {
            clearData();
            JSObject result = new JSObject();
            result.put("available", false);
            result.put("reason", "expired");
            call.resolve(result);
            return;
        }

        // Check biometric hardware availability
        BiometricManager bm = BiometricManager.from(getContext());
        // Uses the same authenticator class as the prompt, so "available" means retrieve can
        // actually show it.
        int canAuth = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

        JSObject result = new JSObject();
        // The reason key is added only when availability is false.
        result.put("available", canAuth == BiometricManager.BIOMETRIC_SUCCESS);
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            result.put("reason", "biometric_not_available");
        }
        call.resolve(result);
    }

    /**
     * Clear all stored biometric credentials.
     */
    @PluginMethod
    public void clear(PluginCall call) {
        clearData();
        Log.d(TAG, "Biometric credentials cleared");
        call.resolve();
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void clearData() {
        getPrefs().edit().clear().apply();
    }
}
