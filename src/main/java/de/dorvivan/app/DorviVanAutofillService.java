/*
 * Implements an Android autofill service that offers stored logins for password forms in other
 * apps and passes newly typed logins on for saving. A fill request walks the latest screen's view
 * tree, sorts each visible text input into password, username, likely username or nothing, and
 * gives up unless a password field is found. Logins cached as a JSON array in private preferences
 * are matched against the page's web domain. Each match becomes a direct-fill dataset; with no
 * match, one dataset that authenticates through MainActivity is offered instead. A save request
 * repeats the same parse, reads the typed values by autofill id, stores them in a second
 * preferences file and starts MainActivity with a save flag.
 */
package de.dorvivan.app;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.InlinePresentation;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.RemoteViews;
import android.widget.inline.InlinePresentationSpec;

import androidx.autofill.inline.UiVersions;
import androidx.autofill.inline.v1.InlineSuggestionUi;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service holds only static constants, so every request builds its own ParseResult from the
 * structure, and the two preferences files are the only state shared between calls.
 */
public class DorviVanAutofillService extends AutofillService {

    private static final String TAG = "DorviVanAutofill";
    /**
     * The value under KEY_CREDENTIALS in this file must be a JSON array of objects with url,
     * username, password and name entries; a missing or empty value means no cached logins.
     */
    private static final String PREFS_NAME = "dorvivan_credentials";
    private static final String KEY_CREDENTIALS = "credentials_json";

    // Input-type variations that should NEVER autofill (other form fields)
    private static final int[] BLOCKED_INPUT_VARIATIONS = {
            InputType.TYPE_TEXT_VARIATION_FILTER,
            InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE,
            InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
            InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT,
            InputType.TYPE_TEXT_VARIATION_PHONETIC,
    };

    // Keywords that indicate a field is NOT a login field
    private static final String[] IGNORED_HINT_TERMS = {
            "search", "find", "filter",
            "recipient", "empfänger", "empfaenger", "subject", "betreff",
            "message", "nachricht", "compose", "verfassen", "comment", "kommentar",
            "address", "adresse", "note", "notiz",
            " to ", "an:", " to:", "send to",
    };

    // Word-boundary patterns to avoid false positives like "passport"
    private static final Pattern PASSWORD_WORD = Pattern.compile(
            "(?i)\\b(password|passwd|pswd|pwd|kennwort|passwort)\\b");
    /**
     * Used with find(), so a whole word anywhere in the text counts: a hint "Your email" matches
     * on email. Java treats underscore as a word character, so no boundary falls inside
     * user_login, while user-login matches on login.
     */
    private static final Pattern USERNAME_WORD = Pattern.compile(
            "(?i)\\b(username|user[_-]?name|benutzer(name)?|email|e[-_]?mail|login|account|konto|userid|user[_-]?id)\\b");
    // "Email address" names a login field, not a postal address
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("e[-_ ]?mail[-_ ]?(address|adresse)");

    // ===== Field Classification =====

    private enum FieldType {
        /**
         * USERNAME_CANDIDATE is a weaker guess that is used only when the whole tree yields no
         * definite USERNAME; NONE fields are dropped.
         */
        PASSWORD, USERNAME, USERNAME_CANDIDATE, NONE
    }

    /**
     * Collects the ids found in one traversal; each list keeps traversal order without duplicates,
     * and webDomain holds the first non-empty domain seen.
     */
    private static class ParseResult {
        final List<AutofillId> passwordIds = new ArrayList<>();
        final List<AutofillId> usernameIds = new ArrayList<>();
        final List<AutofillId> usernameCandidateIds = new ArrayList<>();
        String webDomain;

        /**
         * A form counts only if it has a password field, so a username-only step of a login flow
         * is ignored for both fill and save.
         */
        boolean isValid() { return !passwordIds.isEmpty(); }
    }

    // ===== Fill Request =====

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal,
                               FillCallback callback) {
        try {
            List<FillContext> contexts = request.getFillContexts();
            // The last fill context is the most recent screen state; earlier contexts of the same
            // session are not parsed.
            AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
            String packageName = structure.getActivityComponent().getPackageName();

            // Requests for this app's own package get a null response, which shows no suggestions
            // there.
            if (packageName == null || packageName.equals(getPackageName())) {
                callback.onSuccess(null);
                return;
            }

            // Parse all fields from the structure
            ParseResult parsed = parseStructure(structure);

            if (!parsed.isValid()) {
                Log.d(TAG, "No password field in " + packageName + " — ignoring");
                callback.onSuccess(null);
                return;
            }

            Log.d(TAG, "Fields in " + packageName + ": " +
                    parsed.usernameIds.size() + " username, " +
                    parsed.passwordIds.size() + " password, " +
                    "webDomain=" + parsed.webDomain);

            // Look for direct-fill credentials from cached list
            List<JSONObject> matches = getMatchingCredentials(parsed.webDomain, packageName);

            // Get InlineSuggestionsRequest for inline presentations
            InlineSuggestionsRequest inlineRequest = null;
            // Inline suggestions need API 30; below that inlineRequest stays null and only
            // dropdown presentations are built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                inlineRequest = request.getInlineSuggestionsRequest();
            }

            FillResponse.Builder responseBuilder = new FillResponse.Builder();

            // getMatchingCredentials needs a web domain, so a native screen with no web domain
            // never gets matches and always receives the authentication dataset.
            if (matches.isEmpty()) {
                // No cached credentials: add auth dataset (launches MainActivity)
                String displayName = parsed.webDomain != null ? parsed.webDomain : packageName;
                addAuthDataset(responseBuilder, displayName, parsed.usernameIds,
                        parsed.passwordIds, inlineRequest);
            } else {
                // Direct-fill datasets for each matching credential
                for (int i = 0; i < matches.size(); i++) {
                    // Each match gets its own dataset; the index selects its inline spec and gives
                    // its PendingIntent a distinct request code.
                    addDirectFillDataset(responseBuilder, matches.get(i),
                            parsed.usernameIds, parsed.passwordIds,
                            inlineRequest, i);
                }
            }

            // Save info: save password (+ username if present)
            int saveType = SaveInfo.SAVE_DATA_TYPE_PASSWORD;
            // Only the first username id and first password id are kept for saving. Example:
            // usernames [u1] and passwords [p1, p2] give saveIds [u1, p1] with type
            // PASSWORD|USERNAME; with no username it is [p1] and PASSWORD. passwordIds.get(0)
            // cannot fail because isValid was checked.
            AutofillId[] saveIds;
            if (parsed.usernameIds.isEmpty()) {
                saveIds = new AutofillId[]{parsed.passwordIds.get(0)};
            } else {
                saveIds = new AutofillId[]{parsed.usernameIds.get(0), parsed.passwordIds.get(0)};
                saveType |= SaveInfo.SAVE_DATA_TYPE_USERNAME;
            }
            responseBuilder.setSaveInfo(new SaveInfo.Builder(saveType, saveIds).build());

            callback.onSuccess(responseBuilder.build());

        } catch (Exception e) {
            // Any exception is logged and still answered with a null response, so the request is
            // completed.
            Log.e(TAG, "Error in onFillRequest", e);
            callback.onSuccess(null);
        }
    }

    // ===== Structure Parsing =====

    private ParseResult parseStructure(AssistStructure structure) {
        ParseResult result = new ParseResult();

        // Walk the view tree of every window
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            // Windows are walked in index order and each tree depth first, which fixes the order
            // of ids and which webDomain is seen first.
            traverseNode(structure.getWindowNodeAt(i).getRootViewNode(), result);
        }

        // Resolve username: clear username > last candidate > none
        if (result.usernameIds.isEmpty() && !result.usernameCandidateIds.isEmpty()) {
            // Use the last candidate found (positional heuristic)
            AutofillId bestCandidate = result.usernameCandidateIds.get(result.usernameCandidateIds.size() - 1);
            // Example: candidates [emailField, loginField] with no definite username promote
            // loginField, the one reached later in traversal. Any definite USERNAME in the tree
            // wins and the candidates are ignored.
            result.usernameIds.add(bestCandidate);
            Log.d(TAG, "Promoted candidate to username (positional)");
        }
        return result;
    }

    private void traverseNode(AssistStructure.ViewNode node, ParseResult result) {
        if (node == null) return;

        // Capture webDomain from the first node in the tree that has one
        if (result.webDomain == null) {
            // The domain check runs on every node, visible or not, until one is found; different
            // domains found later in the tree are ignored.
            String wd = node.getWebDomain();
            if (wd != null && !wd.isEmpty()) {
                result.webDomain = wd;
            }
        }

        // Only classify visible input-like views
        if (isTextInputCandidate(node)
                && node.getVisibility() == View.VISIBLE) {
            // Nodes without an autofill id are not recorded, but their children are still visited
            // below.
            AutofillId autofillId = node.getAutofillId();
            if (autofillId != null) {
                FieldType type = classifyField(node);
                switch (type) {
                    case PASSWORD:
                        // contains() keeps each id once; it is a linear scan of the list, so its
                        // cost grows with the number of fields found.
                        if (!result.passwordIds.contains(autofillId))
                            result.passwordIds.add(autofillId);
                        break;
                    case USERNAME:
                        if (!result.usernameIds.contains(autofillId))
                            result.usernameIds.add(autofillId);
                        break;
                    case USERNAME_CANDIDATE:
                        // A candidate already recorded as a definite username is not added; a
                        // definite username found later does not remove an earlier candidate, and
                        // parseStructure then ignores the candidates anyway.
                        if (!result.usernameCandidateIds.contains(autofillId)
                                && !result.usernameIds.contains(autofillId))
                            result.usernameCandidateIds.add(autofillId);
                        break;
                    default:
                        break;
                }
            }
        }

        // Children are visited even when this node is not VISIBLE or not an input, so inputs
        // nested in any container are reached.
        for (int i = 0; i < node.getChildCount(); i++) {
            traverseNode(node.getChildAt(i), result);
        }
    }

    /**
     * Returns true if this node looks like an editable text input the user
     * might type a password or username into. This accepts both native
     * EditText views and HTML/WebView input elements.
     */
    private boolean isTextInputCandidate(AssistStructure.ViewNode node) {
        String className = node.getClassName();
        // Case-insensitive substring test, so any class name containing EditText qualifies,
        // including subclasses that carry that word.
        if (className != null && className.toLowerCase().contains("edittext")) {
            return true;
        }

        // For web content the HTML tag must be input; textarea and other tags are not candidates.
        ViewStructure.HtmlInfo html = node.getHtmlInfo();
        return html != null
                && html.getTag() != null
                && html.getTag().equalsIgnoreCase("input");
    }

    /**
     * Classify a text-like node as password, username (definite/candidate), or none.
     *
     * Priority:
     * 1. NEGATIVE EXCLUSIONS (highest): system id, ignored hint terms, blocked input types
     * 2. STRONG POSITIVES: autofill hints, specific input types, HTML attributes
     * 3. WEAK POSITIVES: hint/id word-boundary regex matches
     */
    private FieldType classifyField(AssistStructure.ViewNode node) {
        // ---- NEGATIVE EXCLUSIONS (highest priority) ----

        // Exclude Android system widgets (SearchView, etc.)
        String idPackage = node.getIdPackage();
        // An id declared in the android package is a framework resource id, which excludes the
        // field before any positive test.
        if (idPackage != null && idPackage.equals("android")) return FieldType.NONE;

        // Exclude fields with non-login hint terms
        if (hasIgnoredHint(node)) return FieldType.NONE;

        // ---- STRONG POSITIVES (standard Android APIs) ----

        // Check standard autofill hints (first = highest priority)
        String[] autofillHints = node.getAutofillHints();
        // Hints are tested in array order and the first hint naming a password or username
        // decides. Example: {"emailAddress"} lowercases to emailaddress and gives USERNAME;
        // {"newPassword"} contains password and gives PASSWORD.
        if (autofillHints != null) {
            for (String hint : autofillHints) {
                if (hint != null) {
                    String h = hint.toLowerCase();
                    if (h.contains("password")) return FieldType.PASSWORD;
                    if (h.equals("username") || h.equals("emailaddress")
                            || h.contains("email") || h.equals("personname"))
                        return FieldType.USERNAME;
                }
            }
        }

        // Check inputType: reject all non-login variations, accept only known login input types
        int inputType = node.getInputType();
        // Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD has class text and the password
        // variation, so it returns PASSWORD. A multi-line field or a non-text class such as a
        // number field skips this block and is judged only by HTML attributes and regex.
        int variation = inputType & EditorInfo.TYPE_MASK_VARIATION;
        if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0   // skip multi-line fields
                && (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {  // only TYPE_CLASS_TEXT
            // Reject any non-login variation
            for (int bad : BLOCKED_INPUT_VARIATIONS) {
                if (variation == bad) return FieldType.NONE;
            }
            // Accept known login inputTypes
            if (variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                return FieldType.PASSWORD;
            if (variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
                return FieldType.USERNAME;
            // The plain email variation is only a candidate, while the web email variation counts
            // as a definite username.
            if (variation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                return FieldType.USERNAME_CANDIDATE;
            // Other variations fall through to HTML attributes / regex
        }

        // Check HTML attributes (WebViews)
        ViewStructure.HtmlInfo htmlInfo = node.getHtmlInfo();
        if (htmlInfo != null && htmlInfo.getAttributes() != null) {
            // Values start empty so the tests below simply fail when an attribute is absent; a
            // repeated attribute keeps its last value.
            String type = "", autocomplete = "", name = "", id = "";
            for (Pair<String, String> attr : htmlInfo.getAttributes()) {
                if (attr.first == null || attr.second == null) continue;
                switch (attr.first.toLowerCase()) {
                    case "type":         type = attr.second.toLowerCase(); break;
                    case "autocomplete": autocomplete = attr.second.toLowerCase(); break;
                    case "name":         name = attr.second.toLowerCase(); break;
                    case "id":           id = attr.second.toLowerCase(); break;
                }
            }
            // type is checked before autocomplete, so type=search excludes a field even when
            // autocomplete says username.
            if (type.equals("password")) return FieldType.PASSWORD;
            if (type.equals("email")) return FieldType.USERNAME;
            if (type.equals("search") || type.equals("tel") || type.equals("number")
                    || type.equals("hidden")) return FieldType.NONE;
            // autocomplete can hold several tokens, so password tokens are found with contains(),
            // while username and email must be the whole value: "section-a username" falls through
            // to the regex tests.
            if (autocomplete.contains("current-password")
                    || autocomplete.contains("new-password")) return FieldType.PASSWORD;
            if (autocomplete.equals("username") || autocomplete.equals("email"))
                return FieldType.USERNAME;

            // Weak: regex on HTML name/id with word boundaries
            if (PASSWORD_WORD.matcher(name).find() || PASSWORD_WORD.matcher(id).find())
                return FieldType.PASSWORD;
            // A name or id match only makes a candidate; when neither matches, the node still
            // falls through to the id entry and hint tests below.
            if (USERNAME_WORD.matcher(name).find() || USERNAME_WORD.matcher(id).find())
                return FieldType.USERNAME_CANDIDATE;
        }

        // ---- WEAK POSITIVES (regex on id entry and hint) ----
        String idEntry = node.getIdEntry() != null ? node.getIdEntry() : "";
        // Example: hint "Passwort eingeben" matches passwort and returns PASSWORD; hint "Passport
        // number" matches neither pattern and ends as NONE.
        String hint = node.getHint() != null ? node.getHint().toString() : "";
        if (PASSWORD_WORD.matcher(idEntry).find() || PASSWORD_WORD.matcher(hint).find())
            return FieldType.PASSWORD;
        if (USERNAME_WORD.matcher(idEntry).find() || USERNAME_WORD.matcher(hint).find())
            return FieldType.USERNAME_CANDIDATE;

        return FieldType.NONE;
    }

    private boolean hasIgnoredHint(AssistStructure.ViewNode node) {
        // Joins the lowercased id entry and hint with one space, so a term such as "send to" can
        // be found in the hint. Example: id entry "email_address" with no hint gives
        // "email_address ", which becomes "email " and matches no term, while "address_line" keeps
        // address and is excluded.
        String combined = "";
        if (node.getIdEntry() != null) combined += node.getIdEntry().toLowerCase();
        combined += " ";
        if (node.getHint() != null) combined += node.getHint().toString().toLowerCase();
        combined = EMAIL_ADDRESS.matcher(combined).replaceAll("email");
        for (String term : IGNORED_HINT_TERMS) {
            // Plain substring search, so id entry "notes_field" is excluded through note; terms
            // with spaces such as " to " need characters on both sides.
            if (combined.contains(term)) return true;
        }
        return false;
    }

    // ===== Credential Matching =====

    private List<JSONObject> getMatchingCredentials(String webDomain, String packageName) {
        List<JSONObject> matches = new ArrayList<>();

        // Read on every fill request; nothing is cached in memory between requests.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String json = prefs.getString(KEY_CREDENTIALS, null);
        // No stored value or an empty string yields no matches.
        if (json == null || json.isEmpty()) return matches;

        try {
            // A parse error or a non-object element ends the loop through the catch below; matches
            // gathered before the failure are still returned.
            JSONArray credentials = new JSONArray(json);
            for (int i = 0; i < credentials.length(); i++) {
                JSONObject cred = credentials.getJSONObject(i);
                String credUrl = cred.optString("url", "");
                // Entries without a url never match, whatever their other fields hold.
                if (credUrl.isEmpty()) continue;

                String credDomain = extractDomain(credUrl);
                if (credDomain != null && webDomain != null &&
                        domainMatches(credDomain, webDomain)) {
                    matches.add(cred);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse cached credentials", e);
        }

        return matches;
    }

    private String extractDomain(String url) {
        try {
            if (!url.contains("://")) {
                // A bare host such as "example.com/login" gets an https scheme so URI reads it as
                // a host; without a scheme it parses as a relative path with a null host.
                url = "https://" + url;
            }
            URI uri = new URI(url);
            String host = uri.getHost();
            // The host is lowercased; a URL that parses but has no host returns null, and
            // getMatchingCredentials skips that entry.
            return host != null ? host.toLowerCase() : null;
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse URL: " + url);
            return null;
        }
    }

    private boolean domainMatches(String credDomain, String webDomain) {
        String cred = credDomain.toLowerCase();
        String web = webDomain.toLowerCase();

        if (cred.startsWith("www.")) cred = cred.substring(4);
        if (web.startsWith("www.")) web = web.substring(4);

        if (cred.equals(web)) return true;
        if (web.endsWith("." + cred)) return true;

        return false;
    }

    // ===== Dataset Builders =====

    /** Auth dataset: empty dropdown + inline chip, launches MainActivity on tap. */
    private void addAuthDataset(FillResponse.Builder response, String domain,
                                 List<AutofillId> usernameIds, List<AutofillId> passwordIds,
                                 InlineSuggestionsRequest inlineRequest) {
        RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.autofill_suggestion);
        // The row shows the web domain, or the package name when no web domain was found.
        presentation.setTextViewText(R.id.autofill_text, "DorviVan • " + domain);

        Dataset.Builder builder = new Dataset.Builder(presentation);

        // Inline presentation for keyboard chip
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && inlineRequest != null) {
            List<InlinePresentationSpec> specs = inlineRequest.getInlinePresentationSpecs();
            if (!specs.isEmpty()) {
                try {
                    // Only the first inline spec is used, as this branch adds the response's
                    // single dataset.
                    InlinePresentationSpec spec = specs.get(0);
                    if (UiVersions.getVersions(spec.getStyle())
                            .contains(UiVersions.INLINE_UI_VERSION_1)) {
                        Intent openApp = new Intent(this, MainActivity.class);
                        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
                        PendingIntent piOpen = PendingIntent.getActivity(this, 0, openApp,
                                PendingIntent.FLAG_IMMUTABLE);
                        InlineSuggestionUi.Content content = InlineSuggestionUi
                                .newContentBuilder(piOpen)
                                .setTitle("DorviVan")
                                .setSubtitle(domain)
                                .setStartIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                                .build();
                        builder.setInlinePresentation(new InlinePresentation(
                                content.getSlice(), spec, false));
                    }
                } catch (Exception e) {
                    // A failure here only drops the inline chip; the dropdown dataset is still
                    // added.
                    Log.w(TAG, "Failed to create inline presentation for auth dataset", e);
                }
            }
        }

        // Launch MainActivity for authentication; fields start empty
        builder.setAuthentication(MainActivity.getAutofillIntent(this).getIntentSender());
        for (AutofillId id : usernameIds) {
            // Every classified field is bound with an empty value so the entry appears on those
            // fields; passwordIds is never empty here, so the dataset has the value that
            // Dataset.Builder.build requires.
            builder.setValue(id, AutofillValue.forText(""));
        }
        for (AutofillId id : passwordIds) {
            builder.setValue(id, AutofillValue.forText(""));
        }

        response.addDataset(builder.build());
    }

    /** Direct-fill dataset: fills username + password without launching the app. */
    private void addDirectFillDataset(FillResponse.Builder response, JSONObject credential,
                                       List<AutofillId> usernameIds, List<AutofillId> passwordIds,
                                       InlineSuggestionsRequest inlineRequest, int index) {
        // Missing keys fall back to empty strings, and name to Login, so an entry without a
        // password fills empty text.
        String username = credential.optString("username", "");
        String password = credential.optString("password", "");
        String name = credential.optString("name", "Login");

        // Dropdown presentation
        RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.autofill_suggestion);
        // Example: username user1 with name Mail shows "user1 • Mail"; an empty username shows
        // only "Mail".
        String displayText = username.isEmpty() ? name : username + " • " + name;
        presentation.setTextViewText(R.id.autofill_text, displayText);

        Dataset.Builder builder = new Dataset.Builder(presentation);

        // Inline presentation for the keyboard chip row
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && inlineRequest != null) {
            List<InlinePresentationSpec> specs = inlineRequest.getInlinePresentationSpecs();
            if (!specs.isEmpty()) {
                try {
                    // Example: with two specs and four matches, datasets 0 to 3 use specs 0, 1, 1,
                    // 1; the last spec repeats for every extra dataset.
                    InlinePresentationSpec spec = specs.get(Math.min(index, specs.size() - 1));

                    // Only build the inline chip if the style supports UI version 1
                    if (UiVersions.getVersions(spec.getStyle())
                            .contains(UiVersions.INLINE_UI_VERSION_1)) {
                        // Tap opens the DorviVan app
                        Intent openApp = new Intent(this, MainActivity.class);
                        // Using the index as request code keeps each PendingIntent distinct, since
                        // PendingIntents with equal intents and equal codes are shared.
                        PendingIntent piOpen = PendingIntent.getActivity(this, index, openApp,
                                PendingIntent.FLAG_IMMUTABLE);

                        InlineSuggestionUi.Content content = InlineSuggestionUi
                                .newContentBuilder(piOpen)
                                .setTitle(username.isEmpty() ? name : username)
                                .setSubtitle(name)
                                .setStartIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                                .build();

                        builder.setInlinePresentation(new InlinePresentation(
                                content.getSlice(), spec, false));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to create inline presentation", e);
                }
            }
        }

        // Set values
        for (AutofillId id : usernameIds) {
            // Every username id gets the same username and every password id the same password, so
            // a form with a password and a confirmation field fills both.
            builder.setValue(id, AutofillValue.forText(username));
        }
        for (AutofillId id : passwordIds) {
            builder.setValue(id, AutofillValue.forText(password));
        }

        response.addDataset(builder.build());
    }

    // ===== Save Request (Save New Credential flow) =====

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        try {
            List<FillContext> contexts = request.getFillContexts();
            // As in onFillRequest, only the latest screen state is examined.
            AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
            String packageName = structure.getActivityComponent().getPackageName();

            if (packageName == null || packageName.equals(getPackageName())) {
                callback.onSuccess();
                return;
            }

            // Re-parse at save time with the same classification logic.
            ParseResult parsed = parseStructure(structure);

            // The same rule as fill: without a password field in the submitted structure nothing
            // is saved.
            if (!parsed.isValid()) {
                Log.d(TAG, "Save: no password field, skipping");
                callback.onSuccess();
                return;
            }

            // Extract values using the classified AutofillIds
            String[] values = extractValuesByIds(structure, parsed);
            // values[0] is the username and values[1] the password; each stays empty when no typed
            // text was found.
            String savedUsername = values[0];
            String savedPassword = values[1];

            // Nothing is stored or launched for an empty password, even when a username was typed.
            if (savedPassword == null || savedPassword.isEmpty()) {
                callback.onSuccess();
                return;
            }

            // Store as pending data for MainActivity to pick up
            getSharedPreferences("dorvivan_pending_save", Context.MODE_PRIVATE)
                    .edit()
                    .putString("username", savedUsername != null ? savedUsername : "")
                    .putString("password", savedPassword)
                    .putString("domain", parsed.webDomain != null ? parsed.webDomain : "")
                    .putString("packageName", packageName)
                    .putLong("timestamp", System.currentTimeMillis())
                    .apply();

            // Launch MainActivity to show save dialog
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context;
            // SINGLE_TOP hands the intent to an existing top instance of MainActivity through
            // onNewIntent instead of creating another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("save_credential", true);
            // The preferences above were written with apply(), which updates the in-memory copy at
            // once and writes to disk later.
            startActivity(intent);

            callback.onSuccess();

        } catch (Exception e) {
            Log.e(TAG, "Error in onSaveRequest", e);
            // Errors are logged and still reported as success.
            callback.onSuccess();
        }
    }

    /** Extract username and password values by matching known AutofillIds. */
    private String[] extractValuesByIds(AssistStructure structure, ParseResult parsed) {
        // Both slots start empty so the isEmpty tests in collectValues can tell which one is still
        // open.
        String[] result = {"", ""}; // [username, password]

        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            collectValues(structure.getWindowNodeAt(i).getRootViewNode(), parsed, result);
        }

        return result;
    }

    private void collectValues(AssistStructure.ViewNode node, ParseResult parsed,
                                String[] result) {
        if (node == null) return;

        AutofillId nodeId = node.getAutofillId();
        AutofillValue value = node.getAutofillValue();

        // Only text values count; toggle, list and date values are skipped.
        if (nodeId != null && value != null && value.isText()) {
            String text = value.getTextValue().toString();
            if (!text.isEmpty()) {
                // Within each slot the first non-empty text in traversal order wins. Example: two
                // password fields holding a1 and a2 give password a1; the password test runs first
                // for each node.
                if (parsed.passwordIds.contains(nodeId) && result[1].isEmpty()) {
                    result[1] = text;
                } else if (parsed.usernameIds.contains(nodeId) && result[0].isEmpty()) {
                    result[0] = text;
                }
            }
        }

        // Children are visited for every node, whether or not it held a value.
        for (int i = 0; i < node.getChildCount(); i++) {
            collectValues(node.getChildAt(i), parsed, result);
        }
    }
}
