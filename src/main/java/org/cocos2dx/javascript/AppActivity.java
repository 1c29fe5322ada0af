/*
 * onCreate runs in a fixed order: local storage first, then each helper's context, then a first
 * load of game state, and only after that the SDKs and the live flag for AlarmReceiver. The later
 * callbacks pass resume, pause and destroy on to Adjust and AlarmReceiver.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import in.cardgame.FirebaseRuntime;
import in.cardgame.solitaire.AdmobCustomEvent;
import in.cardgame.solitaire.Analytics;
import in.cardgame.solitaire.Interstitial;
import in.cardgame.solitaire.NotifsLog;
import in.cardgame.solitaire.Payments;
import in.mellavo.AlarmReceiver;
import in.mellavo.Constants;
import in.mellavo.Flags;
import in.mellavo.Game;
import in.mellavo.Track;
import in.mellavo.User;
import in.mellavo.Util;
import in.mellavo.common.Experiment;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

/**
 * The game's activity: sets up storage and the native helpers, Adjust, analytics, remote config, billing
 * and ads, and tells the alarms whether the game is live.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxLocalStorage.setContext(this);
        // Storage must be ready before Game.get below reads solitaire_game.json.
        Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        Util.setContext(this);
        User.setContext(this);
        Track.setContext(this);
        Game.setContext(this);
        Flags.setContext(this);
        Experiment.setContext(this);
        NotifsLog.setContext(this);
        try {
            // The contexts are set first because Game.get throws without one; this call also sets
            // Game.isFirstLaunch.
            Game.get();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        // Events go to Adjust's sandbox environment.
        Adjust.onCreate(new AdjustConfig(this, Constants.ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_SANDBOX));
        Analytics.init(this);
        Analytics.setAppOpen();
        FirebaseRuntime.init(this);
        AdmobCustomEvent.init(this);
        Interstitial.get(this);
        Payments.setActivity(this);
        Payments.get();
        // The live flag stays true until onDestroy, while the paused flag follows onPause and
        // onResume.
        AlarmReceiver.setAppLive(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
        AlarmReceiver.setAppPaused(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
        AlarmReceiver.setAppPaused(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlarmReceiver.setAppLive(false);
    }
}
