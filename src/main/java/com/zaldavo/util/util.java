/*
 * Shows a non-cancelable prompt asking the player to rate the game, and forwards statistics events
 * to StatisticsManager. rateME skips the dialog once the sqliter flag is set. "Rate now" and
 * "never" both set that flag, and "rate now" also opens the store page. "Later" leaves the flag
 * unset, so the next call shows the dialog again. Every button calls s.rate().
 */
package com.zaldavo.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.game.statistics.StatisticsManager;
import com.zaldavo.game.sod.R;
import com.zaldavo.game.sod.sod;

public class util {
	public static void rateME(final sod s,String pkgname){		
		    if(sqliter.getDB().hasRateGame())
		    	return;    	
		    // Store link built from the given package name, opened only by the rate-now button.
		    final Uri rateUri= Uri.parse("market://details?id="+pkgname);
		    AlertDialog.Builder rate=new AlertDialog.Builder(s);
			rate.setIcon(R.drawable.icon);
			rate.setTitle(R.string.rateTitle);
			rate.setMessage(R.string.rateMessage);
			rate.setCancelable(false);
			rate.setNegativeButton(R.string.rateNow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sqliter.getDB().gameRated();
					s.rate();
					Intent intent = new Intent(Intent.ACTION_VIEW, rateUri);
					s.startActivity(intent);
				}
			});
			rate.setNeutralButton(R.string.rateNever, new DialogInterface.OnClickListener() {								
				public void onClick(DialogInterface dialog, int which) {
					sqliter.getDB().gameRated();
					s.rate();
				}
			});
			rate.setPositiveButton(R.string.rateLater, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					s.rate();
				}
			});
			rate.create().show();
	}
	public static void beginDHStatistics(String key,int levelId){
		StatisticsManager.getInstance().onStart(key, "", levelId);
	}
	public static void paidDHStatistics(String orderId,int money,String key,int levelId){
		StatisticsManager.getInstance().onPaid(orderId, 1, money, key, "", levelId);
	}
}
