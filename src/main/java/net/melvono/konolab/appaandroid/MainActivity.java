/*
 * Hosts four tabs: news, video, images and a "more" screen. Each tab has a custom indicator whose
 * marker image is shown only while that tab is selected. On create it binds to the Play in-app
 * billing service. When the service connects, it looks up the subscription matching MY_SKU and
 * stores its purchase token through Utils. Each resume then hides the ad layout whenever a token
 * is stored. A random button picks a message from the news or video tab's loaded list and opens it
 * in WebViewActivity. `flag` records that the "more" arrow has been rotated down, so leaving that
 * tab rotates it back once.
 */
package net.melvono.konolab.appaandroid;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.rentefen.feedparser.Message;
import tv.rentefen.utils.Utils;

public class MainActivity extends TabActivity {

	private ImageButton info;
	private ImageButton random;
	private TabHost tabHost;
	private ImageView first;
	private ImageView second;
	private ImageView third;
	private ImageView fourth;
	View curiosityView;
	View videoView;
	View imagesView;
	View moreView;
	/**
	 * Set to true when the More tab plays rotate_down. The other tabs play rotate_up only while it
	 * is true, then clear it, so the arrow never rotates up twice.
	 */
	protected boolean flag = false;

	// Admob
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private AdView adView;

	private Tracker mTracker;

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

		LinearLayout view = (LinearLayout) findViewById(R.id.linearLayout);

		// Checked on every resume, so a token saved by the billing callback hides the ad layout
		// the next time this screen resumes.
		if (Utils.getToken(getApplicationContext()) != null) {
			view.setVisibility(View.GONE);

		}
	}

	@Override
	public void onPause() {
		if (adView != null) {

			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {

		if (adView != null) {
			adView.destroy();
		}

		// mService is non-null only between onServiceConnected and onServiceDisconnected.
		// Unbinding is skipped if the connection never came up.
		if (mService != null) {
			unbindService(mServiceConn);
		}
		super.onDestroy();

	}

	IInAppBillingService mService;
	/**
	 * Compared against each SKU in the subscription list returned by getPurchases.
	 */
	protected static final String MY_SKU = "vip12mesi";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tabHost = getTabHost();

		Typeface tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which newer Android versions require for
		// bindService.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		// Load custom tabs
		curiosityView = View.inflate(MainActivity.this, R.layout.curiosity_view,
				null);
		((TextView) curiosityView.findViewById(R.id.textView1)).setTypeface(tf);
		videoView = View.inflate(MainActivity.this, R.layout.video_view, null);
		((TextView) videoView.findViewById(R.id.textView1)).setTypeface(tf);
		imagesView = View.inflate(MainActivity.this, R.layout.immagini_view,
				null);
		((TextView) imagesView.findViewById(R.id.textView1)).setTypeface(tf);
		moreView = View.inflate(MainActivity.this, R.layout.more_view, null);

		// Each indicator layout has its own imageView1 marker. Only the first stays visible here,
		// because tab 0 is selected below.
		first = (ImageView) curiosityView.findViewById(R.id.imageView1);
		second = (ImageView) videoView.findViewById(R.id.imageView1);
		third = (ImageView) imagesView.findViewById(R.id.imageView1);
		fourth = (ImageView) moreView.findViewById(R.id.imageView1);

		info = (ImageButton) findViewById(R.id.imageButton1);
		random = (ImageButton) findViewById(R.id.imageButton2);
		second.setVisibility(View.GONE);
		third.setVisibility(View.GONE);
		fourth.setVisibility(View.GONE);

		random.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent;
				NewsActivity newsActivity;
				VideoActivity videoActivity;
				List<Message> messages;
				Message message = null;

				// nextInt() can be negative, so choose % 2 is 0, 1 or -1. Only even values take
				// the news branch, e.g. -3 % 2 is -1 and goes to video.
				int choose = new Random().nextInt();

				if (choose % 2 == 0) {

					// Returns the Home tab's activity only once that tab has been created,
					// otherwise null. Its public messages list is read directly.
					newsActivity = (NewsActivity) getLocalActivityManager()
							.getActivity("Home");

					intent = new Intent(newsActivity, WebViewActivity.class);

					if (newsActivity != null) {

						messages = newsActivity.messages;

						// Uniform index from 0 to size - 1.
						message = messages.get(new Random().nextInt(messages
								.size()));
					}

				}

				else {

					videoActivity = (VideoActivity) getLocalActivityManager()
							.getActivity("Video");

					if (videoActivity != null) {

						intent = new Intent(videoActivity,
								WebViewActivity.class);

						messages = videoActivity.messages;

						message = messages.get(new Random().nextInt(messages
								.size()));
					}

					else {

						newsActivity = (NewsActivity) getLocalActivityManager()
								.getActivity("Home");

						intent = new Intent(newsActivity, WebViewActivity.class);

						if (newsActivity != null) {

							messages = newsActivity.messages;

							message = messages.get(new Random().nextInt(messages
									.size()));
						}
					}

				}
				
				// The message body goes as HTML and its link as a string, under package-prefixed
				// keys.
				intent.putExtra(getPackageName() + "/html",
						message.getContent());

				intent.putExtra(getPackageName() + "/link", message.getLink()
						.toString());

				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);

			}
		});

		info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MainActivity.this,
						InfoActivity.class);

				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);

			}
		});

		// The tags "Home", "Video", "Immagini" and "More" are the keys used by the random button's
		// getActivity lookups and by onTabChanged.
		tabHost.addTab(tabHost
				.newTabSpec("Home")
				.setIndicator(curiosityView)
				.setContent(new Intent(MainActivity.this, NewsActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec("Video")
				.setIndicator(videoView)
				.setContent(new Intent(MainActivity.this, VideoActivity.class)));

		Intent intent = new Intent();
		intent.setClass(this, ImagesActivity.class);

		tabHost.addTab(tabHost.newTabSpec("Immagini").setIndicator(imagesView)
				.setContent(intent));
		tabHost.addTab(tabHost
				.newTabSpec("More")
				.setIndicator(moreView)
				.setContent(new Intent(MainActivity.this, MoreActivity.class)));
		tabHost.setCurrentTab(0);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Each branch shows only the selected tab's marker.
				if (tabId.equals("Home")) {

					first.setVisibility(View.VISIBLE);
					second.setVisibility(View.GONE);
					third.setVisibility(View.GONE);
					fourth.setVisibility(View.GONE);

					if (flag) {

						Animation rotate = AnimationUtils.loadAnimation(
								getApplicationContext(), R.anim.rotate_up);

						rotate.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

							}
						});

						// Keeps the final rotated frame after the animation ends, so the arrow
						// stays in its new orientation.
						rotate.setFillAfter(true);

						((ImageView) moreView.findViewById(R.id.imageView2))
								.startAnimation(rotate);

						flag = false;

					}

				}

				else if (tabId.equals("Video")) {

					first.setVisibility(View.GONE);
					second.setVisibility(View.VISIBLE);
					third.setVisibility(View.GONE);
					fourth.setVisibility(View.GONE);

					if (flag) {

						Animation rotate = AnimationUtils.loadAnimation(
								getApplicationContext(), R.anim.rotate_up);

						rotate.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

							}
						});

						rotate.setFillAfter(true);

						((ImageView) moreView.findViewById(R.id.imageView2))
								.startAnimation(rotate);

						flag = false;

					}

				} else if (tabId.equals("Immagini")) {

					first.setVisibility(View.GONE);
					second.setVisibility(View.GONE);
					third.setVisibility(View.VISIBLE);
					fourth.setVisibility(View.GONE);

					if (flag) {

						Animation rotate = AnimationUtils.loadAnimation(
								getApplicationContext(), R.anim.rotate_up);

						rotate.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

							}
						});

						rotate.setFillAfter(true);

						((ImageView) moreView.findViewById(R.id.imageView2))
								.startAnimation(rotate);

						flag = false;

					}

				}

				else {

					// Reached for "More", the only other tag. The arrow rotates down
					// unconditionally and `flag` records it.
					first.setVisibility(View.GONE);
					second.setVisibility(View.GONE);
					third.setVisibility(View.GONE);
					fourth.setVisibility(View.VISIBLE);

					Animation rotate = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.rotate_down);
					rotate.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});

					rotate.setFillAfter(true);

					((ImageView) moreView.findViewById(R.id.imageView2))
							.startAnimation(rotate);

					flag = true;
				}

			}
		});

		removeStrip();

	}

	/**
	 * Hides the tab bar's bottom strip through reflection. It first sets the private
	 * mBottomLeftStrip and mBottomRightStrip fields to transparent drawables. Where those fields
	 * do not exist, it calls setStripEnabled(false) instead. Any other failure is logged and the
	 * strip stays as it is.
	 */
	private void removeStrip() {

		TabWidget tabWidget = getTabWidget();

		try {

			Field mBottomLeftStrip = tabWidget.getClass().getDeclaredField(
					"mBottomLeftStrip");//$NON-NLS-1$
			Field mBottomRightStrip = tabWidget.getClass().getDeclaredField(
					"mBottomRightStrip");//$NON-NLS-1$

			if (!mBottomLeftStrip.isAccessible()) {
				mBottomLeftStrip.setAccessible(true);
			}
			if (!mBottomRightStrip.isAccessible()) {
				mBottomRightStrip.setAccessible(true);
			}

			mBottomLeftStrip.set(tabWidget, new ColorDrawable(Color.TRANSPARENT));
			mBottomRightStrip.set(tabWidget, new ColorDrawable(
					Color.TRANSPARENT));

		} catch (NoSuchFieldException e) {
			// Fallback for TabWidget classes without the strip fields.
			try {
				Method mStripEnabled = tabWidget.getClass()
						.getDeclaredMethod("setStripEnabled", //$NON-NLS-1$
								new Class[] { Boolean.TYPE });
				mStripEnabled.invoke(tabWidget, new Object[] { false });
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			Log.e("", "Failed removing tabui bottom strip", e);//$NON-NLS-1$//$NON-NLS-2$
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Get tracker.
		mTracker = ((MyApplication) getApplication()).getDefaultTracker();
		mTracker.setScreenName("Home");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	@Override
	public void onStop() {

		super.onStop();

	}

	/**
	 * Keeps mService in step with the billing binding. On connect it queries owned subscriptions
	 * and saves the matching purchase token.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);

			try {

				// API version 3, item type "subs", and a null continuation token, which asks for
				// the first page of results.
				Bundle ownedItems = mService.getPurchases(3,
						getPackageName(), "subs", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				// 0 is the billing API's OK code. On any other code no token is saved and the
				// stored one is left as it was.
				if (response == 0) {
					ArrayList<String> ownedSkus = ownedItems
							.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = ownedItems
							.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ownedItems.getString("INAPP_CONTINUATION_TOKEN");

					String token = null;

					// The item and data lists are parallel, so index i in one matches index i in
					// the other. If several purchases match, the last one's token wins.
					for (int i = 0; i < purchaseDataList.size(); ++i) {

						String purchaseData = purchaseDataList.get(i);
						String sku = ownedSkus.get(i);
						if (sku.equals(MY_SKU)) {
							JSONObject object = null;
							try {
								object = new JSONObject(purchaseData);
								token = object.getString("purchaseToken");
							} catch (JSONException e) {
								Log.e("Rentefen", e.getMessage());
							}
						}
					}

					// Called even when nothing matched, passing null. onResume then finds no token
					// and leaves the ad layout visible.
					Utils.saveToken(getApplicationContext(), token);

				}

			} catch (RemoteException e) {
				Log.e("Rentefen", e.getMessage());
			}
		}
	};

}
