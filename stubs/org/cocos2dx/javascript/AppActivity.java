// Stand-in for the Cocos Android host template's game activity (the engine is not rebuilt here).
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import eu.fenririo.cocos_fb.cocos_fb;
import eu.fenririo.cocos_iap.cocos_iap;
import eu.fenririo.utils.utils;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's host activity: creates the three services, initialises each with itself and hands
 * its lifecycle, activity results and permission answers on to them.
 */
public class AppActivity extends Cocos2dxActivity {

    private List<SDKClass> services;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        services = Arrays.asList(new utils(), new cocos_fb(), new cocos_iap());
        for (SDKClass service : services) {
            service.init(this);
        }
    }

    @Override
    protected void onPause() {
        for (SDKClass service : services) {
            service.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (SDKClass service : services) {
            service.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (SDKClass service : services) {
            service.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (SDKClass service : services) {
            service.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
