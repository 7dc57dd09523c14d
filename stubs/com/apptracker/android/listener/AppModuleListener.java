// Stand-in for the AppTracker ad SDK's module listener: an ad service is not rebuilt here.
package com.apptracker.android.listener;

public interface AppModuleListener {

	void onMediaFinished(boolean main);

	void onModuleLoaded(String tag);

	void onModuleClosed(String tag);

	void onModuleFailed(String tag, String err, boolean isCached);

	void onModuleClicked(String tag);

	void onModuleCached(String location);
}
