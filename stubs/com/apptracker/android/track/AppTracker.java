// Stand-in for the AppTracker ad SDK: an ad service is not rebuilt here. It reports to the
// listener on the main thread: onModuleCached after loadModuleToCache, onModuleLoaded after
// loadModule.
package com.apptracker.android.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppModuleListener;

public class AppTracker {

	private static AppModuleListener listener;

	public static void setModuleListener(AppModuleListener moduleListener) {
		listener = moduleListener;
	}

	/**
	 * Empty in this stub: the key is ignored and no session starts, whereas the AppTracker SDK
	 * opens an ad session with it.
	 */
	public static void startSession(Context context, String apiKey) {
	}

	public static void destroyModule() {
	}

	public static void loadModuleToCache(Context context, final String location) {
		report(new Runnable() {
			public void run() {
				listener.onModuleCached(location);
			}
		});
	}

	public static void loadModule(Context context, final String location) {
		report(new Runnable() {
			public void run() {
				listener.onModuleLoaded(location);
			}
		});
	}

	private static void report(Runnable call) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(call);
		}
	}
}
