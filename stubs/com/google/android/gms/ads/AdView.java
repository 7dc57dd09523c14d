// Stand-in for the Google Mobile Ads SDK's banner view: an ad service is not rebuilt here. It
// shows a plain grey bar with the word "Ad" once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize size) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (size.width * density));
		setMinimumHeight((int) (size.height * density));
	}

	/**
	 * No check happens here. The Google Mobile Ads AdView throws IllegalStateException when the ad
	 * size or unit ID is unset.
	 */
	public void loadAd(AdRequest request) {
		setText("Ad");
	}
}
