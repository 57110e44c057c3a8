/*
 * Keeps two separate SharedPreferences files. One holds the JSON text of a credential array under
 * a single key; syncCredentials replaces it as a whole and clearCredentials removes it. The other
 * holds a pending save, which this class only reads and clears. A pending save counts only while
 * its timestamp is non-zero and at most five minutes old, and a stale one is erased when it is
 * read. The class also reports the status bar height in density-independent pixels.
 */
package de.dorvivan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that writes credentials to Android SharedPreferences
 * and reads back pending saves stored there.
 *
 * Also provides status bar height measurement.
 */
@CapacitorPlugin(name = "CredentialCache")
public class CredentialCachePlugin extends Plugin {
    private static final String TAG = "CredentialCache";
    private static final String PREFS_NAME = "dorvivan_credentials";
    private static final String KEY_CREDENTIALS = "credentials_json";

    @PluginMethod
    public void syncCredentials(PluginCall call) {
        JSArray credentials = call.getArray("credentials");
        if (credentials == null) {
            call.reject("Missing credentials array");
            return;
        }

        // The array is serialised to JSON text, and the whole string replaces any earlier one, so
        // items missing from a new sync are dropped.
        String json = credentials.toString();

        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CREDENTIALS, json)
            .apply();

        Log.d(TAG, "Synced " + credentials.length() + " credentials to SharedPreferences");
        call.resolve();
    }

    @PluginMethod
    public void clearCredentials(PluginCall call) {
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_CREDENTIALS)
            .apply();

        Log.d(TAG, "Credentials cleared from SharedPreferences");
        call.resolve();
    }

    // Keys for pending save SharedPreferences
    private static final String PENDING_PREFS = "dorvivan_pending_save";
    /**
     * Equals 300,000 ms; a save read 300,001 ms after its timestamp is treated as gone.
     */
    private static final long PENDING_EXPIRY_MS = 5 * 60 * 1000; // 5 minutes

    @PluginMethod
    public void getPendingSave(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE);
        long timestamp = prefs.getLong("timestamp", 0);

        // A zero or missing timestamp means nothing is pending, whatever other keys hold.
        if (timestamp == 0) {
            call.resolve(new JSObject().put("hasPending", false));
            return;
        }

        // Check expiry
        if (System.currentTimeMillis() - timestamp > PENDING_EXPIRY_MS) {
            // Clearing the whole file drops the stale username and password along with the
            // timestamp.
            prefs.edit().clear().apply();
            call.resolve(new JSObject().put("hasPending", false));
            return;
        }

        JSObject result = new JSObject();
        result.put("hasPending", true);
        // Any missing field comes back as an empty string rather than null.
        result.put("username", prefs.getString("username", ""));
        result.put("password", prefs.getString("password", ""));
        result.put("domain", prefs.getString("domain", ""));
        result.put("packageName", prefs.getString("packageName", ""));
        call.resolve(result);
    }

    @PluginMethod
    public void clearPendingSave(PluginCall call) {
        getContext().getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply();
        Log.d(TAG, "Pending save cleared");
        call.resolve();
    }

    /**
     * Get the Android status bar height in CSS pixels.
     */
    @PluginMethod
    public void getStatusBarHeight(PluginCall call) {
        int statusBarHeightPx = 0;
        try {
            // Looks up the framework dimension by name; the lookup yields 0 when no such resource
            // exists, which leaves the height at 0.
            int resourceId = getContext().getResources().getIdentifier(
                "status_bar_height", "dimen", "android"
            );
            if (resourceId > 0) {
                statusBarHeightPx = getContext().getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not get status bar height", e);
        }

        // Convert px to CSS px using display density
        float density = getContext().getResources().getDisplayMetrics().density;
        // Divides by the screen density and rounds; for example, 63 px at density 2.625 gives 24.
        int heightDp = Math.round(statusBarHeightPx / density);

        JSObject result = new JSObject();
        result.put("height", heightDp);
        call.resolve(result);
    }
}
