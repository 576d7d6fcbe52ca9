package com.game.statistics;

import android.app.Application;
import android.content.pm.PackageManager;

/** Stand-in for the statistics SDK's app info: the app's package and version, kept for each event. */
public class AppInfoHelper {
	static String appInfo;

	public static void init(Application application) {
		appInfo = application.getPackageName();
		try {
			appInfo += " " + application.getPackageManager().getPackageInfo(appInfo, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
