package de.dorvivan.app;

import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNodeBuilder;
import android.app.assist.AssistStructure.WindowNode;
import android.content.ComponentName;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.inputmethod.InlineSuggestionsRequest;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import sun.misc.Unsafe;

/**
 * Test helper: a screen of another app as the system hands it to the autofill service (an
 * AssistStructure with one window of fields), and the service's answers to requests on it.
 */
final class Form {
    /**
     * Holds one window, added by reflection in the constructor.
     */
    private final AssistStructure structure = new AssistStructure();
    private final ViewNodeBuilder root = new ViewNodeBuilder();
    private int fields;

    Form(String packageName, String webDomain, int fieldCount) throws Exception {
        structure.setActivityComponent(new ComponentName(packageName, packageName + ".Login"));
        root.setWebDomain(webDomain);
        // newChild fills these slots by index, so fieldCount must cover every field a test adds.
        root.setChildCount(fieldCount);
        // WindowNode has no public constructor; allocateInstance creates one without running any
        // constructor, and its root is set by reflection.
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        WindowNode window = (WindowNode) unsafe.allocateInstance(WindowNode.class);
        ReflectionHelpers.setField(window, "mRoot", root.getViewNode());
        // Adding to the structure's own window list makes the service see exactly this one window.
        List<WindowNode> windows = ReflectionHelpers.getField(structure, "mWindowNodes");
        windows.add(window);
    }

    /** The id of the field added as the given one, counted from 0. */
    static AutofillId id(int field) {
        // Ids start at 1: field 0 gets AutofillId(1), and field 2 gets AutofillId(3).
        return new AutofillId(field + 1);
    }

    /** The next field: an EditText of the given input type. */
    ViewStructure editText(int inputType) {
        ViewStructure field = next();
        field.setClassName("android.widget.EditText");
        field.setInputType(inputType);
        return field;
    }

    /** The next field: a WebView page's input, with its attributes as name, value pairs. */
    ViewStructure input(String... attributes) {
        ViewStructure field = next();
        ViewStructure.HtmlInfo.Builder html = field.newHtmlInfoBuilder("input");
        // Attributes come in name, value pairs; an odd count throws on the last name.
        for (int i = 0; i < attributes.length; i += 2) {
            html.addAttribute(attributes[i], attributes[i + 1]);
        }
        field.setHtmlInfo(html.build());
        return field;
    }

    private ViewStructure next() {
        // The field counter is both the child slot and the source of the field's id.
        ViewStructure field = root.newChild(fields);
        field.setAutofillId(id(fields++));
        return field;
    }

    private ArrayList<FillContext> contexts() {
        // A fresh list on every call, with request id 1 and focus on the first field.
        return new ArrayList<>(List.of(new FillContext(1, structure, id(0))));
    }

    FillResponse fill(DorviVanAutofillService service, InlineSuggestionsRequest inline) {
        // The answer is read as soon as onFillRequest returns, so only an answer given during the
        // call is seen. A failure or a later answer yields null.
        FillResponse[] response = new FillResponse[1];
        IFillCallback callback = new IFillCallback.Stub() {
            @Override public void onCancellable(ICancellationSignal signal) {}
            @Override public void onSuccess(FillResponse r) { response[0] = r; }
            @Override public void onFailure(int requestId, CharSequence message) {}
        };
        // The request id 1 matches the id given to FillCallback.
        service.onFillRequest(new FillRequest(1, contexts(), new ArrayList<>(), null, 0, inline, null),
                new CancellationSignal(), new FillCallback(callback, 1));
        return response[0];
    }

    /** Hands the form to the service as a save request; true when the service answers success. */
    boolean save(DorviVanAutofillService service) {
        boolean[] succeeded = new boolean[1];
        ISaveCallback callback = new ISaveCallback.Stub() {
            @Override public void onSuccess(IntentSender intentSender) { succeeded[0] = true; }
            @Override public void onFailure(CharSequence message) {}
        };
        // SaveCallback has no public constructor, so it is built by reflection around the stub.
        service.onSaveRequest(new SaveRequest(contexts(), null, null), ReflectionHelpers.callConstructor(
                SaveCallback.class, ClassParameter.from(ISaveCallback.class, callback)));
        return succeeded[0];
    }
}
