// Stand-in for the cocos2d-x engine's activity (the engine is a host, not rebuilt here): it keeps the
// running activity as the engine's context and gives the frame layout the game's views go in.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    protected FrameLayout mFrameLayout = null;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Only the layout is made here; the onCreate in cocos2d-x also adds its GL surface view to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }

    public FrameLayout getmFrameLayout() {
        return mFrameLayout;
    }
}
