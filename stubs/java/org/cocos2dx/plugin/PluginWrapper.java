package org.cocos2dx.plugin;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/** Stand-in for the cocos2d-x plug-in wrapper: it keeps the context and GL view it is handed. */
public class PluginWrapper {
	private static Context context;
	private static Cocos2dxGLSurfaceView glSurfaceView;

	public static void init(Context context) {
		PluginWrapper.context = context;
	}

	public static void setGLSurfaceView(Cocos2dxGLSurfaceView glSurfaceView) {
		PluginWrapper.glSurfaceView = glSurfaceView;
	}
}
