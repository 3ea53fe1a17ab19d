/*
 * Bridges a Cocos2d-x JavaScript game to the Facebook Android SDK for login, token and permission
 * queries, and app event logging. init must run first: it stores the instance, creates the event
 * logger and registers the login callback once. fbLogin starts the SDK login screen, and its
 * result comes back through onActivityResult to the callback manager. The registered callback then
 * reports the outcome to JavaScript by evaluating a call on the object named in callback, on the
 * GL thread. Token queries read the SDK's current access token directly, and event logging does
 * nothing while the logger is null.
 */
package eu.fenririo.cocos_fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;

import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class cocos_fb extends SDKClass {

    public static final String TAG = "cocos_fb";
    /**
     * Set by init; callCallback and fbLogin take their Activity from this instance, so init must
     * have run before either is used.
     */
    public static cocos_fb instance = null;

    /**
     * JavaScript object path whose methods receive events; initCallbackString can replace it. For
     * example, a successful login evaluates
     * cc.PluginFacebook.callback.onLogin("success","<token>").
     */
    public static String callback="cc.PluginFacebook.callback";
    public static CallbackManager callbackManager=null;

    // Escapes a value for use inside a double-quoted JavaScript string literal
    static String escapeJs(String value) {
        // The word null is placed inside the surrounding quotes, so JavaScript receives the string
        // "null", not a null value.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again; U+2028 and U+2029 are escaped because older JavaScript treats
        // them as line ends inside string literals.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Each overload escapes its arguments and wraps them in double quotes, but inserts the event
     * name unescaped; the call is posted to the GL thread because the JavaScript engine runs
     * there.
     */
    static void callCallback(final String eventName) {
        ((Cocos2dxActivity) cocos_fb.instance.getContext()).runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback +"."+eventName + "()");
            }
        });
    }
    static void callCallback(final String eventName, final String status) {
        ((Cocos2dxActivity) cocos_fb.instance.getContext()).runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback +"."+eventName + "(\""+ escapeJs(status) +"\")");
            }
        });
    }
    static void callCallback(final String eventName, final String status, final String value) {
        ((Cocos2dxActivity) cocos_fb.instance.getContext()).runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback +"."+eventName + "(\""+ escapeJs(status) +"\",\"" + escapeJs(value)+ "\")");
            }
        });
    }
    static void callCallback(final String eventName, final String status, final String value, final String extra) {
        ((Cocos2dxActivity) cocos_fb.instance.getContext()).runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback +"."+eventName + "(\""+ escapeJs(status) +"\",\"" + escapeJs(value)+ "\", \""+ escapeJs(extra) + "\")");
            }
        });
    }
    public static void initCallbackString(String callbackStr)
    {
        callback = callbackStr;
    }

    public static void fbInit() {

        Log.d(TAG, "fbInit");
        // The null check makes the login callback register only once, even if fbInit or init runs
        // again.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        // Plain helper for onSuccess: a result without a token is reported as an
                        // error rather than a success.
                        public void handleLoginResult(LoginResult result) {
                            Log.d(TAG, "onSuccess");
                            AccessToken token = result.getAccessToken();
                            if (token ==null) {
                                Log.d(TAG, "got no token in login");
                                callCallback("onLogin","error", "no token");
                            }
                            else {
                                Log.d(TAG, "got token in login");
                                callCallback("onLogin","success", token.getToken());
                            }
                        }
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleLoginResult(loginResult);
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "onCancel");
                            // Cancel passes only a status, so the JavaScript handler receives one
                            // argument here and two in the other cases.
                            callCallback("onLogin","cancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.d(TAG, "onError");
                            Log.d(TAG, e.toString());
                            // If the exception has no message, escapeJs turns the null into the
                            // text null.
                            callCallback("onLogin","error", e.getMessage());
                        }
                    });
        }
        else {
            Log.d(TAG, "fbInit - already initialized");
        }
    }

    public static void fbLogin() {
        Log.d(TAG, "fbLogin");
        // Asks for three gaming and friends read permissions; the outcome arrives later through
        // onActivityResult and the callback registered in fbInit.
        LoginManager.getInstance().logInWithReadPermissions((Activity)cocos_fb.instance.getContext(),
                Arrays.asList("gaming_profile", "gaming_user_picture", "user_friends"));
    }

    public static void fbLogout() {
        Log.d(TAG, "fbLogout");
        // Clears the SDK session; no JavaScript callback is sent from here.
        LoginManager.getInstance().logOut();
    }

    public static String fbGetToken() {
        Log.d(TAG, "fbGetToken");
        // Only logged; the null and expiry checks below decide the result.
        if (AccessToken.isCurrentAccessTokenActive() == false) {
            Log.d(TAG, "token not active");
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            Log.d(TAG, "token is null");
            // An empty string means no usable token; fbIsLoggedIn depends on this convention.
            return "";
        }
        if (token.isExpired()) {
            Log.d(TAG, "token is expired");
            return "";
        }
        else {
            Log.d(TAG, "fbGetToken: token available");
            return token.getToken();
        }
    }

    public static boolean fbGotPermission(String permission) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            Log.d(TAG, "token is null");
            return false;
        }
        if (token.isExpired()) {
            Log.d(TAG, "token is expired");
            return false;
        }
        else {
            // Checks the set of permissions that the token was granted, not the set that fbLogin
            // requested.
            return  (token.getPermissions().contains(permission));
        }
    }

    public static boolean fbIsLoggedIn() {
        // True only when a current token exists and is not expired.
        return( fbGetToken().isEmpty() == false);
    }
    /**
     * Stays null until init succeeds; every logging method checks it and skips silently when null.
     */
    static AppEventsLogger mFBEventLogger = null;

    public void init(Context ctx) {
        Log.d(TAG, "init");
        super.init(ctx);
        cocos_fb.instance = this;
        // If creating the logger throws, mFBEventLogger stays null and event logging becomes a
        // no-op, but login setup below still runs.
        try {
            mFBEventLogger = AppEventsLogger.newLogger(ctx);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
        fbInit();
    }
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

    }

    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Forward results to the Facebook callback manager:
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Results go to the Facebook callback manager first so that login outcomes reach the
        // callback registered in fbInit.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void logEvent(String eventName) {
        if (mFBEventLogger !=  null) {
            mFBEventLogger.logEvent(eventName);
        }
    }
    public static void logEvent(String eventName, float valueToSum) {
        if( mFBEventLogger !=  null) {
            mFBEventLogger.logEvent(eventName, valueToSum);
        }
    }

    public static JSONObject toJsonObject(String str) throws JSONException {
        return new JSONObject(str);
    }

    /**
     * Returns null for malformed JSON, and the logEvent overloads then log the event without
     * parameters.
     */
    public static Bundle jsonStringToBundle(String json) {
        try {
            return jsonToBundle(toJsonObject(json));
        } catch (JSONException e) {

        }
        return null;
    }

    public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        Iterator<String> iter = jsonObject.keys();
        while(iter.hasNext()){
            String key = iter.next();
            // getString turns non-string values into text, so {"level":3} is stored as the string
            // "3" and a nested object as its JSON text.
            String value = jsonObject.getString(key);
            bundle.putString(key,value);
        }
        return bundle;
    }

    /**
     * Parameters are passed as a JSON object string, for example {"item":"sword"}; if the string
     * does not parse, the event is still logged without them.
     */
    public static void logEvent(String eventName, String paramsJsonString) {
        if (mFBEventLogger !=  null) {
            Bundle bundle = jsonStringToBundle(paramsJsonString);
            if(bundle != null) {
                mFBEventLogger.logEvent(eventName,bundle);
            }
            else {
                mFBEventLogger.logEvent(eventName);
            }
        }
    }

    /**
     * Same fallback as above, and valueToSum is kept in both branches.
     */
    public static void logEvent(String eventName, float valueToSum, String paramsJsonString) {
        if (mFBEventLogger !=  null) {
            Bundle bundle = jsonStringToBundle(paramsJsonString);
            if(bundle != null) {
                mFBEventLogger.logEvent(eventName,valueToSum,bundle);
            }
            else {
                mFBEventLogger.logEvent(eventName,valueToSum);
            }
        }
    }
    public static void logPurchase(float amount, String currencyCode) {
        if (mFBEventLogger != null) {
            try {
                // Currency.getInstance throws for an unknown or null currency code; the catch logs
                // the stack trace and records no purchase.
                mFBEventLogger.logPurchase(
                        BigDecimal.valueOf(amount), Currency.getInstance(currencyCode));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
