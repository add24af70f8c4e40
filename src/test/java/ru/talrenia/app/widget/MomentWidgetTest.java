/*
 * Drives MomentWidgetProvider through Robolectric's shadow AppWidgetManager the way a home screen
 * would: creating widgets, sending options-changed and refresh broadcasts, and clicking views in
 * the rendered layout to see which activity starts. The helpers click, resize and orientation wrap
 * the shadow calls, and each idles the main looper so the provider finishes before anything is
 * asserted. Login state is written through WidgetState, but the widgets keep their old view until
 * a broadcast re-renders them.
 */
package ru.talrenia.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.talrenia.app.Device;
import ru.talrenia.app.MainActivity;
import ru.talrenia.app.R;

/** The widget as the home screen drives it: placed, resized, refreshed and clicked. */
@RunWith(RobolectricTestRunner.class)
public class MomentWidgetTest {

    private Application context;
    private AppWidgetManager manager;
    private ShadowAppWidgetManager widgets;

    @Before
    public void start() {
        Device.startProcess();
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
        widgets = shadowOf(manager);
    }

    /**
     * Clicks the view inside the widget's current inflated view, then pops the next started
     * activity; that is null when nothing started, so each call consumes one start.
     */
    private Intent click(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedActivity();
    }

    /**
     * Stores the options and then broadcasts options-changed explicitly to the provider, carrying
     * the id and options, so the provider re-renders at the new width.
     */
    private void resize(int widgetId, int minWidthDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        manager.updateAppWidgetOptions(widgetId, options);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(context, MomentWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the root of the rendered widget is a LinearLayout.
     */
    private int orientation(int widgetId) {
        return ((LinearLayout) widgets.getViewFor(widgetId)).getOrientation();
    }

    @Test
    public void widgetFollowsLoginAndWidth() {
        int id = widgets.createWidget(MomentWidgetProvider.class, R.layout.widget_moment_1x2);
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.widget_moment_login_cta));
        assertEquals(MainActivity.class.getName(),
                click(id, R.id.widget_moment_root).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                click(id, R.id.widget_moment_login_cta).getComponent().getClassName());

        // Writing auth alone leaves the login view in place; the resize below is what re-renders
        // the widget.
        new WidgetState(context).writeAuth("tok", 1, "Europe/Moscow", "http://127.0.0.1:9");
        // At 199 dp the buttons are stacked vertically; at 200 dp they are laid out horizontally,
        // so the switch in layout falls between these two widths.
        resize(id, 199);
        assertNull(widgets.getViewFor(id).findViewById(R.id.widget_moment_login_cta));
        assertEquals(LinearLayout.VERTICAL, orientation(id));
        Intent write = click(id, R.id.widget_moment_btn_write);
        Intent photo = click(id, R.id.widget_moment_btn_photo);
        assertEquals(MomentEntryActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(MomentEntryActivity.class.getName(), photo.getComponent().getClassName());
        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion.
        assertFalse(write.getBooleanExtra(MomentEntryActivity.EXTRA_OPEN_CAMERA, true));
        assertTrue(photo.getBooleanExtra(MomentEntryActivity.EXTRA_OPEN_CAMERA, false));

        resize(id, 200);
        assertEquals(LinearLayout.HORIZONTAL, orientation(id));
        assertFalse(click(id, R.id.widget_moment_btn_write)
                .getBooleanExtra(MomentEntryActivity.EXTRA_OPEN_CAMERA, true));
        assertTrue(click(id, R.id.widget_moment_btn_photo)
                .getBooleanExtra(MomentEntryActivity.EXTRA_OPEN_CAMERA, false));
    }

    @Test
    public void refreshBroadcastRerendersEveryWidget() {
        int[] ids = widgets.createWidgets(MomentWidgetProvider.class, R.layout.widget_moment_1x2, 2);
        // Only the token is given here, and that is enough for the refresh below to show the
        // logged-in buttons.
        new WidgetState(context).writeAuth("tok", null, null, null);
        for (int id : ids) {
            assertNotNull(widgets.getViewFor(id).findViewById(R.id.widget_moment_login_cta));
        }
        // setPackage makes the broadcast explicit to this app, so the provider's receiver gets it.
        context.sendBroadcast(new Intent(MomentWidgetProvider.ACTION_REFRESH).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            assertNotNull(widgets.getViewFor(id).findViewById(R.id.widget_moment_btn_write));
        }
    }
}
