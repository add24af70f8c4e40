/*
 * Keeps the widget's login data in one private SharedPreferences file, which every instance shares
 * whatever Context built it. The bridge plugin writes it, and the widget provider and upload
 * worker read it. apply makes each change visible in memory at once and writes it to disk
 * asynchronously.
 */
package ru.talrenia.app.widget;

import android.content.Context;
import android.content.SharedPreferences;

public final class WidgetState {
    private static final String PREFS_NAME = "talrenia_widget_state";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_TIMEZONE = "user_timezone";
    private static final String KEY_BASE_URL = "base_url";

    private final SharedPreferences prefs;

    /**
     * The application context is used so the instance holds no reference to an activity.
     */
    public WidgetState(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null arguments are skipped rather than removing their keys; only clearAuth removes keys.
     */
    public void writeAuth(String token, Integer userId, String tz, String baseUrl) {
        SharedPreferences.Editor editor = prefs.edit();
        if (token != null) editor.putString(KEY_AUTH_TOKEN, token);
        if (userId != null) editor.putInt(KEY_USER_ID, userId);
        if (tz != null) editor.putString(KEY_USER_TIMEZONE, tz);
        if (baseUrl != null) editor.putString(KEY_BASE_URL, baseUrl);
        editor.apply();
    }

    public void clearAuth() {
        prefs.edit()
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_USER_TIMEZONE)
                .remove(KEY_BASE_URL)
                .apply();
    }

    public String getAuthToken() {
        return prefs.getString(KEY_AUTH_TOKEN, null);
    }

    /**
     * Any stored token counts, even an empty one, whereas the upload worker also rejects an empty
     * token.
     */
    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    public String getBaseUrl() {
        return prefs.getString(KEY_BASE_URL, null);
    }
}
