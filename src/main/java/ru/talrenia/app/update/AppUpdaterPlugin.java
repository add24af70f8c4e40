/*
 * Exposes a Capacitor method that passes a downloaded APK to the system package installer. It
 * turns the JS-supplied path into a local file, wraps that file in a FileProvider content URI and
 * launches an ACTION_VIEW intent. The call resolves once the intent starts, not when installation
 * finishes.
 */
package ru.talrenia.app.update;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * AppUpdater — нативный плагин для установки скачанного APK.
 *
 * Сайдлоадные APK (без Play Store) ставить через package installer
 * умеет только через ACTION_VIEW с content:// URI из FileProvider.
 *
 * JS-вызов: Capacitor.Plugins.AppUpdater.install({ path: 'file:///...' })
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    @PluginMethod
    public void install(PluginCall call) {
        String filePath = call.getString("path");
        if (filePath == null || filePath.isEmpty()) {
            call.reject("path is required");
            return;
        }

        try {
            Uri rawUri = Uri.parse(filePath);
            File file = new File(rawUri.getPath() != null ? rawUri.getPath() : filePath);
            if (!file.exists()) {
                call.reject("apk not found: " + file.getAbsolutePath());
                return;
            }

            // getUriForFile throws if no provider has this authority or the file is outside its
            // paths; the catch reports this as a rejection.
            String authority = getContext().getPackageName() + ".fileprovider";
            Uri apkUri = FileProvider.getUriForFile(getContext(), authority, file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("install failed: " + e.getMessage());
        }
    }
}
