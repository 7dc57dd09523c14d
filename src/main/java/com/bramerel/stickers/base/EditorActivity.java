/*
 * Runs the sticker editor screen: a photo is loaded from a URI, the user picks stickers from a
 * strip that shows four at a time, edits one sticker on a layer above the photo, and bakes it into
 * the photo's bitmap before saving or sharing. onCreate reads the sticker list (id, file, lock
 * type) from an asset XML, applies stored unlocks, builds every panel in code and starts loading
 * the photo. Tapping a sticker goes through the lock rules in onClick; placing one swaps the strip
 * for the add/save/share bar and shows the tool bar. Saving runs an async encoder whose
 * onEncodeCallback updates captureImageUri, alreadySaved and the counters that decide when an
 * interstitial ad is requested. Whether stikerImageView is null is the shared marker for whether a
 * sticker is being edited.
 */
package com.bramerel.stickers.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.Toast;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.stickers.base.dialogs.CustomDialog;
import com.bramerel.stickers.base.dialogs.ProgressDialog;
import com.bramerel.stickers.base.loaders.ImageAsyncEcoder;
import com.bramerel.stickers.base.loaders.ImageAsyncEcoderCallBack;
import com.bramerel.stickers.base.loaders.StikerBitmapLoader;
import com.bramerel.stickers.base.loaders.UriBitmapLoader;
import com.bramerel.stickers.base.views.BaseImageView;
import com.bramerel.stickers.base.views.StikerImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@TargetApi(Build.VERSION_CODES.FROYO)
public class EditorActivity extends AdActivity implements View.OnClickListener, ImageAsyncEcoderCallBack {

	/**
	 * Location tag given to AppTracker both when caching a module and when loading it after it is
	 * cached.
	 */
	private static final String LOCATION_CODE = "inapp";

	/**
	 * Intent extra key for the photo to edit, read in onCreate only when there is no saved state.
	 */
	public static final String INTENT_IMAGE_URI = "intent.image.uri";

	/**
	 * Bundle key under which captureImageUri survives recreation of the activity.
	 */
	private static final String SAVE_INSTANCE_SELECTED_CAPTURE_URI = "SAVE_INSTANCE_SELECTED_CAPTURE_URI";
	private String IS_ADD_OK_CLICKED = "";

	private static String APP_API_KEY = "";
	
	AdRequest adRequest;
	private InterstitialAd interstitial;

	RelativeLayout frontLayout;
	BaseImageView backImageView;
	StikerImageView stikerImageView;
	boolean isVideoAvailable = false;
	boolean isSurveyAvailable;

	View topPanel;
	View bottomSrollablePamel;
	View bottomActionPanel;

	private String lastChoosenImagePath;

	CustomDialog customDialog;
	ProgressDialog progressDialog;

	private ImageView healingBtn, eraseBtn, moveBtn;
	private SeekBar seekBar;
	private boolean alreadySaved;

	/**
	 * URI of the current photo; after a successful encode or a back press with a sticker on screen
	 * it points at the written file, and share sends it.
	 */
	public static Uri captureImageUri;
	mTools mtools = new mTools(this);
	/**
	 * Whether rate-locked stickers still show their lock; stored as "ItemsLock" by SaveSettings
	 * and read by LoadSettings.
	 */
	boolean isLocked = true;
	/**
	 * Counts successful saves outside the share path while the stored flag is false; at 3, with
	 * the dialog flag set, an interstitial is requested and the count goes back to 0.
	 */
	int SAVE_COUNTER = 0;
	/**
	 * Counts every successful encode; the third one requests an interstitial and resets it to 0.
	 */
	int ADD_COUNTER = 0;
	/**
	 * Request code for the share chooser, checked in onActivityResult.
	 */
	int SHARE_INTENT_CODE = 1888;
	/**
	 * Number of sticker elements in the XML; sizes the four parallel arrays below.
	 */
	int cntList;
	/**
	 * Array position of the leftmost of the four visible stickers; the arrow handlers keep it
	 * between 0 and cntList - 4.
	 */
	int index = 0;

	// Bottom Panel
	ImageView stiker1, stiker2, stiker3, stiker4;
	ImageView lock1, lock2, lock3, lock4;
	/**
	 * Strip slots in order, so slot i shows entry index + i and lock slot i sits on the same
	 * entry.
	 */
	ArrayList<ImageView> stikersImg = new ArrayList<ImageView>();
	ArrayList<ImageView> locksImg = new ArrayList<ImageView>();
	Bitmap bitmap = null;

	AssetManager assetManager;
	/**
	 * Shared asset stream for setStikers, set back to null after each close.
	 */
	InputStream istr;

	/**
	 * One slot per sticker element: arID holds the XML id, arFile the file name that slot tags are
	 * matched against, arLock the lock type from the XML, and arLockNew the lock in force after
	 * the availability flags and stored unlocks.
	 */
	int[] arID;
	String[] arFile;
	int[] arLock;
	int[] arLockNew;

	/**
	 * Lock type codes as written in the XML lock element and in the stored "lock_" preferences.
	 */
	final int LOCK_NO = 0;
	final int LOCK_RATE = 1;
	final int LOCK_BUY = 2;
	final int LOCK_POLL = 3;
	final int LOCK_VIDEO = 4;
	final int LOCK_FACEBOOK = 5;

	/**
	 * Only logs Leadbolt events, except onModuleCached, which loads the cached module for
	 * LOCATION_CODE; so the caching call in ShowLeadBoltAdd ends in a display.
	 */
	private AppModuleListener leadboltListener = new AppModuleListener() {
		@Override
		public void onMediaFinished(boolean main) {
		}

		@Override
		public void onModuleLoaded(final String tag) {
			Log.d("LEADBOLT", "Ad displayed");
		}

		@Override
		public void onModuleClosed(final String tag) {
			Log.d("LEADBOLT", "Ad closed");
		}

		@Override
		public void onModuleFailed(final String tag, final String err,
				final boolean isCached) {
			if (isCached) {
				Log.d("LEADBOLT", "Ad failed to cache - " + err);
			} else {
				Log.d("LEADBOLT", "Ad failed to load - " + err);
			}
		}

		@Override
		public void onModuleClicked(final String tag) {
			Log.d("LEADBOLT", "Ad clicked");
		}

		@Override
		public void onModuleCached(String location) {
			AppTracker.loadModule(getApplicationContext(), LOCATION_CODE);
			Log.d("LEADBOLT", "Ad successfully cached - " + location);
		}

	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stores isLocked each time the screen stops, so a rating unlock survives a restart.
		SaveSettings();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppTracker.setModuleListener(leadboltListener);
		AppTracker.startSession(getApplicationContext(), APP_API_KEY);
		// One interstitial instance for the activity; every request made by ShowInterstitialAdd
		// reuses adRequest.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(
				R.string.key_admob_interstitials));

		adRequest = new AdRequest.Builder().build();

		Document doc = null;

		try {
			InputStream inputStream = getAssets().open("listdata.xml");
			doc = mtools.getXMLDocument(inputStream);
			inputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			finish();
		}

		// Each sticker element maps to the array slot with the same index.
		NodeList Nodes = doc.getDocumentElement().getElementsByTagName(
				"sticker");

		cntList = Nodes.getLength();
		arID = new int[cntList];
		arFile = new String[cntList];
		arLock = new int[cntList];
		arLockNew = new int[cntList];

		// вытаскиваем
		for (int i = 0; i < Nodes.getLength(); i++) {

			Node node = Nodes.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element eElement = (Element) node;

				// The id comes from a child id element; when there is none, item(0) returns null,
				// the call throws NullPointerException and the id attribute is read instead.
				try {
					arID[i] = Integer.parseInt(eElement.getElementsByTagName(
							"id").item(0).getTextContent());
				} catch (NullPointerException e) {
					arID[i] = Integer.parseInt(eElement.getAttribute("id"));

				}

				arFile[i] = eElement.getElementsByTagName("file").item(0)
						.getTextContent();
				// The lock is read twice: arLock keeps the XML value as the base for
				// invalidateLocks, while arLockNew starts equal and is overwritten later.
				arLock[i] = Integer.parseInt(eElement
						.getElementsByTagName("lock").item(0).getTextContent());

				arLockNew[i] = Integer
						.parseInt(eElement.getElementsByTagName("lock")
								.item(0).getTextContent());

			}

		}

		// Runs after the arrays are sized because it writes into arLockNew.
		this.loadLocks();

		// Sets isLocked, which invalidateLocks below depends on.
		LoadSettings();

		this.alreadySaved = false;

		mainLayout.setBackgroundResource(R.drawable.back_gradient);

		// Added after the back image so anything put in this layer, the sticker included, draws
		// over the photo.
		frontLayout = new RelativeLayout(this);
		frontLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frontLayout.setBackgroundColor(Color.TRANSPARENT);

		inflateBackImage(mainLayout);
		mainLayout.addView(frontLayout);

		// Building the top panel also creates seekBar, so seekBar can only be touched after this
		// call.
		topPanel = infltateTopPanel(mainLayout);
		topPanel.setVisibility(View.INVISIBLE);
		seekBar.setVisibility(View.GONE);

		// Building the strip calls setStikers, which needs the arrays filled and locksImg in
		// place.
		bottomSrollablePamel = infltateBottomScrollablePanel(mainLayout);
		bottomSrollablePamel.setVisibility(View.VISIBLE);

		// Recomputes arLockNew from the flags now that the strip exists, since it ends by
		// redrawing the strip.
		invalidateLocks();

		bottomActionPanel = infltateBottomActionPanel(mainLayout);
		bottomActionPanel.setVisibility(View.GONE);
		captureImageUri = null;

		// The saved state wins over the intent, so a recreated activity reloads the last file
		// written rather than the photo it was opened with.
		if (savedInstanceState != null) {
			captureImageUri = (Uri) savedInstanceState
					.get(SAVE_INSTANCE_SELECTED_CAPTURE_URI);
		} else {
			Intent intent = getIntent();

			captureImageUri = intent.getParcelableExtra(INTENT_IMAGE_URI);

		}

		if (captureImageUri != null) {
			UriBitmapLoader task = new UriBitmapLoader(getApplicationContext(),
					backImageView);
			task.execute(captureImageUri);
		} else {
			// finish if null
			onBackPressed();
		}

	}

	/**
	 * Position i reads key "lock_" + (i + 1); the default -1 means nothing stored and keeps the
	 * current value. Example: a stored lock_3 of 0 makes arLockNew[2] free.
	 */
	public void loadLocks() {
		// Restore preferences

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		for (int i = 0; i < cntList; i++) {

			int lock = settings.getInt("lock_" + (i + 1), -1);
			if (lock != -1) {
				arLockNew[i] = lock;
			}
		}
	}

	/**
	 * Writes key "lock_" + id with commit, which writes synchronously before returning.
	 */
	public void saveLock(int id, int lock) {

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		String prefID = "lock_" + id;
		editor.putInt(prefID, lock);
		editor.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVE_INSTANCE_SELECTED_CAPTURE_URI, captureImageUri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lastChoosenImagePath = null;
	}

	/**
	 * A sticker still on the canvas is merged and the result saved before leaving. captureImageUri
	 * is updated to point at the saved file, unless it could not be written.
	 */
	@Override
	public void onBackPressed() {
		if (stikerImageView != null) {
			// The merge must come first because it reads the sticker's matrix and bounds, and
			// removeFrontImage sets stikerImageView to null.
			mergeFrontImageWithBack();
			removeFrontImage();
			showPanelsAfterRemove();
			String path = ImageAsyncEcoder.savePhoto(backImageView
					.getDrawable().getBitmap(), this);

			// Parse path var to Uri format
			if (path != null)
				captureImageUri = Uri.parse("file://" + path);
		}
		super.onBackPressed();
	}

	/**
	 * Bottom bar shown while a sticker is placed: add returns to the sticker strip, save encodes
	 * with the dialog flag, share either sends the saved file or encodes with the share flag.
	 */
	private View infltateBottomActionPanel(RelativeLayout mMainLayout) {
		RelativeLayout bottomBck = new RelativeLayout(this);

		LayoutParams bckParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bckParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		bottomBck.setLayoutParams(bckParams);
		bottomBck.setBackgroundResource(R.drawable.bottom_panel_1);
		/* Add button */
		ImageView addBtn = new ImageView(this);
		addBtn.setImageResource(R.drawable.add_btn_selector);
		addBtn.setClickable(true);

		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The placed sticker stays on screen, so the next sticker tap opens the
				// replace/merge dialog; the image is about to change, so it no longer counts as
				// saved.
				bottomActionPanel.setVisibility(View.GONE);
				bottomSrollablePamel.setVisibility(View.VISIBLE);

				EditorActivity.this.alreadySaved = false;

			}
		});
		int paddingLeft = (int) (getResources()
				.getDimension(R.dimen.padding_10dp));
		addBtn.setPadding(paddingLeft, 0, 0, 0);
		LayoutParams addParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		addParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		addBtn.setLayoutParams(addParams);
		bottomBck.addView(addBtn);
		/* Save button */

		ImageView saveBtn = new ImageView(this);
		saveBtn.setImageResource(R.drawable.save_btn_selector);
		saveBtn.setClickable(true);

		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startEncodeTaks(false, true);
			}
		});

		LayoutParams saveParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		saveParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		saveParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		saveBtn.setLayoutParams(saveParams);
		bottomBck.addView(saveBtn);

		/* Share button */

		ImageView shareBtn = new ImageView(this);
		shareBtn.setImageResource(R.drawable.share_btn_selector);
		shareBtn.setClickable(true);

		shareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// When the last encode already wrote the current image, its URI is shared without
				// encoding again.
				if (EditorActivity.this.alreadySaved) {
					EditorActivity.this.share(captureImageUri);
				} else {
					startEncodeTaks(true, false);
				}
			}
		});

		shareBtn.setPadding(0, 0, paddingLeft, 0);
		LayoutParams shareParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		shareParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		shareParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		shareBtn.setLayoutParams(shareParams);
		bottomBck.addView(shareBtn);
		mMainLayout.addView(bottomBck);

		return bottomBck;
	}

	/**
	 * Sends the URI as a PNG through the system chooser; any exception is only logged.
	 */
	private void share(Uri uri) {

		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivityForResult(Intent.createChooser(intent, "Share Image"),
					SHARE_INTENT_CODE);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Requests an interstitial whenever the chooser returns, whatever the result code.
		if (requestCode == SHARE_INTENT_CODE) {
			ShowInterstitialAdd();
		}

	}

	/**
	 * Shows the progress dialog, bakes any placed sticker into the photo and encodes the photo off
	 * the UI thread; the result arrives in onEncodeCallback with the two flags.
	 */
	private void startEncodeTaks(boolean withShare, boolean withDialog) {

		showProgressDialog();

		if (stikerImageView != null) {
			mergeFrontImageWithBack();
			removeFrontImage();
			// Only the tool bar is hidden; the add/save/share bar stays visible for the next
			// action.
			topPanel.setVisibility(View.INVISIBLE);
		}
		new ImageAsyncEcoder(this, this, withShare, withDialog)
				.execute(backImageView.getDrawable().getBitmap());
	}

	/**
	 * The dialog is built on first use and reused afterwards.
	 */
	private void showCustomDialog() {
		if (customDialog != null) {
			customDialog.show();
		} else {
			customDialog = CustomDialog.show(this, new View.OnClickListener() {
				public void onClick(View v) {

					int clickedId = v.getId();
					// Replace drops the current sticker; merge bakes it into the photo first; both
					// then place the remembered sticker.
					if (clickedId == R.id.replace_btn) {
						if (lastChoosenImagePath != null) {
							removeFrontImage();
							inflateFrontImageAndShowBars(lastChoosenImagePath);
						}
					} else if (clickedId == R.id.merge_btn) {

						if (lastChoosenImagePath != null) {
							mergeFrontImageWithBack();
							removeFrontImage();
							inflateFrontImageAndShowBars(lastChoosenImagePath);
						}
					}

					dismissCustomDialog();
					// Cleared after any button, so a later dialog never acts on an earlier choice.
					lastChoosenImagePath = null;
				}
			});

		}
	}

	private void dismissCustomDialog() {
		if (customDialog != null) {
			customDialog.dismiss();
		}
	}

	/**
	 * Built on first use and reused; onEncodeCallback dismisses it.
	 */
	private void showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.show();
		} else {
			progressDialog = ProgressDialog
					.show(this, null, getResources().getString(
							R.string.dialog_saving_message));
		}
	}

	private void dismissProgressDialog() {

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

	}

	/**
	 * Builds the tool bar with delete on the left, flip on the right and healing centred between
	 * erase and move, then adds the brush seek bar below the bar.
	 */
	private View infltateTopPanel(RelativeLayout mMainLayout) {

		RelativeLayout topBck = new RelativeLayout(this);
		LayoutParams bckParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bckParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		topBck.setLayoutParams(bckParams);
		topBck.setBackgroundResource(R.drawable.top_panel);
		/* Flip button */
		ImageView flipBtn = new ImageView(this);
		flipBtn.setImageResource(R.drawable.flip_btn_selector);

		flipBtn.setClickable(true);
		flipBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (stikerImageView != null) {
					stikerImageView.flipImage();
				}
			}
		});

		int paddingToRight = (int) (getResources()
				.getDimension(R.dimen.padding_10dp));
		flipBtn.setPadding(0, 0, paddingToRight, 0);
		LayoutParams flipParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		flipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		flipParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		flipBtn.setLayoutParams(flipParams);
		topBck.addView(flipBtn);
		/* Basket button */
		ImageView basketBtn = new ImageView(this);
		basketBtn.setImageResource(R.drawable.basket_btn_selector);

		basketBtn.setPadding(paddingToRight, 0, 0, 0);
		basketBtn.setClickable(true);
		basketBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deleting needs a sticker and a confirming tap; removal then restores the sticker
				// strip.
				if (stikerImageView != null) {

					(new AlertDialog.Builder(EditorActivity.this))
							.setMessage(R.string.dialog_delete_message)
							.setPositiveButton(
									R.string.dialog_yes,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											removeFrontImage();
											showPanelsAfterRemove();
										}
									}).setNegativeButton(R.string.dialog_no,
									null).show();
				}
			}
		});

		LayoutParams basketParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		basketParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		basketParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		basketBtn.setLayoutParams(basketParams);
		topBck.addView(basketBtn);
		/* Healing button */
		healingBtn = new ImageView(this);
		healingBtn.setImageResource(R.drawable.healing_btn_selector);

		paddingToRight = (int) (getResources()
				.getDimension(R.dimen.padding_5dp));
		healingBtn.setPadding(paddingToRight, 0, paddingToRight, 0);
		healingBtn.setClickable(true);
		healingBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Healing also needs the button enabled; inflateFrontImageAndShowBars disables it
				// for each new sticker and enableHealing turns it on.
				if (stikerImageView != null && healingBtn.isEnabled()) {

					// Brush tools lock touch on the photo so strokes reach the sticker; drawable
					// level 1 marks the active tool and 0 the others.
					backImageView.setLockTouch(true);
					stikerImageView
							.setState(StikerImageView.STIKER_STATE.HEALING);
					healingBtn.getDrawable().setLevel(1);
					eraseBtn.getDrawable().setLevel(0);
					moveBtn.getDrawable().setLevel(0);
					seekBar.setVisibility(View.VISIBLE);
					stikerImageView.setSeekBarProgress(seekBar.getProgress());

				}
			}
		});
		LayoutParams healingParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		healingParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		healingParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		healingBtn.setLayoutParams(healingParams);

		// These ids are layout anchors: erase sits left of id 1 and move right of it, and the seek
		// bar sits below the bar with id 2.
		healingBtn.setId(1);
		topBck.addView(healingBtn);
		/* Erase button */
		eraseBtn = new ImageView(this);
		eraseBtn.setImageResource(R.drawable.erase_btn_selector);
		eraseBtn.setClickable(true);

		eraseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (stikerImageView != null) {
					backImageView.setLockTouch(true);
					stikerImageView
							.setState(StikerImageView.STIKER_STATE.ERASE);
					eraseBtn.getDrawable().setLevel(1);
					moveBtn.getDrawable().setLevel(0);
					// A disabled healing button keeps its drawable level.
					if (healingBtn.isEnabled()) {
						healingBtn.getDrawable().setLevel(0);
					}
					seekBar.setVisibility(View.VISIBLE);
					stikerImageView.setSeekBarProgress(seekBar.getProgress());
				}
			}
		});
		LayoutParams eraseParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		eraseParams.addRule(RelativeLayout.LEFT_OF, healingBtn.getId());
		eraseParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		eraseBtn.setLayoutParams(eraseParams);
		topBck.addView(eraseBtn);

		/* Move button */
		moveBtn = new ImageView(this);
		moveBtn.setImageResource(R.drawable.move_btn_selector);

		moveBtn.setClickable(true);
		moveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (stikerImageView != null) {
					// Move gives touch back to the photo and hides the seek bar, since no brush is
					// in use.
					backImageView.setLockTouch(false);
					stikerImageView.setState(StikerImageView.STIKER_STATE.NONE);
					moveBtn.getDrawable().setLevel(1);
					eraseBtn.getDrawable().setLevel(0);
					if (healingBtn.isEnabled()) {
						healingBtn.getDrawable().setLevel(0);
					}
					seekBar.setVisibility(View.GONE);
				}
			}
		});
		LayoutParams moveParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		moveParams.addRule(RelativeLayout.RIGHT_OF, healingBtn.getId());
		moveParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		moveBtn.setLayoutParams(moveParams);
		topBck.addView(moveBtn);

		topBck.setId(2);
		mMainLayout.addView(topBck);

		seekBar = new SeekBar(this);
		// Fixed width of 500 pixels, centred under the tool bar.
		LayoutParams seekBarParams = new LayoutParams(500, LayoutParams.WRAP_CONTENT);
		seekBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		seekBarParams.addRule(RelativeLayout.BELOW, topBck.getId());
		seekBar.setLayoutParams(seekBarParams);
		seekBar.setThumb(getResources().getDrawable(R.drawable.slider_toggle2));
		int top = 0;
		int left = 0;
		int right = 0;
		int bottom = 0;

		left = (int) (getResources().getDimension(R.dimen.padding_30dp));
		right = (int) (getResources().getDimension(R.dimen.padding_30dp));
		top = (int) (getResources().getDimension(R.dimen.padding_5dp));
		bottom = 0;

		seekBar.setPadding(left, top, right, bottom);

		seekBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.slider_bck));
		// Range and start value come from integer resources; the progress reaches the sticker on
		// each change and whenever healing or erase is picked.
		seekBar.setMax(getResources().getInteger(R.integer.maxSeeker));
		seekBar.setProgress(getResources().getInteger(R.integer.startSeeker));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (stikerImageView != null) {
					stikerImageView.setSeekBarProgress(progress);
				}

			}
		});
		mMainLayout.addView(seekBar);

		return topBck;
	}

	/**
	 * Builds the strip of four sticker slots between two arrows, each a square cell, with a
	 * smaller lock icon per slot.
	 */
	private View infltateBottomScrollablePanel(RelativeLayout mainLayout) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout bottomPanel = (LinearLayout) inflater.inflate(
				R.layout.bottom_bar, null);

		bottomPanel.setOrientation(LinearLayout.HORIZONTAL);

		LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		bottomPanel.setLayoutParams(params1);

		bottomPanel.setBackgroundResource(R.drawable.bottom_panel);

		int left, right, top, bottom;

		left = (int) (getResources().getDimension(R.dimen.padding_10dp));
		right = (int) (getResources().getDimension(R.dimen.padding_10dp));
		top = (int) (getResources().getDimension(R.dimen.padding_5dp));
		bottom = (int) (getResources().getDimension(R.dimen.padding_5dp));

		bottomPanel.setPadding(left, top, right, bottom);

		// Screen width split into six cells
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		// Six cells fill the width less twice the left padding: at a width of 1080 and a padding
		// of 20, each cell is (1080 - 40) / 6 = 173 pixels.
		int sizeOfCell = (int) ((width - left * 2) / 6.0);

		stiker1 = bottomPanel.findViewById(R.id.stiker1);
		stiker1.getLayoutParams().width = sizeOfCell;
		stiker1.getLayoutParams().height = sizeOfCell;
		stiker1.setOnClickListener(this);
		stikersImg.add(stiker1);

		stiker2 = bottomPanel.findViewById(R.id.stiker2);
		stiker2.getLayoutParams().width = sizeOfCell;
		stiker2.getLayoutParams().height = sizeOfCell;
		stiker2.setOnClickListener(this);
		stikersImg.add(stiker2);
		stiker3 = bottomPanel.findViewById(R.id.stiker3);
		stiker3.getLayoutParams().width = sizeOfCell;
		stiker3.getLayoutParams().height = sizeOfCell;
		stiker3.setOnClickListener(this);
		stikersImg.add(stiker3);
		stiker4 = bottomPanel.findViewById(R.id.stiker4);
		stiker4.getLayoutParams().width = sizeOfCell;
		stiker4.getLayoutParams().height = sizeOfCell;
		stiker4.setOnClickListener(this);
		stikersImg.add(stiker4);

		lock1 = bottomPanel.findViewById(R.id.imgLock1);
		// Lock icons are two thirds of a cell, 115 pixels for a cell of 173.
		lock1.getLayoutParams().width = (int) (sizeOfCell / 1.5);
		lock1.getLayoutParams().height = (int) (sizeOfCell / 1.5);
		locksImg.add(lock1);
		lock2 = bottomPanel.findViewById(R.id.imgLock2);
		lock2.getLayoutParams().width = (int) (sizeOfCell / 1.5);
		lock2.getLayoutParams().height = (int) (sizeOfCell / 1.5);
		locksImg.add(lock2);
		lock3 = bottomPanel.findViewById(R.id.imgLock3);
		lock3.getLayoutParams().width = (int) (sizeOfCell / 1.5);
		lock3.getLayoutParams().height = (int) (sizeOfCell / 1.5);
		locksImg.add(lock3);
		lock4 = bottomPanel.findViewById(R.id.imgLock4);
		lock4.getLayoutParams().width = (int) (sizeOfCell / 1.5);
		lock4.getLayoutParams().height = (int) (sizeOfCell / 1.5);
		locksImg.add(lock4);

		ImageView leftArr = bottomPanel.findViewById(R.id.leftArr);
		leftArr.getLayoutParams().width = sizeOfCell;
		leftArr.getLayoutParams().height = sizeOfCell;
		leftArr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (index > 0) {
					index--;
					setStikers();
				}

			}
		});

		ImageView rightArr = bottomPanel
				.findViewById(R.id.rightArr);
		rightArr.getLayoutParams().width = sizeOfCell;
		rightArr.getLayoutParams().height = sizeOfCell;
		rightArr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops when the last slot shows the last entry: with cntList 10, index stops at
				// 6, showing entries 7 to 10.
				if (index < cntList - 4) {
					index++;
					setStikers();
				}

			}
		});

		bottomPanel.setId(3);

		mainLayout.addView(bottomPanel);

		setStikers();

		loadAd();

		return bottomPanel;
	}

	/**
	 * For slot i, loads asset "NN_ico.png" where NN is index + i + 1 padded to two digits (index
	 * 3, i 0 gives "04"), tags the slot "NN.png", then sets the lock icon from arLockNew.
	 */
	public void setStikers() {
		assetManager = getAssets();
		for (int i = 0; i < 4; i++) {
			String counter = String.format("%02d", index + i + 1);
			try {
				istr = assetManager.open(counter + "_ico.png");
			} catch (IOException e) {
				Log.w("123", index + i + 1 + "_ico" + ".png");
			}
			bitmap = BitmapFactory.decodeStream(istr);
			// istr is null when the open failed, so closing is skipped.
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				istr = null;
			}

			stikersImg.get(i).setImageBitmap(bitmap);
			// This tag is both the key getID matches against arFile and the path handed to the
			// sticker loader.
			stikersImg.get(i).setTag(counter + ".png");

			// The rate icon shows only while isLocked, the buy icon always, and the poll and video
			// icons only while their flag is set; every other case hides the icon.
			switch (arLockNew[index + i]) {
			case LOCK_NO:
				locksImg.get(i).setVisibility(View.INVISIBLE);
				break;
			case LOCK_RATE:
				if (isLocked) {
					locksImg.get(i).setImageDrawable(
							getResources().getDrawable(R.drawable.ico_lock_rate));
					locksImg.get(i).setVisibility(View.VISIBLE);
				} else
					locksImg.get(i).setVisibility(View.INVISIBLE);
				break;
			case LOCK_BUY:
				locksImg.get(i).setImageDrawable(
						getResources().getDrawable(R.drawable.ico_lock_buy));
				locksImg.get(i).setVisibility(View.VISIBLE);
				break;
			case LOCK_POLL:
				if (isSurveyAvailable) {
					locksImg.get(i).setImageDrawable(
							getResources().getDrawable(R.drawable.ico_lock_poll));
					locksImg.get(i).setVisibility(View.VISIBLE);
				} else
					locksImg.get(i).setVisibility(View.INVISIBLE);
				break;
			case LOCK_VIDEO:
				if (isVideoAvailable) {
					locksImg.get(i)
							.setImageDrawable(
									getResources().getDrawable(
											R.drawable.ico_lock_video));
					locksImg.get(i).setVisibility(View.VISIBLE);
				} else
					locksImg.get(i).setVisibility(View.INVISIBLE);
				break;

			}
		}

	}

	private void inflateBackImage(RelativeLayout parentLayout) {

		backImageView = new BaseImageView(this);
		LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		backImageView.setLayoutParams(imageParams);

		parentLayout.addView(backImageView);
	}
	/**
	 * A new sticker view is made for each placement and added at once; StikerBitmapLoader fills
	 * its bitmap from the path.
	 */
	private void inflateFrontImage(RelativeLayout parentLayout, String path) {

		stikerImageView = new StikerImageView(this);
		LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		stikerImageView.setLayoutParams(imageParams);
		new StikerBitmapLoader(this, stikerImageView).execute(path);
		parentLayout.addView(stikerImageView);
	}

	/**
	 * Keeps the rule that stikerImageView is null exactly when no sticker is on screen, and gives
	 * touch back to the photo.
	 */
	private void removeFrontImage() {
		frontLayout.removeView(stikerImageView);
		stikerImageView = null;
		backImageView.setLockTouch(false);
	}

	/**
	 * Returns the panels to the state for picking a sticker.
	 */
	private void showPanelsAfterRemove() {
		topPanel.setVisibility(View.INVISIBLE);
		bottomActionPanel.setVisibility(View.GONE);
		bottomSrollablePamel.setVisibility(View.VISIBLE);
		seekBar.setVisibility(View.GONE);
	}

	/**
	 * Maps the tapped slot to its array entry through its tag and applies the lock rules; a
	 * sticker is placed only when bPlaceSticker ends true.
	 */
	public void onClick(View v) {
		String tag = (String) v.getTag();
		int ID = getID(tag);

		int lock = arLockNew[ID];

		boolean bPlaceSticker = false;

		Log.w("ID", ID + "");
		switch (lock) {
		case LOCK_NO:
			bPlaceSticker = true;
			break;
		case LOCK_RATE:
			if (isLocked) {
				String dlg_title = getApplicationContext().getResources()
						.getString(R.string.dlg_unlock_title);
				String dlg_msg = getApplicationContext().getResources()
						.getString(R.string.dlg_unlock_msg);
				// Agreeing clears isLocked, stores it, opens the rating page and redraws the locks
				// without placing the sticker; declining places it anyway.
				if (mtools.getYesNoWithExecutionStop(dlg_title, dlg_msg)) {

					if (isLocked) {
						isLocked = false;
						SaveSettings();
					}
					bPlaceSticker = false;
					mtools.openRateApp();
					invalidateLocks();
				} else
					bPlaceSticker = true;
			} else
				bPlaceSticker = true;

			break;
		case LOCK_BUY:
			bPlaceSticker = true;
			break;
		case LOCK_POLL:
			if (isSurveyAvailable) {
				String dlg_title = getApplicationContext().getResources()
						.getString(R.string.dlg_poll_title);
				String dlg_msg = getApplicationContext().getResources()
						.getString(R.string.dlg_poll_msg);
				// Agreeing stores a permanent unlock and redraws, but does not place the sticker
				// on this tap; declining leaves bPlaceSticker false, so nothing is placed.
				bPlaceSticker = mtools.getYesNoWithExecutionStop(dlg_title,
						dlg_msg);
				if (bPlaceSticker) {
					bPlaceSticker = false;
					arLockNew[ID] = LOCK_NO;
					saveLock(arID[ID], LOCK_NO);
					invalidateLocks();
				}
			} else
				bPlaceSticker = true;
			break;
		case LOCK_VIDEO:
			if (isVideoAvailable) {
				String dlg_title = getApplicationContext().getResources()
						.getString(R.string.dlg_video_title);
				String dlg_msg = getApplicationContext().getResources()
						.getString(R.string.dlg_video_msg);
				bPlaceSticker = mtools.getYesNoWithExecutionStop(dlg_title,
						dlg_msg);
				if (bPlaceSticker) {
					bPlaceSticker = false;
					saveLock(arID[ID], LOCK_NO);
					arLockNew[ID] = LOCK_NO;

					invalidateLocks();
				}
			} else
				bPlaceSticker = true;
			break;
		}

		// With no sticker on screen the new one is placed directly; otherwise the tag is kept for
		// the replace/merge dialog, which reads it only when a button is tapped.
		if (bPlaceSticker) {
			if (stikerImageView == null) {
				inflateFrontImageAndShowBars(tag);
			} else {
				showCustomDialog();
				lastChoosenImagePath = tag;
			}

		}

	}

	/**
	 * Rate, video and poll entries are reset from arLock according to the current flags, for
	 * example a poll entry becomes LOCK_NO while isSurveyAvailable is false; stored values then
	 * override them and the strip is redrawn.
	 */
	public void invalidateLocks() {
		for (int i = 0; i < cntList; i++) {
			if (arLock[i] == LOCK_RATE) {
				if (isLocked) {
					arLockNew[i] = LOCK_RATE;
				} else {
					arLockNew[i] = LOCK_NO;
				}
			}
			if (arLock[i] == LOCK_VIDEO) {
				if (isVideoAvailable) {
					arLockNew[i] = LOCK_VIDEO;
				} else {
					arLockNew[i] = LOCK_NO;
				}
			}
			if (arLock[i] == LOCK_POLL) {
				if (isSurveyAvailable) {
					arLockNew[i] = LOCK_POLL;
				} else {
					arLockNew[i] = LOCK_NO;
				}
			}
		}
		loadLocks();
		setStikers();
	}

	/**
	 * Compares case-insensitively with arFile; when nothing matches it returns 0, the first entry.
	 */
	public int getID(String tag) {
		for (int i = 0; i < cntList; i++) {
			if (arFile[i].equalsIgnoreCase(tag)) {
				return i;
			}
		}
		return 0;

	}

	/**
	 * Puts the sticker on screen and switches to editing: tool bar and action bar visible, move
	 * active, healing disabled, seek bar hidden.
	 */
	private void inflateFrontImageAndShowBars(String path) {
		if (path != null) {
			inflateFrontImage(frontLayout, path);
			topPanel.setVisibility(View.VISIBLE);
			bottomSrollablePamel.setVisibility(View.GONE);
			bottomActionPanel.setVisibility(View.VISIBLE);
			healingBtn.setEnabled(false);
			eraseBtn.getDrawable().setLevel(0);
			moveBtn.getDrawable().setLevel(1);
			seekBar.setVisibility(View.GONE);
		}

	}

	/**
	 * Draws the sticker into the photo's own bitmap. bscale is displayed width over bitmap width:
	 * a 2000-pixel-wide photo shown 1000 wide gives 0.5. The on-screen offset from the photo's
	 * corner (dx, dy) is divided by bscale, so dx 100 becomes 200 bitmap pixels.
	 */
	private void mergeFrontImageWithBack() {
		RectF fBoundsF = stikerImageView.getDrawableBoundsInCanvas();
		RectF bBoundsF = backImageView.getDrawableBoundsInCanvas();
		float bscale = bBoundsF.width()
				/ backImageView.getDrawable().getIntrinsicWidth();

		float dx = fBoundsF.left - bBoundsF.left;
		float dy = fBoundsF.top - bBoundsF.top;

		Canvas bCanvas = backImageView.getDrawableCanvas();

		stikerImageView.getDrawableMatrix().postScale(1.0f / bscale,
				1.0f / bscale);

		// Scaling happens about the origin and moves the sticker's corner, so its bounds are read
		// again before moving that corner to 0,0 and then to the scaled offset.
		fBoundsF = stikerImageView.getDrawableBoundsInCanvas();
		stikerImageView.getDrawableMatrix().postTranslate(-fBoundsF.left,
				-fBoundsF.top);
		stikerImageView.getDrawableMatrix().postTranslate(dx / bscale,
				dy / bscale);
		stikerImageView.mergeDraw(bCanvas);
		backImageView.invalidate();

	}

	/**
	 * Ends every encode: dismisses the progress dialog, reports the result, advances the ad
	 * counters, shares if asked and records whether the current image is saved.
	 */
	public void onEncodeCallback(String path, boolean throwShare,
			boolean throwDialog) {

		dismissProgressDialog();
		if (path == null)

		{
			String message = getResources().getString(R.string.toast_error);
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
		} else {
			String message = getResources().getString(R.string.toast_saved);
			Toast.makeText(getBaseContext(), message + path, Toast.LENGTH_SHORT)
					.show();
			ADD_COUNTER++;

			if (ADD_COUNTER == 3) {
				ShowInterstitialAdd();
				ADD_COUNTER = 0;
			}

		}

		// Parse path var to Uri format; a failed encode keeps the last URI and shares nothing
		if (path != null)
			captureImageUri = Uri.parse("file://" + path);
		if (throwShare) {
			if (path != null)
				share(captureImageUri);
		} else {

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// When the stored flag is true, the save counter does not advance.
			boolean isAddClicked = settings.getBoolean(IS_ADD_OK_CLICKED,
					false);
			Log.e("", "isAddClickedLLL::" + isAddClicked);
			if (!isAddClicked) {

				SAVE_COUNTER++;
				if (throwDialog) {
					if (SAVE_COUNTER == 3) {
						ShowInterstitialAdd();
						SAVE_COUNTER = 0;
					}
				}
			}
		}

		// A failed encode leaves the image counted as unsaved, so the next share encodes again.
		alreadySaved = path != null;
	}

	/**
	 * Makes the healing tool selectable; its drawable level drops to 0, the inactive look.
	 */
	public void enableHealing() {
		healingBtn.setEnabled(true);
		healingBtn.getDrawable().setLevel(0);

	}

	private void LoadSettings() {
		// Restore preferences

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Defaults to locked when nothing is stored; an empty market URI from mtools forces
		// unlocked.
		isLocked = settings.getBoolean("ItemsLock", true);

		String url = mtools.getMarketURI();

		if (url.length() == 0) {
			isLocked = false;
		}

	}

	// Save user preferences.
	private void SaveSettings() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("ItemsLock", isLocked);
		editor.commit();

	}

	/**
	 * Drops any current Leadbolt module and caches a new one; onModuleCached then loads it.
	 */
	public void ShowLeadBoltAdd() {
		AppTracker.destroyModule();
		AppTracker.loadModuleToCache(getApplicationContext(), LOCATION_CODE);
	}

	/**
	 * Starts a load and shows the ad from onAdLoaded, so the ad appears only once it has arrived.
	 */
	public void ShowInterstitialAdd() {
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				displayInterstitial();
			}
		});

	}

	public void displayInterstitial() {
		// Guards against showing before the ad has loaded.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

}
