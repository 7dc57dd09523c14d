// Stand-in for the Google Mobile Ads SDK's InterstitialAd: an ad service is not rebuilt here.
// loadAd reports onAdLoaded later on the main thread; show() opens a plain placeholder dialog.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loaded = true;
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The dialog opens even when no ad has loaded. The SDK's show() shows nothing until an ad has
	 * loaded.
	 */
	public void show() {
		loaded = false;
		new AlertDialog.Builder(context).setMessage("Interstitial ad").show();
	}
}
