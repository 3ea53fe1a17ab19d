/*
 * Polls the default shared preferences in the background for a pending daily word and its due
 * time. Once that time has passed, it posts a notification that opens AppActivity and deletes both
 * entries, so each stored word is shown once. onStartCommand (re)starts the Timer, whose task
 * moves onto the handler's thread before it reads preferences or posts anything. onDestroy cancels
 * the timer and broadcasts to ServiceRestarterBroadcastReceiver, which starts the service again,
 * and START_STICKY asks the system to recreate it after it is killed.
 */
package eu.fenririo.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import lv.fubla.wb.R;

import org.cocos2dx.javascript.AppActivity;

public class NotificationService extends Service {

    Timer timer;
    TimerTask timerTask;
    String TAG = "Timers";
    int checkIntervalSecs = 5;

    /**
     * Channel id actually set on each notification; it replaces the one passed to the builder
     * constructor.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    private final static String default_notification_channel_id = "default" ;

    /**
     * Bound to the looper of the thread that constructs the service, which for a service is the
     * main thread; the timer task uses it to leave the Timer thread.
     */
    final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "#IVARS onDestroy");
        stoptimertask();
        // Explicit broadcast to the restarter receiver, which calls startService, so a destroyed
        // service is started again.
        sendBroadcast(new Intent(this, ServiceRestarterBroadcastReceiver.class));
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "#IVARS onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "#IVARS onStartCommand");
        super.onStartCommand(intent, flags, startId);
        startTimer();
        return START_STICKY;
    }

    public void startTimer() {
        // A repeated start command replaces the running timer instead of adding another.
        stoptimertask();
        timer = new Timer();
        initializeTimerTask();
        // The first check runs 5000 ms after start, then every checkIntervalSecs * 1000 ms
        // (every 5 s with the current value).
        timer.schedule(timerTask, 5000, checkIntervalSecs * 1000);
    }

    /**
     * Periodically checks whether the stored daily word is due and, if so, shows it as a notification.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(NotificationService.this);
                        // A null word means nothing is pending: either it was never set, or it was
                        // already shown or cancelled.
                        String dailyWord = sharedPreferences.getString("dailyWord", null);

                        if (dailyWord != null) {

                            // -1 marks a missing timestamp, so a word stored without one is never
                            // shown.
                            long timestamp = sharedPreferences.getLong("dailyWordTimestamp", -1);

                            if (timestamp != -1) {

                                Date scheduled = new Date(timestamp);
                                Date now = new Date();

                                // Strictly after the due time, e.g. due at 10:00:00, the first
                                // tick after that posts it, so the delay is at most one check
                                // interval.
                                if (now.getTime() > scheduled.getTime()) {

                                    Log.d(TAG, "#IVARS ON DESTROY");

                                    NotificationCompat.Builder builder =
                                            new NotificationCompat.Builder(NotificationService.this, default_notification_channel_id );

                                    builder.setContentTitle("Vārdu Kaujas");
                                    builder.setContentText("Tavs dienas vārds: " + dailyWord.toUpperCase());
                                    builder.setSmallIcon(R.drawable.ic_puzzly_words_default);
                                    builder.setAutoCancel(true);
                                    builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                                    Intent notificationIntent = new Intent(NotificationService.this, AppActivity.class);
                                    PendingIntent contentIntent = PendingIntent.getActivity(NotificationService.this, 0, notificationIntent, 0);
                                    builder.setContentIntent(contentIntent);

                                    Notification notification = builder.build();
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Fixed id 0, so a newer daily word notification replaces an
                                    // older one still on screen.
                                    notificationManager.notify(0, notification);

                                    // Removing both keys makes the next tick find no word, so the
                                    // same word is not posted again every interval.
                                    sharedPreferences.edit().remove("dailyWord").remove("dailyWordTimestamp").commit();
                                }


                            }

                        }

                    }
                });
            }
        };
    }

    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
