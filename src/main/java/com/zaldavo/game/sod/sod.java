/*
 * Cocos2d-x activity that loads the native library "sod" and connects the game's native code to
 * in-app billing, Tapjoy offers and DorneLio ads. onCreate registers DorneLio, sets up the plugin
 * wrapper, initialises the native side and connects Tapjoy with an id and key read from native
 * code. Public methods post their work to the UI thread, while results go back into native methods
 * through the GL surface's event queue, so native callbacks run on the render thread.
 */
package com.zaldavo.game.sod;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.dornelio.DorneLio;
import com.zaldavo.billing.PurchaseOfflineActivity;
import com.zaldavo.util.sqliter;
import com.zaldavo.util.util;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.PluginWrapper;

public class sod extends PurchaseOfflineActivity {
	/**
	 * Shared Cocos2d-x surface; queueEvent on it runs each native callback on the GL render
	 * thread.
	 */
	private Cocos2dxGLSurfaceView glSurfaceView;
	/**
	 * Empty until tjOfferWall sets it; sent to native code with each earned-points notification.
	 */
	private String tapjoyUserId;
	
	static {
	    // Runs when the class is initialised, so the library is loaded before any native method
	    // below is called.
	    System.loadLibrary("sod");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        glSurfaceView = Cocos2dxGLSurfaceView.getInstance();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // DorneLio
        DorneLio.register(getApplicationContext());
        
        DorneLio.setInterval(20 * 60);
        
        PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(glSurfaceView);
        
        // native
        envInit();
        
        tapjoyUserId = "";
        
        // Tapjoy's app id and secret key come from the native library rather than from Java
        // constants.
        String tapjoyAppId = getTJaid();
        String tapjoySecretKey = getTJask();

        TapjoyConnect.requestTapjoyConnect(getApplicationContext(), tapjoyAppId, tapjoySecretKey, null);
        // Earned points go to native code on the GL thread, tagged with the user id last passed to
        // tjOfferWall.
        TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(new TapjoyEarnedPointsNotifier() {
            @Override
            public void earnedTapPoints(final int amount) {
            	glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                    	tjNotify(amount, tapjoyUserId);
                    }
                });
            }
        });
        
        TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(new TapjoyViewNotifier() {
            @Override
            public void viewDidOpen(int viewType) {
            }

            @Override
            public void viewDidClose(int viewType) {
            	// When an offer view closes, native code is told through tjWait and a points
            	// refresh is requested; that refresh's result handlers do nothing.
            	glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                    	tjWait();
                    }
                });
            	
            	TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
                    @Override
                    public void getUpdatePoints(final String currencyName, final int pointTotal) {
                    }

                    @Override
                    public void getUpdatePointsFailed(final String error) {
                    }
                });
            }

            @Override
            public void viewWillClose(int viewType) {
            }

            @Override
            public void viewWillOpen(int viewType) {
            }
        });
        
        sqliter.init(this);
    }
	
	public void beginStatistics(int levels) {
		// Sends the device's ANDROID_ID together with the level count supplied by the caller.
		util.beginDHStatistics(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), levels);
	}
	
	public void paidStatistics(String orderId, int money, int levels) {
		util.paidDHStatistics(orderId, money, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), levels);
	}
	
	/**
	 * Concatenates ANDROID_ID, the telephony device id and six build fields with no separators; a
	 * null value appends the text "null", and a lookup that throws leaves its part empty.
	 */
	public String chkDevice() {
        String ANDROID_ID = "";
        try {
            ANDROID_ID += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        
        String IMEI = "";
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // getDeviceId can throw, for example without the phone-state permission; the catch
            // then leaves IMEI as an empty string.
            IMEI += manager.getDeviceId();
        } catch (Exception e) {
        }
        
        String MISC_INFO = "";
        MISC_INFO += Build.BOARD;
        MISC_INFO += Build.BRAND;
        MISC_INFO += Build.CPU_ABI;
        MISC_INFO += Build.DEVICE;
        MISC_INFO += Build.MANUFACTURER;
        MISC_INFO += Build.MODEL;
        
        return ANDROID_ID + IMEI + MISC_INFO;
    }
	
	public void meMore(final int flag) {
		final Activity activity = this;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a flag of 1 passes true; any other value passes false.
				DorneLio.showCatalog(activity, 1 == flag);
			}
		});
	}
	
	public void meIntstl(final int flag) {
		final Activity activity = this;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same flag rule as meMore: only 1 passes true.
				DorneLio.showInterstitial(activity, 1 == flag);
			}
		});
	}
	
	public void rateGame() {
		final sod activity = this;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				util.rateME(activity, getPackageName());
			}
		});
	}
	
	public void rate() {
		// Calls native code directly on the calling thread, unlike the methods that post to the UI
		// or GL thread.
		hasRated();
    }
	
	public void tjOfferWall(String userid) {
		// Must be set before the offer wall opens, because the earned-points notifier reads it.
		tapjoyUserId = userid;
        TapjoyConnect.getTapjoyConnectInstance().showOffers(); 
    }
	
	public void tjspd(int num) {
		// Both response handlers are empty, so the outcome of spending is not reported back to
		// native code.
		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(num, new TapjoySpendPointsNotifier() {

            @Override
            public void getSpendPointsResponse(final String currencyName, final int pointTotal) {
            }

            @Override
            public void getSpendPointsResponseFailed(final String error) {
            }
        });
	}

	public void gpRequest(final int kind, final String sku, final String orderId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Purchases are started on the UI thread because the calling thread may be the GL
				// thread.
				buyItemInMainThread(kind, sku, orderId);
			}
		});
	}
	
	public void gpInit(String publickey) {
		initPurchase(publickey);
	}
	
	private native void envInit();
	
	private native void hasRated();
	
	private native void gpNotify(String itemid, String demand, String orderid);
	
	private native void tjNotify(int amount, String userid);
	
	private native void tjWait();
	
	private native String getTJaid();
	
	private native String getTJask();

	@Override
	protected void buyItemFinished(final String sku, final String demand, final String sign) {
		// Maps sku to itemid, demand to demand and sign to orderid of the native gpNotify, run on
		// the GL thread.
		glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
            	gpNotify(sku, demand, sign);
            }
        });
	}

	/**
	 * The price, inventory and logging hooks of the base class are left empty, and
	 * getSkuListForPrice returns null.
	 */
	@Override
	protected void setSkuPrice(String sku, String price) {
	}

	@Override
	protected void queryInventoryStarted() {
	}

	@Override
	protected void queryInventoryFinished(boolean failed) {
	}

	@Override
	protected void logPurchase(String item, String eventName) {
	}

	@Override
	protected ArrayList<String> getSkuListForPrice() {
		return null;
	}
}
