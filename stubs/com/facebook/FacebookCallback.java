// Stand-in for the Facebook SDK: its sign-in, analytics and share services cannot be reached here.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
