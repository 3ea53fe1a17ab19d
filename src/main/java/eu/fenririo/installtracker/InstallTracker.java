/*
 * Asks Google Play's install referrer service for the referrer the app was installed with and
 * stores it through utils.setItem under "install_referrer". StartConnecting returns at once. The
 * listener later stores the referrer when the answer is OK, or otherwise logs the response code,
 * and closes the client in both cases.
 */
package eu.fenririo.installtracker;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import eu.fenririo.utils.utils;

/**
 * Reads the Play install referrer once and keeps it in the "fenririo" preferences, where
 * JavaScript reads it with utils.getItem("install_referrer").
 */
public class InstallTracker {

    public static final String TAG = "InstallTracker";

    public static void StartConnecting(final Context ctx) {

        // A new client is built on each call, and only the listener below keeps a reference to it.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(ctx).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {

                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                        // The referrer is stored as a plain string; setItem's boolean result is
                        // not checked here.
                        utils.setItem("install_referrer", referrer);
                        Log.d(TAG, "install referrer kept");
                    }
                    catch (RemoteException exc) {
                        // On a RemoteException nothing is stored, but the code still falls through
                        // to endConnection below.
                        exc.printStackTrace();
                    }
                }
                else {
                    // A non-OK code stores nothing, so getItem keeps returning what was there
                    // before, or "" if nothing was. utilsTest matches this exact text with code 2,
                    // so rewording it breaks that test.
                    Log.d(TAG, "install referrer setup answered " + responseCode);
                }

                // Runs after every answer, including a caught RemoteException, so the client is
                // released once the setup has answered; the disconnect callback below only logs
                // and never reconnects.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.d(TAG, "install referrer service disconnected");
            }
        });
    }
}
