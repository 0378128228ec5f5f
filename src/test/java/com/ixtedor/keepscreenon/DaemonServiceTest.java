/*
 * Robolectric tests of how DaemonService stops and restarts: through the notification's
 * allow-sleep action, through a screen-off broadcast under the auto-stop preference, and after a
 * memory trim. Each test starts the service through startDaemon with the 'start' extra. It then
 * drives the service with a further intent or broadcast and checks the wake lock.
 * assertStoppedEverywhere checks the shared result of a self-stop. The notification must be gone,
 * and widget_state must be back to 0 with the widget drawn off. A 'stopTileService' start must
 * leave the quick-settings tile inactive, yet still able to turn on.
 */
package com.ixtedor.keepscreenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.ImageView;

import com.ixtedor.keepscreenon.broadcastreceiver.ScreenWakeAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.TileServiceShadow.class, HostShadows.AppWidgetManagerShadow.class})
public class DaemonServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    private ServiceController<DaemonService> startDaemon(Intent intent) {
        // The first intent goes in as start id 1; later intents in a test reuse the same
        // controller with id 2.
        return Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 1);
    }

    private Intent keepScreenOn() {
        return new Intent(app, DaemonService.class).putExtra("start", true);
    }

    /** The widget, the notification and the tile are all reset when the service stops by itself. */
    private void assertStoppedEverywhere(ServiceController<DaemonService> daemon, View widget) {
        assertNull(shadowOf(notificationManager).getNotification(MyActivity.NOTIFICATION_ID));
        // The default of 1 makes the check fail if the key was removed rather than written back as
        // 0.
        assertEquals(0, app.getSharedPreferences("widget_state", Context.MODE_PRIVATE).getInt("state", 1));
        ImageView icon = widget.findViewById(R.id.widget_imv);
        assertEquals(R.drawable.icon_widget_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(daemon.get()).isStoppedBySelf());
        // getNextStartedService returns the oldest recorded start, so a caller that started other
        // services first must clear them.
        Intent resetTile = shadowOf(app).getNextStartedService();
        assertEquals("stopTileService", resetTile.getAction());
        ServiceController<KeepScreenOnService> tile = Robolectric.buildService(KeepScreenOnService.class, resetTile)
                .create().startCommand(0, 1);
        // The tile is set active first, so the inactive result proves onStartListening resets it.
        // The click after that must turn it active again, so the reset does not block the next
        // start.
        tile.get().getQsTile().setState(Tile.STATE_ACTIVE);
        tile.get().onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.get().getQsTile().getState());
        tile.get().onClick();
        tile.get().onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.get().getQsTile().getState());
    }

    private View widgetShownOn() {
        // State 1 stands for a widget drawn on, so the stop can be seen setting it to 0 and
        // redrawing it off.
        app.getSharedPreferences("widget_state", Context.MODE_PRIVATE).edit().putInt("state", 1).apply();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(ScreenWakeAppWidgetProvider.class, R.layout.appwidget_layout);
        return shadowOf(widgets).getViewFor(id);
    }

    @Test
    public void allowSleepActionStopsTheService() {
        // Without show_notification on, no notification would be posted, and there would be no
        // action to tap below.
        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit().putBoolean("show_notification", true).apply();
        View widget = widgetShownOn();
        Robolectric.setupService(KeepScreenOnService.class).onClick();
        ServiceController<DaemonService> daemon = startDaemon(keepScreenOn());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        Notification notification = shadowOf(notificationManager).getNotification(MyActivity.NOTIFICATION_ID);
        // Drops the tile's start of DaemonService, so the next recorded start is the tile reset.
        shadowOf(app).clearStartedServices();

        // The saved intent behind the notification's first action is delivered as start id 2, as a
        // tap on it would deliver it.
        daemon.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertStoppedEverywhere(daemon, widget);
        daemon.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void screenOffStopsTheServiceOnlyWhenAutoStopIsOn() {
        View widget = widgetShownOn();
        ServiceController<DaemonService> daemon = startDaemon(keepScreenOn());
        // The screen-off receiver runs on the main looper, so the looper is idled before anything
        // is checked.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertStoppedEverywhere(daemon, widget);
        // No auto_stop_service preference was written up to here, so an unset preference must act
        // as on.
        daemon.destroy();

        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit().putBoolean("auto_stop_service", false).apply();
        daemon = startDaemon(keepScreenOn());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(daemon.get()).isStoppedBySelf());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void serviceComesBackAfterMemoryTrim() {
        ServiceController<DaemonService> daemon = startDaemon(keepScreenOn());
        // A complete trim followed by destroy must, once the looper idles, lead to a start of
        // DaemonService with 'start' true.
        daemon.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        daemon.destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("start", false));

        DaemonService restarted = Robolectric.buildService(DaemonService.class).create().get();
        // A null intent, which Android passes when it recreates a service by itself, must still
        // take the wake lock.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void userStopIsNotUndoneAfterMemoryTrim() {
        ServiceController<DaemonService> daemon = startDaemon(keepScreenOn());
        daemon.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // An isUserStop intent after the trim must cancel the restart, so neither a broadcast nor
        // a service start may follow destroy.
        daemon.withIntent(new Intent(app, DaemonService.class).putExtra("isUserStop", true)).startCommand(0, 2);
        daemon.destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
