/*
 * Starts NotificationService whenever this receiver gets a broadcast, such as the one the service
 * sends from its onDestroy.
 */
package eu.fenririo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceRestarterBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "eu.fenririo.utils";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "#IVARS Restarting service");

        context.startService(new Intent(context, NotificationService.class));
    }


}
