/*
 * Shows a full-window ad dialog for one paid advertiser, rate-limited by a static timer. showAd
 * opens the dialog once the interval has passed and an ad image is downloaded. Otherwise it asks
 * Command for advertisers and passes the static handler, whose message 1 picks an advertiser and
 * starts its image downloads. onCreate reads the static payAdvertiser, lays out a full-screen or
 * framed image by orientation, reports the impression and requests the next ad. onStop posts
 * message 4098 to free the image bitmaps half a second later, and all timing and advertiser state
 * is static and shared by every dialog.
 */
package com.dornelio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dornelio.CallbackInterface;
import com.dornelio.DorneLio;
import com.dornelio.R;
import com.dornelio.command.Command;
import com.dornelio.model.Icon;
import com.dornelio.model.PayAdvertiser;
import com.dornelio.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The class provide offer interfaces to show Interstitial Ad,
 * and also include Interstitial Ad pack
 */
public class InterstitialAd extends Dialog implements View.OnClickListener {
	/**
	 * Default interstitial show interval (second)
	 */
	public static final int DEFAULT_SHOW_INTERVAL = 10 * 60;
	
	/**
	 * Show interval after purchase
	 */
	public static final int PURCHASED_SHOW_INTERVAL = 60 * 60;
	
	/**
	 * Background image alpha
	 */
	private static final int BACKGROUND_DRAWABLE_ALPHA = 180;
	
	/**
	 * Last time to show interstitial Ad
	 */
	private static long timestamp;
	/**
	 * Show interval
	 */
	private static int showInterval = DEFAULT_SHOW_INTERVAL;
	
	/**
	 * Current package name
	 */
	private static List<String> fromPackages = new ArrayList<String>();
	
	/**
	 * Target package name
	 */
	private static List<String> toPackages = new ArrayList<String>();
	
	/**
	 * Purchase app
	 */
	private static PayAdvertiser payAdvertiser;
	
	/**
	 * Ads users want to pay
	 */
	private static List<PayAdvertiser> payAdvertisers = new ArrayList<PayAdvertiser>();
	
	/**
	 * Event handler
	 */
	private static Handler handler = new Handler() {
		// Message 1 picks the advertiser to show from payAdvertisers and starts downloading
		// whichever of its two images is not yet downloaded, so a later showAd can find it ready.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A null result clears payAdvertiser, so isInterstitialReady stays false until
				// another message 1 picks one.
				payAdvertiser = Util.getToBeShownPayAdvertiser(payAdvertisers);
				if (payAdvertiser != null) {
					Icon hImgIcon = payAdvertiser.getAppHImage();
					Icon vImgIcon = payAdvertiser.getAppVImage();
					
					if (hImgIcon != null && !hImgIcon.isIconDownload()) {
						hImgIcon.downloadIcon(null);
					}
					if (vImgIcon != null && !vImgIcon.isIconDownload()) {
						vImgIcon.downloadIcon(null);
					}
				}

				break;
				
			// Sent by onStop to free the bitmaps of the ad images. Message 1 may have left no advertiser.
			case 4098:
				if (payAdvertiser != null) {
					Icon.recycleIcon(payAdvertiser.getAppHImage());
					Icon.recycleIcon(payAdvertiser.getAppVImage());
				}
				
				break;
			}
		}
	};
	
	/**
	 * App install URL
	 */
	private String appUrl;

	/**
	 * App package name
	 */
	private String appPackageName;
	
	/**
	 * Dialog init time
	 */
	private long dlgCreateTime;
	
	/**
	 * Views looked up from the inflated interstitial layout in onCreate; handleAdvImageView makes
	 * exactly one of the two containers visible.
	 */
	private RelativeLayout interstitialFullScreen;
	private ImageView interstitialFullScreenImageView;
	/**
	 * Only set when the framed layout is used; onClick compares views by identity, so a null here
	 * simply never matches.
	 */
	private ImageButton defaultCloseButton;
	private RelativeLayout interstitialDefault;
	private ImageView interstitialDefaultImageView;
	/**
	 * Created in every onCreate but only attached to the window when the full-screen image is
	 * shown.
	 */
	private ImageView fullScreenCloseButton;
	
	/**
	 * Show Ad
	 * @param context
	 */
	public static void showAd(Context context) {
		// Times are in milliseconds since the epoch, while showInterval is in seconds and is
		// scaled by 1000 below.
		long now = System.currentTimeMillis();
		
		// On the first call only 1/20 of the interval is left to wait: with 600 s, 600 / 20 = 30
		// (integer division), so timestamp = now - 570000 ms and an ad may show about 30 s later.
		if (timestamp == 0)
			timestamp = now - (showInterval - showInterval / 20) * 1000;

		if (isInterstitialReady()) {
			// The interval must be strictly exceeded; timestamp only moves forward when a dialog
			// is actually shown.
			if (now - timestamp > showInterval * 1000) {
				// Precondition met here: isInterstitialReady has confirmed payAdvertiser is
				// non-null, which onCreate relies on.
				InterstitialAd interstitialAd = new InterstitialAd(context);
				interstitialAd.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				interstitialAd.show();
				timestamp = now;
			}
		} else {
			if (Util.isNetworkReady(context)) {
				if (!isInterstitialReady()) {
					// The fetch does not block, so the ad can only appear on a later showAd call,
					// after message 1 has chosen an advertiser and an image has downloaded.
					Command.getInterstitialAd(payAdvertisers, handler);
				}
			}
		}
	}
	
	/**
	 * Is interstitial Ad ready
	 */
	private static boolean isInterstitialReady() {
		// Ready means an advertiser is chosen, its target app is not installed, and at least one
		// of the two images is downloaded; either alone suffices because handleAdvImageView falls
		// back to the other.
		boolean result = false;
		
		if (payAdvertiser != null && !Util.isTargetAppInstalled(payAdvertiser.getPackageName())) {
			Icon hImgIcon = payAdvertiser.getAppHImage();
			Icon vImgIcon = payAdvertiser.getAppVImage();
			if (hImgIcon != null && hImgIcon.isIconDownload())
				result = true;
			if (vImgIcon != null && vImgIcon.isIconDownload())
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Set show interval, scaling the time already elapsed to the new interval
	 * @param interval
	 */
	public static void setShowInterval(int interval) {
		// Keeps the fraction of the interval already waited: old 600 s, 300000 ms elapsed, new
		// 1200 s gives 300000 / 600 * 1200 = 600000 ms elapsed, still half.
		int oldInterval = showInterval;
		long now = System.currentTimeMillis();
		showInterval = interval;
		// Skipped while timestamp is 0 (nothing shown yet, so showAd's first-call rule still
		// applies) or lies in the future.
		if (timestamp > 0 && timestamp < now)
			timestamp = now - (long)((now - timestamp) * 1f / oldInterval *
					showInterval);
	}
	
	/**
	 * Get Handler
	 */
	public static Handler getHandler() {
		return handler;
	}
	
	/**
	 * Get PayAdvertiser object
	 */
	public static List<PayAdvertiser> getPayAdvertisers() {
		return payAdvertisers;
	}
	
	/**
	 * Constructor
	 * @param context
	 */
	public InterstitialAd(Context context) {
		// A translucent, title-less theme lets the app stay visible behind the semi-transparent
		// background set in onCreate.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onClick ignores image taps within 1000 ms of this time.
		dlgCreateTime = System.currentTimeMillis();
		// Copied into instance fields so onClick uses this dialog's advertiser even if message 1
		// replaces the static one while the dialog is open.
		appUrl = payAdvertiser.getAppUrl();
		appPackageName = payAdvertiser.getPackageName();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Prepare close button
		fullScreenCloseButton = new ImageView(getContext());
		fullScreenCloseButton.setImageDrawable(
				getContext().getResources().getDrawable(R.drawable.close_button));
		fullScreenCloseButton.setOnClickListener(this);
		// Half of this width is used as padding around the ad so the close button, pinned to the
		// top-right corner, overlaps the image edge.
		int crossWidth = fullScreenCloseButton.getDrawable()
				.getIntrinsicWidth();

		RelativeLayout wholeContent = new RelativeLayout(getContext());
		LinearLayout advContent = new LinearLayout(getContext());
		
		LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		advContent.addView(inflater.inflate(R.layout.interstitial, null));
		
		interstitialFullScreen = advContent
				.findViewById(R.id.interstitialFullScreen);
		interstitialFullScreenImageView = advContent
				.findViewById(R.id.interstitialFullScreenImageView);
		interstitialDefault = advContent
				.findViewById(R.id.interstitialDefault);
		interstitialDefaultImageView = advContent
				.findViewById(R.id.interstitialDefaultImageView);
		
		// Must run after the four view lookups above because it sets their visibility, which picks
		// the close-button branch below.
		handleAdvImageView(payAdvertiser);
		
		interstitialFullScreenImageView.setOnClickListener(this);
		interstitialDefaultImageView.setOnClickListener(this);

		wholeContent.addView(advContent);
		
		if (interstitialFullScreen.getVisibility() == View.VISIBLE) {
			// Full screen image shown: add own close button over the image
			advContent.setPadding(crossWidth / 2, crossWidth / 2, crossWidth / 2,
					crossWidth / 2);
			// Adding to a RelativeLayout converts these params to RelativeLayout.LayoutParams,
			// which makes the cast on the next statement valid.
			wholeContent.addView(fullScreenCloseButton, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Align close button to the right
			((RelativeLayout.LayoutParams) fullScreenCloseButton.getLayoutParams())
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		} else {
			// In the framed layout the close button comes from the inflated layout itself.
			defaultCloseButton = advContent
					.findViewById(R.id.defaultCloseButton);
			defaultCloseButton.setOnClickListener(this);
		}
		
		addContentView(wholeContent, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Remove blackout
		getWindow().getAttributes().dimAmount = 0;
		
        // ShapeDrawable paints black by default, so alpha 180 of 255 gives a translucent dark
        // backdrop over the undimmed window.
        getWindow().setBackgroundDrawable(generateBackgroundDrawable());
		
		// Advertisement is shown
		fromPackages.add(getContext().getPackageName());
		// The shared lists carry exactly one impression: they are filled, sent, and cleared again
		// even if sending throws, since both exceptions are caught.
		toPackages.add(payAdvertiser.getPackageName());
		try {
			Command.shownAd(fromPackages, toPackages, Command.AdType.INTERSTITIAL);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		fromPackages.clear();
		toPackages.clear();
		
		// Get new ad
		Command.getInterstitialAd(payAdvertisers, handler);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Posts message 4098 after 1000 / 2 = 500 ms; the handler then recycles both images of the
		// current static advertiser.
		handler.sendMessageDelayed(
				handler.obtainMessage(4098),
				1000/2);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses without invoking the close-button callback that onClick fires.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Dismisses first, then notifies the registered DorneLio callback, if any.
		if (v == fullScreenCloseButton || v == defaultCloseButton) {
			dismiss();
			CallbackInterface callBackInterface = DorneLio.getCallBack();
			if (callBackInterface != null) {
				callBackInterface.InterstitialCloseButtonPressed();
			}
		} else if (v == interstitialFullScreenImageView || 
				v == interstitialDefaultImageView) {
			// A click on the image counts only after the dialog has existed for more than one
			// second; earlier taps do nothing.
			if (System.currentTimeMillis() - dlgCreateTime > 1000) {
				Util.clickAdvEvent(getContext(), appUrl, appPackageName, 
						fromPackages, toPackages, 
						Command.AdType.INTERSTITIAL);
				
				dismiss();
			}
		}
	}
	
	/**
	 * Generate background image
	 */
	private Drawable generateBackgroundDrawable() {
        RectShape rectShape = new RectShape(); 
        ShapeDrawable rectBgDrawable = new ShapeDrawable(rectShape);
        // Alpha ranges from 0 to 255, so 180 is about 70% opaque.
        rectBgDrawable.setAlpha(BACKGROUND_DRAWABLE_ALPHA);
		
		return rectBgDrawable;
	}
	
	/**
	 * Handle the display of ad image
	 */
	private void handleAdvImageView(PayAdvertiser payAdvertiser) {
		// Portrait prefers the vertical image full screen, and landscape the horizontal one, when
		// downloaded. The other image goes in the default frame. At least one image must be
		// downloaded, which isInterstitialReady guarantees.
		boolean selectHImg = false;
		boolean selectVImg = false;

		Icon hImgIcon = payAdvertiser.getAppHImage();
		Icon vImgIcon = payAdvertiser.getAppVImage();
		
	    DisplayMetrics display = getContext().getResources().getDisplayMetrics();
	    
	    // Equal width and height counts as landscape, so the horizontal image is preferred there.
	    if (display.heightPixels > display.widthPixels) {
	    	// Portrait, prefer vertical
	    	if (vImgIcon != null && vImgIcon.isIconDownload()) {
		    	selectVImg = true;
	    		interstitialFullScreen.setVisibility(View.VISIBLE);
	    		interstitialDefault.setVisibility(View.GONE);
	    	} else {
		    	selectHImg = true;
	    		interstitialFullScreen.setVisibility(View.GONE);
	    		interstitialDefault.setVisibility(View.VISIBLE);
	    	}
	    } else {
	    	// Landscape, prefer horizontal
	    	if (hImgIcon != null && hImgIcon.isIconDownload()) {
		    	selectHImg = true;
	    		interstitialFullScreen.setVisibility(View.VISIBLE);
	    		interstitialDefault.setVisibility(View.GONE);
	    	} else {
		    	selectVImg = true;
	    		interstitialFullScreen.setVisibility(View.GONE);
	    		interstitialDefault.setVisibility(View.VISIBLE);
	    	}
	    }
	    
	    // Only one of selectHImg and selectVImg is set; e.g. portrait with only the horizontal
	    // image downloaded shows the framed layout with the horizontal image.
	    if (interstitialFullScreen.getVisibility() == View.GONE) {
	    	if (selectVImg) {
	    		vImgIcon.renderBitmap(interstitialDefaultImageView);
	    	} else {
	        	hImgIcon.renderBitmap(interstitialDefaultImageView);
	    	}
	    } else {
	    	if (selectHImg) {
	        	hImgIcon.renderBitmap(interstitialFullScreenImageView);
	    	} else {
	    		vImgIcon.renderBitmap(interstitialFullScreenImageView);
	    	}
	    }
	}
}
