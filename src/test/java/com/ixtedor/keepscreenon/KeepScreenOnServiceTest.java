/*
 * Robolectric tests of the quick-settings tile service KeepScreenOnService. A tap flips the tile,
 * shows a toast and starts or stops DaemonService. It also opens TransparentActivity, which
 * finishes at once, to collapse the panel. Robolectric only records service starts, so the test
 * hands each recorded intent to a DaemonService controller by hand. Other tests cover a tap with
 * no tile and the adding and removing of the tile.
 */
package com.ixtedor.keepscreenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * TileServiceShadow makes getQsTile return a plain Tile that the test can read and set, or set to
 * null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.TileServiceShadow.class)
public class KeepScreenOnServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    @Test
    public void tileTapKeepsTheScreenOnThenLetsItSleep() {
        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit().putBoolean("show_notification", true).apply();
        KeepScreenOnService tileService = Robolectric.setupService(KeepScreenOnService.class);
        Tile tile = tileService.getQsTile();

        tileService.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        Intent collapse = shadowOf(app).getNextStartedActivity();
        // The shadow routes startActivityAndCollapse to startActivity, so the collapse shows up as
        // a started activity, which must be finishing right after onCreate.
        assertTrue(Robolectric.buildActivity(TransparentActivity.class, collapse).create().get().isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("start", false));
        ServiceController<DaemonService> daemon =
                Robolectric.buildService(DaemonService.class, start).create().startCommand(0, 1);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertNotNull(shadowOf(notificationManager).getNotification(MyActivity.NOTIFICATION_ID));
        // Idling the main looper lets a pending toast show before the latest one is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.tile_service_start), ShadowToast.getTextOfLatestToast());

        tileService.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        // The second tap removes the notification at once, before DaemonService has received its
        // stop intent.
        assertNull(shadowOf(notificationManager).getNotification(MyActivity.NOTIFICATION_ID));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.tile_service_stop), ShadowToast.getTextOfLatestToast());
        // The stop intent that the tile started is handed to the same controller as start id 2.
        daemon.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(daemon.get()).isStoppedBySelf());
        daemon.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void tapWithoutTileToastsLaunchFail() {
        KeepScreenOnService tileService = Robolectric.setupService(KeepScreenOnService.class);
        ((HostShadows.TileServiceShadow) Shadow.extract(tileService)).tile = null;

        // With no tile, the tap must start nothing and show the launch-fail toast instead.
        tileService.onClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.service_launch_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tileAddedIsInactiveAndRemovedStopsTheService() {
        KeepScreenOnService tileService = Robolectric.setupService(KeepScreenOnService.class);
        // The tile is set active first, so onTileAdded has a state to reset.
        tileService.getQsTile().setState(Tile.STATE_ACTIVE);

        tileService.onTileAdded();
        assertEquals(Tile.STATE_INACTIVE, tileService.getQsTile().getState());
        // Removing the tile sends isUserStop, the marker that DaemonServiceTest shows blocking a
        // restart after a memory trim.
        tileService.onTileRemoved();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("isUserStop", false));
    }
}
