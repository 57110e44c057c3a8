/*
 * Tests the service's save path. Form.save hands a filled form over as a SaveRequest. The tests
 * then check whether a pending save lands in the "dorvivan_pending_save" preferences, where the
 * web app reads it through CredentialCache.getPendingSave, and whether MainActivity is started
 * with the save_credential extra.
 */
package de.dorvivan.app;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
import static android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.autofill.AutofillValue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutofillSaveTest {

    private final DorviVanAutofillService service = Robolectric.setupService(DorviVanAutofillService.class);

    /**
     * A two-field web login in the given package on shop.example. The username field is marked by
     * its autocomplete attribute, and each field carries its typed value.
     */
    private static Form login(String packageName, String username, String password) throws Exception {
        Form form = new Form(packageName, "shop.example", 2);
        form.input("type", "text", "autocomplete", "username").setAutofillValue(AutofillValue.forText(username));
        form.input("type", "password").setAutofillValue(AutofillValue.forText(password));
        return form;
    }

    /**
     * The preferences file that the service writes pending saves into. CredentialCachePluginTest
     * reads and writes the same file.
     */
    private SharedPreferences pending() {
        return service.getSharedPreferences("dorvivan_pending_save", Context.MODE_PRIVATE);
    }

    @Test
    public void handsANewLoginToTheWebApp() throws Exception {
        // true means the service reported success through the save callback.
        assertTrue(login("com.android.chrome", "anna", "s3cret").save(service));

        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("save_credential", false));
        // Reading the save back through the plugin shows that what the service stored is what the
        // web app sees. The domain comes from the form's web domain and the package from its
        // activity component.
        JSONObject pending = WebApp.call(WebApp.start(), "CredentialCache", "getPendingSave", "{}")
                .getJSONObject("data");
        assertTrue(pending.getBoolean("hasPending"));
        assertEquals("anna", pending.getString("username"));
        assertEquals("s3cret", pending.getString("password"));
        assertEquals("shop.example", pending.getString("domain"));
        assertEquals("com.android.chrome", pending.getString("packageName"));
    }

    @Test
    public void savesTheUsernameOfACandidateOnlyForm() throws Exception {
        // A native form without a web domain. The email-type field is only a username candidate,
        // yet its value is still saved as the username.
        Form form = new Form("com.example.shop", null, 2);
        form.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .setAutofillValue(AutofillValue.forText("anna@example.com"));
        form.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD).setAutofillValue(AutofillValue.forText("s3cret"));

        assertTrue(form.save(service));

        assertEquals("anna@example.com", pending().getString("username", null));
    }

    @Test
    public void storesNothingForItsOwnAppNoPasswordFieldOrAnEmptyPassword() throws Exception {
        // Success is reported even when nothing is stored. A missing "timestamp" key shows that no
        // pending save was written.
        assertTrue(login("de.dorvivan.app", "anna", "s3cret").save(service));
        assertFalse(pending().contains("timestamp"));

        Form noPassword = new Form("com.example.shop", null, 1);
        noPassword.editText(TYPE_CLASS_TEXT).setAutofillHints(new String[] {"username"});
        assertTrue(noPassword.save(service));
        assertFalse(pending().contains("timestamp"));

        // An empty password is treated like a missing one.
        assertTrue(login("com.android.chrome", "anna", "").save(service));
        assertFalse(pending().contains("timestamp"));
        // None of the three saves started an activity, since this test's fresh service has no
        // started activity left to return.
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
