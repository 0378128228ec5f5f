/*
 * Robolectric tests of MyActivity's settings screen and the 'app_preference' file it writes. They
 * cover the guide dialog on first open, the auto-stop and notification switches, and the start of
 * DaemonService before Android 7. Tests reopen the activity with setupActivity to see what was
 * saved. The notification check uses a DaemonService built by hand, because the switch posts a
 * notification only while the service exists.
 */
package com.ixtedor.keepscreenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the file the activity writes, read here directly to check the saved values.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("app_preference", Context.MODE_PRIVATE);
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    @Test
    public void firstOpenShowsGuideAndSwitchesAutoStopOn() {
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.guide_message), dialog.getMessage().toString());
        assertTrue(((Switch) activity.findViewById(R.id.auto_stop_service_switch)).isChecked());
        // Each default here is the opposite of the expected value, so a key that was never written
        // fails the check.
        assertTrue(preferences.getBoolean("auto_stop_service", false));
        assertFalse(preferences.getBoolean("first_open", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_setting_rl).getVisibility());

        // Clearing the recorded dialogs lets the second open prove that no guide is shown once
        // first_open is false.
        ShadowDialog.reset();
        Robolectric.setupActivity(MyActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoStopSwitchIsSavedAndShownOnReopen() {
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        ((Switch) activity.findViewById(R.id.auto_stop_service_switch)).performClick();

        // On first open the switch starts on, so one click must store false; the default of true
        // catches a missing write.
        assertFalse(preferences.getBoolean("auto_stop_service", true));
        MyActivity reopened = Robolectric.setupActivity(MyActivity.class);
        assertFalse(((Switch) reopened.findViewById(R.id.auto_stop_service_switch)).isChecked());
    }

    @Test
    public void notificationSwitchPostsOnlyWhileTheServiceRuns() {
        // The service is built before the activity opens, so the switch finds it running.
        ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class,
                new Intent(app, DaemonService.class).putExtra("start", true)).create().startCommand(0, 1);
        Switch notificationSwitch = Robolectric.setupActivity(MyActivity.class)
                .findViewById(R.id.show_notification_setting_switch);

        notificationSwitch.performClick();
        Notification notification = shadowOf(notificationManager).getNotification(MyActivity.NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.notification_button_message), notification.actions[0].title);
        assertTrue(preferences.getBoolean("show_notification", false));

        notificationSwitch.performClick();
        assertNull(shadowOf(notificationManager).getNotification(MyActivity.NOTIFICATION_ID));
        assertFalse(preferences.getBoolean("show_notification", true));

        // After destroy, a third click turns the switch back on, yet no notification may be
        // posted.
        service.destroy();
        notificationSwitch.performClick();
        assertNull(shadowOf(notificationManager).getNotification(MyActivity.NOTIFICATION_ID));
    }

    @Test
    public void openingBeforeAndroid7KeepsTheScreenOn() {
        // SDK_INT is set by reflection to M (23), below N (24), which introduced quick-settings
        // tiles; there the activity must start the service itself.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        Robolectric.setupActivity(MyActivity.class);

        assertEquals(app.getString(R.string.below_nougat_guide_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("start", false));
        assertNotNull(shadowOf(notificationManager).getNotification(MyActivity.NOTIFICATION_ID));
        // The widget state is set to 1 as well, so a widget drawn later by onUpdate shows on.
        assertEquals(1, app.getSharedPreferences("widget_state", Context.MODE_PRIVATE).getInt("state", 0));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        MyActivity nougat = Robolectric.setupActivity(MyActivity.class);
        // The start made under M was already taken from the list above, so null here means opening
        // on N started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(View.VISIBLE, nougat.findViewById(R.id.notification_setting_rl).getVisibility());
    }
}
