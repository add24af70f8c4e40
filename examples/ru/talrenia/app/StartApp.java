/*
 * Runs the launch test below from main through JUnitCore, printing each failure's trace to stderr
 * and exiting with 0 on success or 1 otherwise. launch prepares the Robolectric device, resolves
 * the package's launch intent and loads the activity class it names, then drives that activity
 * through setup. It prints the bridge URL and whether each of the two plugins is registered.
 */
package ru.talrenia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, the way a launcher does. Not a test; run it with
 * mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore honours the RunWith annotation, so launch runs inside Robolectric's sandbox
        // even though it is started from a plain main.
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws ClassNotFoundException {
        // Must run before the activity is built, because the bridge needs the WebView package, the
        // network and androidx.startup that Device.prepare sets up.
        Device.prepare();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The cast holds only while the manifest's launcher is MainActivity; any other class
        // throws here, which fails the run and gives exit code 1.
        Bridge bridge = ((MainActivity) activity).getBridge();
        System.out.println(launcher.getSimpleName() + " started; bridge up at " + bridge.getAppUrl());
        for (String plugin : new String[] {"WidgetBridge", "AppUpdater"}) {
            System.out.println("plugin " + plugin + ": "
                    + (bridge.getPlugin(plugin) != null ? "registered" : "missing"));
        }
    }
}
