package com.dornelio.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An ad image: its URL and, once downloaded, its bitmap
 */
public class Icon {
	private final String url;
	private volatile Bitmap bitmap;
	
	public Icon(String url) {
		this.url = url;
	}
	
	/**
	 * Download the image in the background
	 * @param downloaded run once the download has ended, may be null
	 */
	public void downloadIcon(final Runnable downloaded) {
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (downloaded != null) {
					downloaded.run();
				}
			}
		}.start();
	}
	
	public boolean isIconDownload() {
		return bitmap != null;
	}
	
	public void renderBitmap(ImageView imageView) {
		imageView.setImageBitmap(bitmap);
	}
	
	/**
	 * Free the bitmap, which is downloaded again when needed
	 * @param icon may be null
	 */
	public static void recycleIcon(Icon icon) {
		if (icon != null && icon.bitmap != null) {
			icon.bitmap.recycle();
			icon.bitmap = null;
		}
	}
}
