/*
 * Application that initialises AppInfoHelper with itself before running the platform's onCreate.
 */
package com.zaldavo.game.sod;

import android.app.Application;

import com.game.statistics.AppInfoHelper;

public class app extends Application {
    @Override
    public void onCreate() {
    	AppInfoHelper.init(this);
        super.onCreate();
    }
}
