// Stand-in for the Cocos Android host template's service base class (the engine is not rebuilt here).
package org.cocos2dx.javascript.service;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the services that the host activity creates, initialises with itself and tells of its
 * lifecycle, activity results and permission answers.
 */
public class SDKClass {

    private Context mainActive = null;

    public Context getContext() {
        return this.mainActive;
    }

    public void init(Context context) {
        this.mainActive = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
