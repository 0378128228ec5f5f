/*
 * Settings screen that also turns keep-screen-on on for devices below Android N, which have no
 * tile. onCreate loads "app_preference" and wires two switches. On first launch it shows a guide.
 * Below N it starts DaemonService, posts the ongoing notification and sets the widget on; from N
 * it shows the notification switch instead. The switches save auto_stop_service and
 * show_notification, which DaemonService and KeepScreenOnService read, and NOTIFICATION_ID is the
 * single ID all three components use to post and cancel the notification.
 */
package com.ixtedor.keepscreenon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Switch;

import com.ixtedor.keepscreenon.broadcastreceiver.ScreenWakeAppWidgetProvider;
import com.umeng.analytics.API;
import com.umeng.analytics.pmg.ptyh.Drn;

public class MyActivity extends Activity {
    public static final int NOTIFICATION_ID = 1;
    private Switch lockScreenSettingSwitch;
    private SharedPreferences sharedPreferences;
    private RelativeLayout notificationSettingLayout;
    private Switch notificationSettingSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        API.umeng(this);
        Drn.i(this);
        setContentView(R.layout.activity_main);
        // Must be assigned before any setChecked call, because the switch listeners write through
        // this field.
        sharedPreferences = this.getSharedPreferences("app_preference", MODE_PRIVATE);
        initView();
        // Defaults to true, so the guide shows on the first launch only.
        boolean isFirstOpen = sharedPreferences.getBoolean("first_open",true);
        if (isFirstOpen) {
            showUserGuide();
            lockScreenSettingSwitch.setChecked(true);//default
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_open",false);
            editor.apply();
        }

        // Below N there is no tile, so opening the activity turns keep-screen-on on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            startScreenWakeService();
            showNotification();
            updateWidget();
        } else {
            notificationSettingLayout.setVisibility(View.VISIBLE);
            boolean notificationOpen = sharedPreferences.getBoolean("show_notification",false);
            // setChecked fires the listener, which saves the same value again and posts the
            // notification if it is true and DaemonService.isRunning.
            notificationSettingSwitch.setChecked(notificationOpen);
        }
        // Defaults to true, the same default DaemonService uses.
        boolean state = sharedPreferences.getBoolean("auto_stop_service",true);
        lockScreenSettingSwitch.setChecked(state);
    }

    private void startScreenWakeService() {
        Intent start = new Intent(this, DaemonService.class);
        start.putExtra("start", true);
        startService(start);
    }

    /**
     * Does the opposite of DaemonService.updateWidget: on icon, white rectangle and state 1.
     */
    private void updateWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(this);
        RemoteViews views = new RemoteViews(
                getPackageName(), R.layout.appwidget_layout);
        ComponentName appWidget = new ComponentName(this,
                ScreenWakeAppWidgetProvider.class);
        views.setImageViewResource(R.id.widget_imv,
                R.drawable.icon_widget_on);
        views.setImageViewResource(R.id.widget_toggle_imv,
                R.drawable.rect_white);
        appWidgetManager.updateAppWidget(appWidget, views);
        getSharedPreferences("widget_state", MODE_PRIVATE).edit()
                .putInt("state", 1)
                .apply();
    }

    /**
     * The notification's action sends "stop" to DaemonService, which cancels this notification,
     * sets the widget to off and stops itself.
     */
    private void showNotification() {
        Intent stopIntent = new Intent(this, DaemonService.class);
        stopIntent.setAction("stop");
        PendingIntent stopPendingIntent = PendingIntent.getService(this,
                0, stopIntent, 0);

        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
                R.drawable.icon_widget_off, getString(R.string.notification_button_message), stopPendingIntent)
                .build();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.icon_widget_on)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_content))
                .setOngoing(true).addAction(stopAction);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Must run after setContentView, or findViewById has no views to find.
     */
    private void initView() {
        lockScreenSettingSwitch = findViewById(R.id.auto_stop_service_switch);
        notificationSettingLayout = findViewById(R.id.notification_setting_rl);
        notificationSettingSwitch = findViewById(R.id.show_notification_setting_switch);

        lockScreenSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor =sharedPreferences.edit();
                editor.putBoolean("auto_stop_service",isChecked);
                editor.apply();
            }
        });
        notificationSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on posts the notification only while DaemonService runs;
                // turning it off always cancels it.
                if (isChecked) {
                    if (DaemonService.isRunning) {
                        showNotification();
                    }
                } else {
                    dismissNotification();
                }
                SharedPreferences.Editor editor =sharedPreferences.edit();
                editor.putBoolean("show_notification",isChecked);
                editor.apply();
            }

            private void dismissNotification() {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.cancel(MyActivity.NOTIFICATION_ID);
            }
        });
    }

    private void showUserGuide() {
        StringBuilder sb = new StringBuilder();
        // The guide text depends on whether the device has Quick Settings tiles (N and above).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            sb.append(getString(R.string.below_nougat_guide_message));
        } else {
            sb.append(getString(R.string.guide_message));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(sb.toString())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
