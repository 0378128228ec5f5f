/*
 * Checks the widget toggle through a real click on the hosted view. The first tap must start
 * DaemonService with 'start', redraw the icon on and store state 1. The second tap must send the
 * 'stop' action.
 */
package com.ixtedor.keepscreenon.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.ixtedor.keepscreenon.HostShadows;
import com.ixtedor.keepscreenon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * AppWidgetManagerShadow lets the provider's redraw by component name reach the widget created
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.AppWidgetManagerShadow.class)
public class ScreenWakeAppWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tapTogglesKeepingTheScreenOn() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(ScreenWakeAppWidgetProvider.class, R.layout.appwidget_layout);
        View widget = shadowOf(widgets).getViewFor(id);

        widget.performClick();
        // The click's broadcast is delivered through the main looper, so nothing happens until the
        // looper is idled.
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("start", false));
        // The view is fetched again, because the redraw replaces the one clicked.
        ImageView icon = shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_imv);
        assertEquals(R.drawable.icon_widget_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(1, app.getSharedPreferences("widget_state", Context.MODE_PRIVATE).getInt("state", 0));

        shadowOf(widgets).getViewFor(id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
    }
}
