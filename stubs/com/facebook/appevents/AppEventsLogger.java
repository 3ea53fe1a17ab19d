// Stand-in for the Facebook SDK: its sign-in, analytics and share services cannot be reached here.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

/** Logs each event with what it carries, where the SDK would queue it for sending. */
public class AppEventsLogger {

    public static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        queue(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        queue(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        queue(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        queue(eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle parameters = new Bundle();
        parameters.putString("currency", currency.getCurrencyCode());
        // The event name and currency key differ from the SDK's, which logs a purchase as
        // fb_mobile_purchase with an fb_currency parameter.
        queue("purchase", purchaseAmount.doubleValue(), parameters);
    }

    private void queue(String eventName, Double valueToSum, Bundle parameters) {
        StringBuilder event = new StringBuilder(eventName);
        if (valueToSum != null) {
            event.append(" valueToSum=").append(valueToSum);
        }
        if (parameters != null) {
            for (String key : new TreeSet<>(parameters.keySet())) {
                event.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        Log.i(TAG, packageName + ": " + event);
    }
}
