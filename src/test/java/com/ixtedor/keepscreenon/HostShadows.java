package com.ixtedor.keepscreenon;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowService;

/** Mends of Robolectric 4.18.1, the host, where it lacks what Android does; the app is not touched. */
public class HostShadows {

    /**
     * ShadowTileService does not extend ShadowService, so stopSelf() in a TileService throws there.
     * A test may set tile to null: no tile given.
     */
    @Implements(TileService.class)
    public static class TileServiceShadow extends ShadowService {

        @RealObject
        private TileService realTileService;

        /**
         * Each service instance gets its own tile. A test may set it to null.
         */
        Tile tile = Shadow.newInstanceOf(Tile.class);

        @Implementation
        protected Tile getQsTile() {
            return tile;
        }

        @Implementation
        protected void startActivityAndCollapse(Intent intent) {
            // The intent goes to plain startActivity, so tests read it with
            // getNextStartedActivity. No collapse of the panel is simulated.
            realTileService.startActivity(intent);
        }
    }

    /** ShadowAppWidgetManager leaves updateAppWidget(ComponentName, RemoteViews) to a system service it lacks. */
    @Implements(AppWidgetManager.class)
    public static class AppWidgetManagerShadow extends ShadowAppWidgetManager {

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The provider is mapped to the widget ids created in this shadow, and each of them is
            // updated.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
