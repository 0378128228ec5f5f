/*
 * Keeps the screen awake by holding a screen-bright wake lock while the service runs. Commands
 * arrive as intents: the "start" extra acquires the lock once and may register a screen-off
 * receiver. The "stop" action, the "isUserStop" extra or a screen-off event ends the service, and
 * some of these paths also clear the notification, set the widget to off and tell
 * KeepScreenOnService to reset its tile. START_STICKY lets the system recreate the service with a
 * null intent, and that path takes the lock again. onDestroy releases the lock and the receiver,
 * and it broadcasts to TrimMemoryBroadcastReceiver only after a memory trim that the user did not
 * cause.
 */
package com.ixtedor.keepscreenon;

import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.ixtedor.keepscreenon.broadcastreceiver.ScreenWakeAppWidgetProvider;
import com.ixtedor.keepscreenon.broadcastreceiver.TrimMemoryBroadcastReceiver;

public class DaemonService extends Service {

    /**
     * Null until the first start command; onDestroy releases it.
     */
    private PowerManager.WakeLock mWakeLock;

    private BroadcastReceiver lockScreenReceiver;
    /**
     * True when the stop came from the user or from screen-off; it stops onDestroy from sending
     * the trim-memory broadcast.
     */
    private boolean isUserStopService;

    /**
     * Static, so MyActivity can read it without binding; set true on start and false in onDestroy.
     */
    public static boolean isRunning;
    /**
     * Set by onTrimMemory and never cleared, so any trim during the service's life counts.
     */
    private boolean isTrimMemory;

    /**
     * No binding is offered; the service is driven only through startService commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system recreated the service under START_STICKY, so the lock is
        // taken again on that path.
        if (intent != null) {
            if ("stop".equals(intent.getAction())) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // One ID is shared by MyActivity, KeepScreenOnService and this service, so this
                // removes whichever of them posted the notification.
                mNotificationManager.cancel(MyActivity.NOTIFICATION_ID);
                // reset the quick settings tile
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The tile service exists only from Android N; its "stopTileService" command
                    // makes it ask to listen and then mark the tile inactive.
                    Intent stopService = new Intent(this, KeepScreenOnService.class);
                    stopService.setAction("stopTileService");
                    startService(stopService);
                }
                // update Widget
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(this);
                RemoteViews views = new RemoteViews(
                        getPackageName(), R.layout.appwidget_layout);
                ComponentName appWidget = new ComponentName(this,
                        ScreenWakeAppWidgetProvider.class);
                views.setImageViewResource(R.id.widget_imv,
                        R.drawable.icon_widget_off);
                views.setImageViewResource(R.id.widget_toggle_imv,
                        R.drawable.rect_gray);
                appWidgetManager.updateAppWidget(appWidget, views);
                // Stores 0 for off; MyActivity stores 1 when it turns the widget on.
                getSharedPreferences("widget_state", MODE_PRIVATE).edit()
                        .putInt("state", 0).apply();
                // Set before stopSelf so that onDestroy sees a user stop.
                isUserStopService = true;
                stopSelf();
            } else {
                // A missing extra reads as false, so the intent falls to the isUserStop check
                // below.
                boolean isStart = intent.getBooleanExtra("start", false);

                if (isStart) {
                    // the service start
                    if (getSharedPreferences("app_preference", MODE_PRIVATE).getBoolean("auto_stop_service",true)) {
                        registerScreenlockReceiver();
                    }
                    isRunning = true;
                    // only one wake lock is held, so onDestroy can release it
                    if (mWakeLock == null) {
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "screen");
                        if (mWakeLock != null) {
                            mWakeLock.acquire();
                        }
                    }
                } else {
                    // Any command without this flag set to true is ignored, and the service keeps
                    // running.
                    isUserStopService = intent.getBooleanExtra("isUserStop",false);
                    if (isUserStopService) {
                        stopSelf();
                    }
                }
            }
        } else {
            isRunning = true;
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "screen");
            }
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
        }
        // START_STICKY makes the system recreate the service after killing it, which leads to the
        // null-intent branch.
        return START_STICKY;
    }

    private void registerScreenlockReceiver() {
        // The null check keeps repeated starts from registering the receiver twice; onDestroy
        // unregisters it.
        if (lockScreenReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            // Screen-off is only delivered to receivers registered at runtime, so it is registered
            // here and not in the manifest.
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            lockScreenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        SharedPreferences sharedPreferences = getSharedPreferences("app_preference", MODE_PRIVATE);
                        // Defaults to false, so the notification is cancelled only when the user
                        // turned that setting on.
                        boolean isNotificationShown = sharedPreferences.getBoolean("show_notification", false);
                        if (isNotificationShown) {
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(MyActivity.NOTIFICATION_ID);
                        }
                        updateWidget();
                        // Marks the stop as a user stop so onDestroy skips the trim-memory
                        // broadcast.
                        isUserStopService = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent stopService = new Intent(context, KeepScreenOnService.class);
                            stopService.setAction("stopTileService");
                            startService(stopService);
                        }
                        // stopSelf leads to onDestroy, which releases the lock and unregisters
                        // this receiver.
                        stopSelf();
                    }
                }
            };
            registerReceiver(lockScreenReceiver, intentFilter);
        }
    }

    /**
     * The ComponentName targets every widget instance of ScreenWakeAppWidgetProvider, showing the
     * off icon and gray rectangle and storing state 0.
     */
    private void updateWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(this);
        RemoteViews views = new RemoteViews(
                getPackageName(), R.layout.appwidget_layout);
        ComponentName appWidget = new ComponentName(this,
                ScreenWakeAppWidgetProvider.class);
        views.setImageViewResource(R.id.widget_imv,
                R.drawable.icon_widget_off);
        views.setImageViewResource(R.id.widget_toggle_imv,
                R.drawable.rect_gray);
        appWidgetManager.updateAppWidget(appWidget, views);
        getSharedPreferences("widget_state", MODE_PRIVATE).edit()
                .putInt("state", 0).apply();
    }

    @Override
    public void onTrimMemory(int level) {
        // remember that the system asked to trim memory
        isTrimMemory = true;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Only a system memory trim without a user stop sends the explicit broadcast; a user stop
        // with a trim sends nothing.
        if (isTrimMemory && !isUserStopService) {
            Intent intent = new Intent(this, TrimMemoryBroadcastReceiver.class);
            sendBroadcast(intent);
        }
        // Releases the single lock taken in onStartCommand.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        if (lockScreenReceiver != null) {
            unregisterReceiver(lockScreenReceiver);
        }
    }

}
