// Stand-in for the Cocos engine's Java-to-JavaScript bridge (the engine is not rebuilt here).
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {

    /**
     * The engine evaluates the script in the game's JavaScript. The stand-in prints it on a line
     * of its own, so a run shows what the game's JavaScript would hear.
     */
    public static void evalString(String script) {
        System.out.println(script);
    }
}
