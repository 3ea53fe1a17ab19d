/*
 * Posts a notification that arrives already built inside the broadcast intent, so the sender
 * decides its content and id and this receiver only passes it to the NotificationManager.
 */
package eu.fenririo.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VarduKaujasBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "eu.fenririo.utils";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The sender supplies a built notification and an id, which defaults to 0.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra("notification");
        int notificationId = intent.getIntExtra("notification-id", 0);
        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, notification);
    }


}
