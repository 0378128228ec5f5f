/*
 * Draws a home-screen widget that switches keeping the screen on. A tap broadcasts ACTION_TOGGLE
 * back to this provider. onReceive then reads the 0/1 'state' in widget_state and acts on it: when
 * on, it sends DaemonService 'stop'; when off, it redraws every instance on, stores 1 and starts
 * the service with 'start'. onUpdate and onReceive both draw through buildViews, which also
 * attaches the tap intent.
 */
package com.ixtedor.keepscreenon.broadcastreceiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.ixtedor.keepscreenon.DaemonService;
import com.ixtedor.keepscreenon.R;

public class ScreenWakeAppWidgetProvider extends AppWidgetProvider {

    private static final String ACTION_TOGGLE = "com.ixtedor.keepscreenon.TOGGLE_WIDGET";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A missing key reads as 0, so a fresh widget is drawn off.
        boolean isOn = context.getSharedPreferences("widget_state", Context.MODE_PRIVATE).getInt("state", 0) == 1;
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, isOn));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider.onReceive handles the standard widget actions and calls onUpdate; the
        // custom toggle action passes through it untouched.
        super.onReceive(context, intent);
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            SharedPreferences widgetState = context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
            Intent service = new Intent(context, DaemonService.class);
            if (widgetState.getInt("state", 0) == 1) {
                // DaemonService draws the widget off when it stops
                service.setAction("stop");
            } else {
                service.putExtra("start", true);
                AppWidgetManager.getInstance(context).updateAppWidget(
                        new ComponentName(context, ScreenWakeAppWidgetProvider.class), buildViews(context, true));
                widgetState.edit().putInt("state", 1).apply();
            }
            context.startService(service);
        }
    }

    private RemoteViews buildViews(Context context, boolean isOn) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);
        views.setImageViewResource(R.id.widget_imv,
                isOn ? R.drawable.icon_widget_on : R.drawable.icon_widget_off);
        views.setImageViewResource(R.id.widget_toggle_imv,
                isOn ? R.drawable.rect_white : R.drawable.rect_gray);
        Intent toggle = new Intent(context, ScreenWakeAppWidgetProvider.class);
        toggle.setAction(ACTION_TOGGLE);
        // All instances use request code 0 and carry no widget id, so a tap on any of them flips
        // the one shared state.
        views.setOnClickPendingIntent(R.id.widget_layout,
                PendingIntent.getBroadcast(context, 0, toggle, 0));
        return views;
    }
}
