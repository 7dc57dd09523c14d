/*
 * Gives each screen built on it a RelativeLayout as its whole content view, and can add a banner
 * ad to that layout. onCreate has to run before loadAd, because loadAd adds the banner to
 * mainLayout.
 */
package com.bramerel.stickers.base;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Holds the screen's root layout, which subclasses fill after onCreate, and the banner ad.
 */
public class AdActivity extends Activity {

	/**
	 * Created in onCreate; subclasses add their views here, and loadAd adds the banner beside
	 * them.
	 */
	protected RelativeLayout mainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainLayout = new RelativeLayout(this);
		setContentView(mainLayout);
	}

	/**
	 * Puts the banner above the view with id 3 (the sticker strip), or at the bottom while that is
	 * gone, and loads it.
	 */
	public void loadAd() {
		AdView adView = new AdView(this);
		adView.setAdUnitId(getResources().getString(R.string.key_admob_banner));
		adView.setAdSize(AdSize.BANNER);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The rule points at whichever sibling has id 3 when the layout is measured, so that view
		// can be added before or after the banner.
		params.addRule(RelativeLayout.ABOVE, 3);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.alignWithParent = true;
		adView.setLayoutParams(params);
		mainLayout.addView(adView);
		// The banner is added to the layout first, so it can show as soon as the request returns
		// an ad.
		adView.loadAd(new AdRequest.Builder().build());
	}
}
