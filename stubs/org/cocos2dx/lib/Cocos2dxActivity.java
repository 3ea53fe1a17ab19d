// Stand-in for the Cocos engine's Android activity (the engine is not rebuilt here).
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    /**
     * The engine runs the task on its GL thread, where the JavaScript engine lives. The stand-in
     * has no GL thread, so it runs the task at once on the calling thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
