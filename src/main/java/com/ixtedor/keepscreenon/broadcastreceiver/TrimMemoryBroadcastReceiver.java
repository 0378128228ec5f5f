package com.ixtedor.keepscreenon.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtedor.keepscreenon.DaemonService;

public class TrimMemoryBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // the system destroyed the service after trimming memory: keep the screen on again
        Intent start = new Intent(context, DaemonService.class);
        // This is the same "start" extra the widget sends. The intent's action is not checked, so
        // any broadcast reaching here restarts the service.
        start.putExtra("start", true);
        context.startService(start);
    }
}
