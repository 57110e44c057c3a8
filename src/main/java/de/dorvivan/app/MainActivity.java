package de.dorvivan.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.autofill.AutofillManager;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, so the bridge has them when it starts.
        registerPlugin(CredentialCachePlugin.class);
        registerPlugin(BiometricStoragePlugin.class);
        super.onCreate(savedInstanceState);

        // Let the decor view fit system windows so the WebView's root container
        // gets system window insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // Query autofill state and the autofill launch flag; the results are not used here
        AutofillManager am = getSystemService(AutofillManager.class);
        if (am != null) {
            am.hasEnabledAutofillServices();
        }
        getIntent().getBooleanExtra("autofill_request", false);
    }

    /**
     * Create a PendingIntent that opens this activity with the autofill_request flag set.
     */
    public static PendingIntent getAutofillIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // With SINGLE_TOP, if this activity is already on top, the intent goes to onNewIntent
        // rather than to a fresh onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("autofill_request", true);

        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same PendingIntent
        // and refreshes its extras. Android 12 and later require the mutability flag to be stated.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Open Android system settings to let the user enable the DorviVan autofill service.
     */
    public void openAutofillSettings() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE);
        // The package URI names this app for the autofill settings request.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
