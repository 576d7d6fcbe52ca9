/*
 * Runs a JDK HTTP server at the manifest's server address, answering every path with status 200:
 * "ads" gives the JSON list that serve builds, "image" a blank PNG sized by its query, any other
 * an empty body, each logged in requests.
 */
package com.dornelio;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad server (not here), on the JDK's HTTP server at the address that the
 * manifest's setting names: it serves the ads it is given and their images (plain PNGs, 40x20
 * horizontal, 20x40 vertical), and records each request, with the report that it carries.
 */
public class AdServer {
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final JSONArray ads = new JSONArray();
	private final String address;
	private final HttpServer server;

	public AdServer(Context context) throws Exception {
		address = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("com.dornelio.SERVER");
		URI uri = URI.create(address);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestURI().getPath().substring(1);
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = new byte[0];
			if (request.equals("ads")) {
				body = ads.toString().getBytes("UTF-8");
			} else if (request.equals("image")) {
				body = png(query.equals("h") ? 40 : 20, query.equals("h") ? 20 : 40);
			} else if (query != null) {
				request += " " + URLDecoder.decode(query.substring("data=".length()), "UTF-8");
			}
			requests.add(request);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public void serve(String appName, String packageName, String appUrl, boolean hImage, boolean vImage)
			throws JSONException {
		ads.put(new JSONObject().put("appName", appName).put("packageName", packageName).put("appUrl", appUrl)
				.put("hImage", hImage ? address + "image?h" : JSONObject.NULL)
				.put("vImage", vImage ? address + "image?v" : JSONObject.NULL));
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}
}
