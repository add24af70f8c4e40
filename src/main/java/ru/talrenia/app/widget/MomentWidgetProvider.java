/*
 * Renders the home-screen moment widget as one of three layouts. When WidgetState reports no
 * login, the logged-out layout opens MainActivity. Otherwise the reported minimum width chooses
 * the wide or narrow layout, and both send their write and photo buttons to MomentEntryActivity,
 * with a camera flag only on the photo button. Widgets are redrawn on system updates, on resize
 * and on the ACTION_REFRESH broadcast. requestUpdateAll lets other code redraw every placed
 * instance.
 */
package ru.talrenia.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import ru.talrenia.app.MainActivity;
import ru.talrenia.app.R;

/**
 * Виджет мгновений дня — wide + narrow.
 * logged_out ведёт в MainActivity, остальное — MomentEntryActivity.
 */
public class MomentWidgetProvider extends AppWidgetProvider {

    /**
     * Compared with OPTION_APPWIDGET_MIN_WIDTH, which the system reports in dp.
     */
    private static final int WIDE_THRESHOLD_DP = 200;
    public static final String ACTION_REFRESH = "ru.talrenia.app.widget.ACTION_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            renderWidget(context, manager, id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager manager,
            int appWidgetId,
            Bundle newOptions
    ) {
        super.onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions);
        renderWidget(context, manager, appWidgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate and the other callbacks; the
        // custom refresh action is checked afterwards.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            requestUpdateAll(context);
        }
    }

    /**
     * Calls onUpdate directly on a fresh instance rather than sending a broadcast; this works
     * because rendering keeps no state in the provider object.
     */
    public static void requestUpdateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(
                new ComponentName(context, MomentWidgetProvider.class));
        // With no widgets placed there is nothing to render.
        if (ids == null || ids.length == 0) return;
        MomentWidgetProvider provider = new MomentWidgetProvider();
        provider.onUpdate(context, manager, ids);
    }

    private void renderWidget(Context context, AppWidgetManager manager, int widgetId) {
        WidgetState state = new WidgetState(context);
        if (!state.isLoggedIn()) {
            manager.updateAppWidget(widgetId, buildLoggedOutLayout(context));
            return;
        }

        Bundle options = manager.getAppWidgetOptions(widgetId);
        // Missing options count as width 0 and give the narrow layout; e.g. 250 dp gives wide and
        // 180 dp gives narrow.
        int minWidth = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;

        RemoteViews views = (minWidth >= WIDE_THRESHOLD_DP)
                ? buildWideLayout(context)
                : buildNarrowLayout(context);

        manager.updateAppWidget(widgetId, views);
    }

    private RemoteViews buildLoggedOutLayout(Context context) {
        // The whole widget and the login button both open the main app.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_moment_logged_out);
        PendingIntent openApp = openMainAppIntent(context);
        views.setOnClickPendingIntent(R.id.widget_moment_root, openApp);
        views.setOnClickPendingIntent(R.id.widget_moment_login_cta, openApp);
        return views;
    }

    private RemoteViews buildNarrowLayout(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_moment_1x2);
        // Request codes 0 and 1 differ because the two intents target the same activity and differ
        // only in extras. With a shared code, FLAG_UPDATE_CURRENT would make both buttons carry
        // the same camera flag.
        views.setOnClickPendingIntent(R.id.widget_moment_btn_write,
                momentEntryIntent(context, false, 0));
        views.setOnClickPendingIntent(R.id.widget_moment_btn_photo,
                momentEntryIntent(context, true, 1));
        return views;
    }

    private RemoteViews buildWideLayout(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_moment_wide);
        views.setOnClickPendingIntent(R.id.widget_moment_btn_write,
                momentEntryIntent(context, false, 0));
        views.setOnClickPendingIntent(R.id.widget_moment_btn_photo,
                momentEntryIntent(context, true, 1));
        return views;
    }

    private PendingIntent momentEntryIntent(Context context, boolean openCamera, int requestCode) {
        Intent intent = new Intent(context, MomentEntryActivity.class);
        // NEW_TASK is required to start an activity from a widget; CLEAR_TASK makes the entry
        // screen start in a cleared task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(MomentEntryActivity.EXTRA_OPEN_CAMERA, openCamera);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    private PendingIntent openMainAppIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 does not collide with the write button because the target component
        // differs.
        return PendingIntent.getActivity(context, 0, intent, flags);
    }
}
