package de.dorvivan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts MainActivity and calls its plugins through Capacitor's bridge the way the
 * web app does. The WebView package that the bridge reads is a stand-in for the device's part.
 */
final class WebApp {
    /**
     * Static and only ever incremented, so every posted message gets a new callback id.
     */
    private static int callbackId;

    private WebApp() {}

    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        // The bridge reads the current WebView package; it has to be set before the activity is
        // built.
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs the lifecycle through resume, so the bridge and its plugins exist when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts the message that the web app sends and gives the answer that the bridge hands back. */
    static JSONObject call(MainActivity activity, String pluginId, String method, String options)
            throws Exception {
        post(activity, pluginId, method, options);
        return answer(activity);
    }

    static void post(MainActivity activity, String pluginId, String method, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        // The options text is pasted in raw, so it must be a JSON object literal.
        handler.postMessage("{\"type\":\"message\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"callbackId\":\"" + (++callbackId)
                + "\",\"options\":" + options + "}");
        idle(activity);
    }

    /** The last answer: window.Capacitor.fromNative({...}). */
    static JSONObject answer(MainActivity activity) throws Exception {
        idle(activity);
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Keeps what lies between the first '(' and the last ')', e.g. "fromNative({...})" gives
        // "{...}". With no new answer, the previous one comes back.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Runs what is queued on the bridge's "CapacitorPlugins" thread, then on the main thread. */
    static void idle(MainActivity activity) {
        // Plugin calls run on the handler in the bridge's taskHandler field. Its looper is idled
        // first, so answers it posts to the main thread run in the second step.
        Handler plugins = ReflectionHelpers.getField(activity.getBridge(), "taskHandler");
        shadowOf(plugins.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
