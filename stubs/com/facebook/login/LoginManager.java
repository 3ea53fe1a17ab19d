// Stand-in for the Facebook SDK: its sign-in, analytics and share services cannot be reached here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Opens the log-in screen for a result. The screen answers RESULT_OK with the token, the granted
 * permissions and the expiry time in milliseconds, RESULT_CANCELED, or an error message.
 */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES = "expires";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance = null;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK) {
                    AccessToken token = null;
                    if (data != null && data.getStringExtra(EXTRA_TOKEN) != null) {
                        List<String> granted = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
                        token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                                granted == null ? Collections.<String>emptyList() : granted,
                                new Date(data.getLongExtra(EXTRA_EXPIRES, Long.MAX_VALUE)));
                        AccessToken.setCurrentAccessToken(token);
                    }
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * Starts whatever activity answers this action, whereas the SDK opens its own log-in activity,
     * browser tab or app.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Clears only the token; the SDK's logOut also clears the current profile and authentication
     * token.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
