/*
 * Tests the Facebook bridge cocos_fb on the host activity that HostTest starts. Each test begins
 * logged out, with callbacks aimed at the JavaScript object cc.fb. It calls fbLogin and answers
 * the log-in activity through Robolectric's shadow as the user would. It then checks the onLogin
 * scripts that reach JavaScript and the token, log-in and permission queries. The last test checks
 * that cocos_fb and utils send identical events to the app-event logger, read back from
 * Robolectric's log.
 */
package eu.fenririo.cocos_fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import eu.fenririo.HostTest;
import eu.fenririo.utils.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class cocos_fbTest extends HostTest {

    private static final long HOUR = 3600 * 1000;

    @Before
    public void loggedOut() {
        // LoginManager.getInstance() is shared by every test, so a token left by an earlier test
        // would otherwise count as logged in here.
        LoginManager.getInstance().logOut();
        cocos_fb.initCallbackString("cc.fb");
    }

    /** The log-in screen's answer, handed back to the activity as Android does. */
    private void answerLogin(int resultCode, Intent answer) {
        // Takes the next activity started for a result, so each fbLogin must be answered exactly
        // once, in order; with none pending the shadow gives null and this line fails.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, resultCode, answer);
    }

    /**
     * The expiry is in milliseconds since the epoch; the two granted permissions are what
     * fbGotPermission checks against.
     */
    private static Intent token(String token, long expires) {
        return new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, token)
                .putExtra(LoginManager.EXTRA_EXPIRES, expires)
                .putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList("gaming_profile", "user_friends")));
    }

    @Test
    public void loginGivesTheTokenUntilLogout() {
        cocos_fb.fbLogin();
        // peek leaves the started log-in activity in place, so answerLogin can still take it next;
        // three permissions are requested, in this order.
        assertEquals(Arrays.asList("gaming_profile", "gaming_user_picture", "user_friends"), shadowOf(activity)
                .peekNextStartedActivityForResult().intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        answerLogin(Activity.RESULT_OK, token("tok1", System.currentTimeMillis() + HOUR));

        assertEquals(Arrays.asList("cc.fb.onLogin(\"success\",\"tok1\")"), scripts());
        assertEquals("tok1", cocos_fb.fbGetToken());
        assertTrue(cocos_fb.fbIsLoggedIn());
        assertTrue(cocos_fb.fbGotPermission("user_friends"));
        assertFalse(cocos_fb.fbGotPermission("email"));

        cocos_fb.fbLogout();
        // After logout the token reads as "", never null.
        assertEquals("", cocos_fb.fbGetToken());
        assertFalse(cocos_fb.fbIsLoggedIn());
        assertFalse(cocos_fb.fbGotPermission("user_friends"));
    }

    @Test
    public void expiredTokenCountsAsNone() {
        cocos_fb.fbLogin();
        // The log-in answer is OK but expired an hour ago, so the token counts as absent: empty
        // token, not logged in, no permissions.
        answerLogin(Activity.RESULT_OK, token("old", System.currentTimeMillis() - HOUR));

        assertEquals("", cocos_fb.fbGetToken());
        assertFalse(cocos_fb.fbIsLoggedIn());
        assertFalse(cocos_fb.fbGotPermission("user_friends"));
    }

    @Test
    public void cancelErrorsAndMissingTokenReachJavaScript() {
        cocos_fb.fbLogin();
        answerLogin(Activity.RESULT_CANCELED, null);
        cocos_fb.fbLogin();
        // The error text holds a quote, a backslash and a newline; the expected script below
        // escapes them as \", \\ and \n, so the script stays one line and HostTest's line split
        // keeps it whole.
        answerLogin(Activity.RESULT_CANCELED, new Intent().putExtra(LoginManager.EXTRA_ERROR, "say \"no\"\\\n"));
        cocos_fb.fbLogin();
        // An OK answer with no token extra is reported as the error "no token", not as success.
        answerLogin(Activity.RESULT_OK, new Intent());

        assertEquals(Arrays.asList(
                "cc.fb.onLogin(\"cancel\")",
                "cc.fb.onLogin(\"error\",\"say \\\"no\\\"\\\\\\n\")",
                "cc.fb.onLogin(\"error\",\"no token\")"), scripts());
        assertFalse(cocos_fb.fbIsLoggedIn());
    }

    private static List<String> loggedEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppEventsLogger.TAG)) {
            // Drops the fixed prefix the logger writes before each event, so entries compare with
            // EVENTS.
            events.add(item.msg.replace("lv.fubla.wb: ", ""));
        }
        // Clearing makes the next call see only the events logged after this one.
        ShadowLog.clear();
        return events;
    }

    /**
     * Each entry is the event name, then valueToSum if given, then the JSON parameters as
     * key=value. Unparsable JSON keeps the bare event, and an empty parameter string keeps only
     * the value. The 0.99f price shows as the double 0.9900000095367432, and the XYZ purchase
     * leaves no entry.
     */
    private static final List<String> EVENTS = Arrays.asList(
            "start",
            "score valueToSum=2.5",
            "level level=3 mode=hard",
            "bonus valueToSum=1.0 kind=gem",
            "broken",
            "broken valueToSum=4.0",
            "purchase valueToSum=0.9900000095367432 currency=EUR");

    @Test
    public void eventsReachTheLogger() {
        ShadowLog.clear();
        cocos_fb.logEvent("start");
        cocos_fb.logEvent("score", 2.5f);
        cocos_fb.logEvent("level", "{\"level\":3,\"mode\":\"hard\"}");
        cocos_fb.logEvent("bonus", 1f, "{\"kind\":\"gem\"}");
        cocos_fb.logEvent("broken", "{not json");
        cocos_fb.logEvent("broken", 4f, "");
        cocos_fb.logPurchase(0.99f, "EUR");
        cocos_fb.logPurchase(1f, "XYZ");
        assertEquals(EVENTS, loggedEvents());

        // The same calls through utils must give exactly the same list.
        utils.logEvent("start");
        utils.logEvent("score", 2.5f);
        utils.logEvent("level", "{\"level\":3,\"mode\":\"hard\"}");
        utils.logEvent("bonus", 1f, "{\"kind\":\"gem\"}");
        utils.logEvent("broken", "{not json");
        utils.logEvent("broken", 4f, "");
        utils.logPurchase(0.99f, "EUR");
        utils.logPurchase(1f, "XYZ");
        assertEquals(EVENTS, loggedEvents());
    }
}
