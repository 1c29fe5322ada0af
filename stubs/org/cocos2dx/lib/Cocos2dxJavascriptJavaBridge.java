// Stand-in for the cocos2d-x engine's JavaScript bridge (native in the engine): it keeps every
// script line it is given to evaluate, so that a run can read what reached the game.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new CopyOnWriteArrayList<>();

    /**
     * Evaluates nothing and always returns 1, while cocos2d-x runs the script.
     */
    public static int evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", "evalString: " + value);
        evaluated.add(value);
        return 1;
    }
}
