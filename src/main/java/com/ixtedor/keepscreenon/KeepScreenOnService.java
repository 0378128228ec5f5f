/*
 * Runs a Quick Settings tile from Android N that turns DaemonService on and off. onClick flips the
 * tile state. Turning it on starts DaemonService with the "start" extra and may post the
 * notification; turning it off cancels the notification and sends "isUserStop". DaemonService can
 * ask for a reset through a "stopTileService" start command: that sets requestInactiveTile and
 * requests a listening state, and onStartListening then marks the tile inactive and stops the
 * service. Toasts are posted to the main looper.
 */
package com.ixtedor.keepscreenon;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.N)
public class KeepScreenOnService extends TileService {

    /**
     * Set by the "stopTileService" command and used once in onStartListening.
     */
    private boolean requestInactiveTile;

    @Override
    public void onClick() {
        Tile tile = this.getQsTile();
        // When no tile is available, TransparentActivity is still launched so the panel collapses,
        // and a failure toast is shown.
        if (tile == null) {
            // tile is not available
            Intent intent = new Intent(this, TransparentActivity.class);
            startActivityAndCollapse(intent);
            showToast(getString(R.string.service_launch_fail));
        } else {
            // Only the inactive-to-active change starts DaemonService here; the stop request is
            // sent further down, after the tile is updated.
            if (tile.getState() == Tile.STATE_ACTIVE) {
                tile.setState(Tile.STATE_INACTIVE);
            } else {
                tile.setState(Tile.STATE_ACTIVE);
                Intent start = new Intent(this, DaemonService.class);
                start.putExtra("start", true);
                startService(start);
            }
            // Opening TransparentActivity closes the shade; the activity finishes in its own
            // onCreate.
            Intent intent = new Intent(this, TransparentActivity.class);
            startActivityAndCollapse(intent);
            tile.updateTile();
            // Reads the state set above, so the branch follows the toggle: active to inactive
            // takes this branch.
            if (tile.getState() == Tile.STATE_INACTIVE) {
                // user want allow sleep
                SharedPreferences sharedPreferences = getSharedPreferences("app_preference", MODE_PRIVATE);
                boolean isNotificationShown = sharedPreferences.getBoolean("show_notification", false);
                if (isNotificationShown) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(MyActivity.NOTIFICATION_ID);
                }
                showToast(getString(R.string.tile_service_stop));
                Intent i = new Intent(this, DaemonService.class);
                // The isUserStop flag makes DaemonService stop and skip its trim-memory broadcast
                // in onDestroy.
                i.putExtra("isUserStop",true);
                startService(i);
            } else {
                // user want keep screen on
                SharedPreferences sharedPreferences = getSharedPreferences("app_preference", MODE_PRIVATE);
                boolean isNotificationShowing = sharedPreferences.getBoolean("show_notification", false);
                if (isNotificationShowing){
                    // The notification is posted only when the user turned on show_notification in
                    // MyActivity.
                    showNotification();
                }
                showToast(getString(R.string.tile_service_start));
            }
        }
    }

    /**
     * Posts with MyActivity.NOTIFICATION_ID so that DaemonService's cancel removes it; its action
     * sends "stop" to DaemonService.
     */
    private void showNotification() {
        Intent stopIntent = new Intent(this, DaemonService.class);
        stopIntent.setAction("stop");
        PendingIntent stopPendingIntent = PendingIntent.getService(this,
                0, stopIntent, 0);

        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
                R.drawable.icon_widget_off, "allow sleep", stopPendingIntent)
                .build();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.icon_widget_on)
                .setContentTitle("ScreenWake")
                .setContentText("Your screen will not sleep now!")
                .setOngoing(true).addAction(stopAction);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(MyActivity.NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only "stopTileService" gets extra handling; every command then goes to the TileService
        // default.
        if (intent != null && "stopTileService".equals(intent.getAction())) {
            requestInactiveTile = true;
            // ask the system to start listening so the tile can be reset
            TileService.requestListeningState(getApplicationContext(), new ComponentName("com.ixtedor.keepscreenon", "com.ixtedor.keepscreenon.KeepScreenOnService"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showToast(final String toast) {
        // The Handler on the main looper shows the toast on the UI thread whatever thread calls
        // this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onTileAdded() {
        // this is called when a Tile Service is added to Quick Settings (is dragged into the active tiles section)
        Tile tile = getQsTile();
        // A newly added tile always starts inactive, whether or not DaemonService is running.
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onTileRemoved() {
        // Removing the tile stops DaemonService as a user stop.
        Intent i = new Intent(this, DaemonService.class);
        i.putExtra("isUserStop",true);
        startService(i);
    }

    @Override
    public void onStartListening() {
        Log.e("screen", "start listening");
        // The flag is cleared first, so later listening callbacks leave the user's tile state
        // alone.
        if (requestInactiveTile) {
            requestInactiveTile = false;
            Tile tile = getQsTile();
            if (tile != null) {
                tile.setState(Tile.STATE_INACTIVE);
                tile.updateTile();
            }
            // Ends the started state that DaemonService's startService call created.
            stopSelf();
        }
    }
}
