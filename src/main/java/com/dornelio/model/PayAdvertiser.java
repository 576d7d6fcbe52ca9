/*
 * Holds one advertised app as Command builds it from the server's list: the name the catalog
 * shows, the package used for the installed check and for reports, the URL a click opens, and two
 * images. Each field is final and is set once, in the constructor.
 */
package com.dornelio.model;

/**
 * An advertised app
 */
public class PayAdvertiser {
	private final String appName;
	private final String packageName;
	private final String appUrl;
	
	/**
	 * Horizontal and vertical ad image, either may be null
	 */
	private final Icon appHImage;
	private final Icon appVImage;
	
	public PayAdvertiser(String appName, String packageName, String appUrl, Icon appHImage, Icon appVImage) {
		this.appName = appName;
		this.packageName = packageName;
		this.appUrl = appUrl;
		this.appHImage = appHImage;
		this.appVImage = appVImage;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getAppUrl() {
		return appUrl;
	}
	
	public Icon getAppHImage() {
		return appHImage;
	}
	
	public Icon getAppVImage() {
		return appVImage;
	}
}
