/*
 * Tests the native jobs by posting plugin calls the way the web page does, through WebSide.call to
 * a MainActivity built from the launch intent. Each test reads the JSON answer and then checks the
 * stored WidgetState, the views last given to one placed widget, or the intent the app started.
 * Every test first calls Device.startProcess so androidx singletons from an earlier test are
 * dropped, then places the widget before the activity exists. The last test resolves the messaging
 * service from the manifest and feeds intents straight to it, then reads its log.
 */
package ru.talrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import ru.talrenia.app.widget.MomentWidgetProvider;
import ru.talrenia.app.widget.WidgetState;

/** The jobs that the web side calls through MainActivity's bridge, and the push service. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {

    private Context context;
    private MainActivity activity;
    /**
     * Robolectric shadow of the widget manager; it records the views each render gives to a
     * widget, which widgetShowsLoggedOut reads.
     */
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void start() {
        Device.startProcess();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Placed before any plugin call, so every later render that the calls trigger reaches this
        // widget id.
        widgetId = widgets.createWidget(MomentWidgetProvider.class, R.layout.widget_moment_1x2);
        activity = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()))
                .setup().get();
    }

    private JSONObject call(String pluginId, String method, String options) throws Exception {
        return WebSide.call(activity, pluginId, method, options);
    }

    private boolean widgetShowsLoggedOut() {
        // The login call-to-action is looked up in the widget's latest views, and its presence is
        // read as the logged-out rendering.
        return widgets.getViewFor(widgetId).findViewById(R.id.widget_moment_login_cta) != null;
    }

    @Test
    public void syncAuthStoresAndClearAuthRemoves() throws Exception {
        assertTrue(widgetShowsLoggedOut());
        JSONObject answer = call("WidgetBridge", "syncAuth",
                "{\"token\":\"tok-1\",\"userId\":7,\"timezone\":\"Europe/Moscow\",\"baseUrl\":\"http://127.0.0.1:9\"}");
        // On success the token is stored and the widget is redrawn without the login button.
        assertTrue(answer.getBoolean("success"));
        WidgetState state = new WidgetState(context);
        assertEquals("tok-1", state.getAuthToken());
        assertFalse(widgetShowsLoggedOut());

        // Null fields keep what is stored.
        assertTrue(call("WidgetBridge", "syncAuth", "{\"token\":\"tok-2\"}").getBoolean("success"));
        // The second call sent only a token, so the token changes while the base URL from the
        // first call stays.
        assertEquals("tok-2", state.getAuthToken());
        assertEquals("http://127.0.0.1:9", state.getBaseUrl());

        // clearAuth empties both the token and the base URL and redraws the widget as logged out.
        assertTrue(call("WidgetBridge", "clearAuth", "{}").getBoolean("success"));
        assertNull(state.getAuthToken());
        assertNull(state.getBaseUrl());
        assertTrue(widgetShowsLoggedOut());
    }

    @Test
    public void syncAuthWithoutTokenIsRejected() throws Exception {
        JSONObject answer = call("WidgetBridge", "syncAuth", "{\"token\":\"\",\"baseUrl\":\"http://127.0.0.1:9\"}");
        // An empty token counts as missing and gets the error message checked below.
        assertFalse(answer.getBoolean("success"));
        assertEquals("token is required", answer.getJSONObject("error").getString("message"));
        // The rejected call carried a base URL, yet none is stored, so the token check comes
        // before any write.
        assertNull(new WidgetState(context).getBaseUrl());
    }

    @Test
    public void refreshWidgetRendersStoredState() throws Exception {
        // Writing the state directly does not redraw the widget; only the refreshWidget call below
        // does.
        new WidgetState(context).writeAuth("tok", null, null, null);
        assertTrue(widgetShowsLoggedOut());
        assertTrue(call("WidgetBridge", "refreshWidget", "{}").getBoolean("success"));
        assertFalse(widgetShowsLoggedOut());
    }

    @Test
    public void getDiagnosticTellsLoginButNotToken() throws Exception {
        // data.loggedIn follows whether a token is stored, without changing the stored state.
        assertFalse(call("WidgetBridge", "getDiagnostic", "{}").getJSONObject("data").getBoolean("loggedIn"));
        new WidgetState(context).writeAuth("secret-token", null, null, null);
        JSONObject answer = call("WidgetBridge", "getDiagnostic", "{}");
        assertTrue(answer.getJSONObject("data").getBoolean("loggedIn"));
        // The whole answer text is searched, so the token may appear in no field at all.
        assertFalse(answer.toString().contains("secret-token"));
    }

    @Test
    public void installStartsPackageInstallerForDownloadedApk() throws Exception {
        File apk = new File(context.getCacheDir(), "update.apk");
        // Two bytes make a non-empty file in the cache folder; the checks below look only at the
        // intent the app starts.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K'});
        }
        JSONObject answer = call("AppUpdater", "install", "{\"path\":\"file://" + apk.getAbsolutePath() + "\"}");
        assertTrue(answer.getBoolean("success"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The APK is handed over as a content URI under the app's FileProvider authority, with a
        // read grant so the installer can open it.
        assertEquals("content", started.getData().getScheme());
        assertEquals("ru.talrenia.app.fileprovider", started.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void installRejectsMissingPathFileAndForeignFolder() throws Exception {
        // Three rejections in turn: no path, a path to a file that does not exist, and a real file
        // created in the system temp folder outside the cache.
        assertEquals("path is required",
                call("AppUpdater", "install", "{}").getJSONObject("error").getString("message"));
        File missing = new File(context.getCacheDir(), "none.apk");
        assertEquals("apk not found: " + missing.getAbsolutePath(),
                call("AppUpdater", "install", "{\"path\":\"" + missing.getAbsolutePath() + "\"}")
                        .getJSONObject("error").getString("message"));
        File outside = File.createTempFile("update", ".apk");
        outside.deleteOnExit();
        assertTrue(call("AppUpdater", "install", "{\"path\":\"" + outside.getAbsolutePath() + "\"}")
                .getJSONObject("error").getString("message").startsWith("install failed: "));
        // None of the three rejected calls starts an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pushServiceLogsTokenAndMessage() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Resolving the messaging action for this package checks that the manifest routes it to
        // PushService.
        ResolveInfo resolved = context.getPackageManager().resolveService(event, 0);
        assertEquals(PushService.class.getName(), resolved.serviceInfo.name);
        FirebaseMessagingService service = Robolectric.buildService(PushService.class, event).create().get();

        // handleIntent is the service's entry point for a new token; the token itself must not
        // appear in the log.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-secret"));
        // A data message whose only payload key is kind, so the log line below shows the map
        // {kind=moment}.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m1").putExtra("kind", "moment"));

        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushService")) {
            // Every entry under the PushService tag must be at DEBUG level.
            assertEquals(Log.DEBUG, item.type);
            logged.append(item.msg).append('\n');
        }
        assertTrue(logged.toString(), logged.toString().contains("Получен новый FCM токен"));
        assertTrue(logged.toString(), logged.toString().contains("Входящее push-сообщение: {kind=moment}"));
        assertFalse(logged.toString().contains("fcm-secret"));
    }
}
