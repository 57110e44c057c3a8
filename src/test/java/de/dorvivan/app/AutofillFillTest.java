/*
 * Tests how the autofill service answers fill requests for screens built with the Form helper. It
 * checks which fields of a native or web form count as username or password, which synced logins
 * are offered for a page, and what comes back when nothing matches. Each test builds a Form,
 * passes it through Form.fill and inspects the datasets and SaveInfo of the FillResponse. Logins
 * reach the service only through the web app's CredentialCache plugin, called via WebApp. Fields
 * are numbered from 0 in the order they are added, and Form.id turns that number into the field's
 * AutofillId.
 */
package de.dorvivan.app;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
import static android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
import static android.text.InputType.TYPE_TEXT_VARIATION_URI;
import static android.text.InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
import static android.text.InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
import static de.dorvivan.app.Form.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveInfo;
import android.util.Size;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.TextView;
import android.widget.inline.InlinePresentationSpec;

import androidx.autofill.inline.UiVersions;
import androidx.autofill.inline.v1.InlineSuggestionUi;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;

@RunWith(RobolectricTestRunner.class)
public class AutofillFillTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own service.
     */
    private final DorviVanAutofillService service = Robolectric.setupService(DorviVanAutofillService.class);

    private static AutofillValue text(String value) {
        return AutofillValue.forText(value);
    }

    /** The fields that the service fills for a form with no cached login: usernames, then passwords. */
    private List<AutofillId> filled(Form form) {
        // No inline request is passed, so the answer carries only dropdown presentations. A null
        // response means the service answered nothing, and it is passed on as null so that tests
        // can assert it.
        FillResponse response = form.fill(service, null);
        return response == null ? null : response.getDatasets().get(0).getFieldIds();
    }

    @Test
    public void fillsTheLoginsThatTheWebAppSyncedForAMatchingPage() throws Exception {
        WebApp.call(WebApp.start(), "CredentialCache", "syncCredentials", "{\"credentials\":["
                + "{\"name\":\"Shop\",\"url\":\"https://www.shop.example/login\",\"username\":\"anna\",\"password\":\"pw1\"},"
                + "{\"name\":\"Other\",\"url\":\"https://other.example\",\"username\":\"carl\",\"password\":\"pw3\"},"
                + "{\"name\":\"Shop 2\",\"url\":\"shop.example\",\"username\":\"ben\",\"password\":\"pw2\"}]}");
        Form page = new Form("com.android.chrome", "accounts.shop.example", 2);
        page.input("type", "email");
        page.input("type", "password");
        // One presentation spec with a minimum and maximum size and an androidx inline style. With
        // it, the service can add inline presentations, which the check on anna's dataset relies
        // on.
        InlineSuggestionsRequest inline = new InlineSuggestionsRequest.Builder(List.of(
                new InlinePresentationSpec.Builder(new Size(100, 50), new Size(400, 100))
                        .setStyle(UiVersions.newStylesBuilder()
                                .addStyle(InlineSuggestionUi.newStyleBuilder().build()).build())
                        .build())).build();

        List<Dataset> datasets = page.fill(service, inline).getDatasets();

        // carl's login for other.example is dropped, which leaves 2 of the 3 synced logins.
        assertEquals(2, datasets.size());
        Dataset anna = datasets.get(0);
        assertEquals(List.of(id(0), id(1)), anna.getFieldIds());
        assertEquals(List.of(text("anna"), text("pw1")), anna.getFieldValues());
        // No authentication means that picking this dataset fills the values directly, without
        // opening the app.
        assertNull(anna.getAuthentication());
        // The dropdown presentation is a RemoteViews. Applying it inflates a TextView whose text
        // joins the username and the login's name with a bullet.
        TextView row = (TextView) anna.getFieldPresentation(0).apply(service, null);
        assertEquals("anna • Shop", row.getText().toString());
        assertNotNull(anna.getFieldInlinePresentation(0));
        assertEquals(List.of(text("ben"), text("pw2")), datasets.get(1).getFieldValues());
    }

    @Test
    public void offersToOpenTheAppWhenNoLoginMatches() throws Exception {
        // A native app screen with no web domain and no synced login, so the service should offer
        // a dataset that opens the app.
        Form app = new Form("com.example.shop", null, 2);
        app.editText(TYPE_CLASS_TEXT).setAutofillHints(new String[] {"username"});
        app.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD);

        FillResponse response = app.fill(service, null);

        Dataset open = response.getDatasets().get(0);
        // The dataset covers both fields with empty text. Its authentication IntentSender opens
        // MainActivity flagged as an autofill request.
        assertEquals(List.of(text(""), text("")), open.getFieldValues());
        Intent intent = shadowOf(((RoboIntentSender) open.getAuthentication()).getPendingIntent()).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("autofill_request", false));
        SaveInfo save = response.getSaveInfo();
        // The form has one username and one password field, so SaveInfo asks for both data types
        // and requires both ids.
        assertEquals(SaveInfo.SAVE_DATA_TYPE_PASSWORD | SaveInfo.SAVE_DATA_TYPE_USERNAME, save.getType());
        assertEquals(Arrays.asList(id(0), id(1)), Arrays.asList(save.getRequiredIds()));

        // With only a password field, the save type is password alone and only field 0 is
        // required.
        Form passwordOnly = new Form("com.example.shop", null, 1);
        passwordOnly.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD);
        save = passwordOnly.fill(service, null).getSaveInfo();
        assertEquals(SaveInfo.SAVE_DATA_TYPE_PASSWORD, save.getType());
        assertEquals(Arrays.asList(id(0)), Arrays.asList(save.getRequiredIds()));
    }

    @Test
    public void classifiesByAutofillHintsAndInputTypes() throws Exception {
        // The hints override the plain text type: field 0 is a password and field 1 a username.
        // Usernames come first, which gives the order 1, 0.
        Form hints = new Form("com.example.shop", null, 2);
        hints.editText(TYPE_CLASS_TEXT).setAutofillHints(new String[] {"password"});
        hints.editText(TYPE_CLASS_TEXT).setAutofillHints(new String[] {"emailAddress"});
        assertEquals(List.of(id(1), id(0)), filled(hints));

        // Fields 0 and 1 are both email-type username candidates, and only the last one, field 1,
        // is filled. Field 2's web password variation makes it the password.
        Form types = new Form("com.example.shop", null, 3);
        types.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        types.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        types.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_PASSWORD);
        assertEquals(List.of(id(1), id(2)), filled(types));

        Form blocked = new Form("com.example.shop", null, 1);
        // A URI-type field is not taken as a password even though its hint says "Password". With
        // no password field, the service answers nothing.
        blocked.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI).setHint("Password");
        assertNull(filled(blocked));
    }

    @Test
    public void classifiesWebInputsByTheirAttributes() throws Exception {
        Form page = new Form("com.android.chrome", "shop.example", 4);
        // Field 0 is a hidden input and is skipped despite its name. Field 1 is a username by its
        // name "login", field 2 is a password by its autocomplete value, and field 3 is a password
        // by its id. Two password fields are filled after the one username.
        page.input("type", "hidden", "name", "password");
        page.input("type", "text", "name", "login");
        page.input("autocomplete", "current-password");
        page.input("type", "text", "id", "password");
        assertEquals(List.of(id(1), id(2), id(3)), filled(page));
    }

    @Test
    public void matchesIdsAndHintsOnWholeWordsAndTakesTheLastUsernameCandidate() throws Exception {
        // "Passport number" does not count as a password, because words are matched whole. "Email"
        // (field 1) and the id "login" (field 2) are both username candidates, and the last one,
        // field 2, wins. "Kennwort" (field 3) is taken as the password.
        Form form = new Form("com.example.shop", null, 4);
        form.editText(TYPE_CLASS_TEXT).setHint("Passport number");
        form.editText(TYPE_CLASS_TEXT).setHint("Email");
        form.editText(TYPE_CLASS_TEXT).setId(1, "com.example.shop", "id", "login");
        form.editText(TYPE_CLASS_TEXT).setHint("Kennwort");
        assertEquals(List.of(id(2), id(3)), filled(form));
    }

    @Test
    public void ignoresNonLoginFields() throws Exception {
        // Fields 0 to 2 are ignored: a password-typed search field, a recipient email field, and a
        // password field whose resource id is android:id/edit. That leaves field 4
        // ("E-Mail-Adresse") as the username and the plain password field 3.
        Form form = new Form("com.example.shop", null, 5);
        form.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD).setHint("Search");
        form.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS).setHint("Recipient");
        form.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD).setId(2, "android", "id", "edit");
        form.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD);
        form.editText(TYPE_CLASS_TEXT).setHint("E-Mail-Adresse");
        assertEquals(List.of(id(4), id(3)), filled(form));
    }

    @Test
    public void answersNothingForItsOwnAppOrAFormWithoutPassword() throws Exception {
        // Requests for the service's own package get no answer, even with a password field.
        Form own = new Form("de.dorvivan.app", null, 1);
        own.editText(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD);
        assertNull(filled(own));

        // A username alone is not enough: without a password field the service answers nothing.
        Form noPassword = new Form("com.example.shop", null, 1);
        noPassword.editText(TYPE_CLASS_TEXT).setAutofillHints(new String[] {"username"});
        assertNull(filled(noPassword));
    }
}
