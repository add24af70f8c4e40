package ru.talrenia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

/** What the web side does: posts a plugin call to the bridge and reads the answer back. */
public final class WebSide {

    private static int callbacks;

    private WebSide() {}

    /** Posts a message as the web side does and returns the answer that the bridge evaluates. */
    public static JSONObject call(MainActivity activity, String pluginId, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String callbackId = String.valueOf(++callbacks);
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\""
                + pluginId + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (callbackId.equals(answer.getString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        fail("no answer to " + pluginId + "." + method);
        return null;
    }
}
