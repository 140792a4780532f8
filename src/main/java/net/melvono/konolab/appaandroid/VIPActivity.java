/*
 * Shows the subscription screen and works with the Google Play in-app billing service through a
 * bound AIDL interface. onCreate binds the service, sets the bundled typeface on the labels, and
 * wires three controls: two layouts that each start a purchase flow for one subscription SKU, and
 * a back button. When the binding connects, the callback asks for owned subscriptions. If one
 * matches a known SKU, it stores the purchase token through Utils and greys out both purchase
 * controls; otherwise it deletes the stored token. A finished purchase comes back through
 * onActivityResult, which stores the new token, and onDestroy unbinds the connection.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.rentefen.utils.Utils;

public class VIPActivity extends Activity {
	
	ImageButton back;

	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected. onDestroy checks whether it
	 * is non-null to decide whether to unbind.
	 */
	IInAppBillingService mService;
	RelativeLayout vip1;
	
	private RelativeLayout vip2;

	protected static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Both purchase listeners pass this same request code to startIntentSenderForResult, so
	 * onActivityResult handles a purchase of either SKU the same way.
	 */
	protected static final int RC_BUY = 0;
	protected static final String RESPONSE_CODE = "RESPONSE_CODE";
	protected static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	protected static final String MY_SKU = "new12mesi";
	protected static final String MY_SKU2 = "new3mesi";

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder in a proxy, so each billing call becomes an IPC call
			// that can throw RemoteException.
			mService = IInAppBillingService.Stub.asInterface(service);

			try {
				// API version 3, the item type "subs" and a null continuation token ask for the
				// first page of subscriptions owned by this package.
				Bundle activeSubs = mService.getPurchases(3, getPackageName(), "subs", null);
				int response = activeSubs.getInt(RESPONSE_CODE);
				if (response == 0) {
					// The two lists are parallel: index i of the SKU list names the product whose
					// purchase JSON sits at index i of the data list.
					ArrayList<String> ownedSkus = activeSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = activeSubs.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					activeSubs.getString("INAPP_CONTINUATION_TOKEN");
					boolean find = false;
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						String sku = ownedSkus.get(i);
						// Either SKU counts as an active subscription. If both are owned, each
						// matching entry's token is passed to saveToken, in list order.
						if (sku.equals(MY_SKU) || sku.equals(MY_SKU2)) {
							find = true;
							try {
								JSONObject jo = new JSONObject(purchaseData);
								String token = jo.getString("purchaseToken");
								Utils.saveToken(getApplicationContext(), token);
							} catch (JSONException e) {
								Log.e("AppLog", e.getMessage());
							}
						}
					}

					// an active subscription disables both purchase buttons
					if (find) {
						vip2.setEnabled(false);
						vip2.setAlpha(.5f);
						vip1.setEnabled(false);
						vip1.setAlpha(.5f);
					} else
						Utils.deleteToken(getApplicationContext());
				}
			} catch (RemoteException e) {
				Log.e("AppLog", "" + e.getMessage());
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while a service reference is held. After a disconnect, or before the first
		// connect, unbindService is skipped.
		if (mService != null)
			unbindService(mServiceConn);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_BUY) {
			data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA_LIST");

			// On RESULT_OK, the stored token is first set to an empty string and then overwritten
			// with the purchaseToken parsed from the returned JSON. If parsing fails, the empty
			// string stays stored.
			if (resultCode == RESULT_OK) {
				Utils.saveToken(getApplicationContext(), "");
				try {
					JSONObject jo = new JSONObject(purchaseData);
					jo.getString("productId");
					String token = jo.getString("purchaseToken");
					Utils.saveToken(getApplicationContext(), token);
				} catch (JSONException e) {
					Log.e("AppLog", e.getMessage());
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.activity_vip);

		// Setting the action together with the explicit package targets the Play Store billing
		// service. BIND_AUTO_CREATE starts that service if it is not running, and the connection
		// arrives later in mServiceConn.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		// Loaded once and shared by the eight labels below, four of them in bold.
		Typeface tf = Typeface.createFromAsset(this.getAssets(), "BebasNeue.otf");

		((TextView) findViewById(R.id.textView1)).setTypeface(tf, Typeface.BOLD);
		((TextView) findViewById(R.id.textView2)).setTypeface(tf);
		((TextView) findViewById(R.id.textView11)).setTypeface(tf, Typeface.BOLD);
		((TextView) findViewById(R.id.textView12)).setTypeface(tf);
		((TextView) findViewById(R.id.textView3)).setTypeface(tf, Typeface.BOLD);
		((TextView) findViewById(R.id.textView4)).setTypeface(tf);
		((TextView) findViewById(R.id.textView5)).setTypeface(tf, Typeface.BOLD);
		((TextView) findViewById(R.id.textView6)).setTypeface(tf);

		back = (ImageButton) findViewById(R.id.imageButton1);
		vip1 = (RelativeLayout) findViewById(R.id.imageButton3);
		vip2 = (RelativeLayout) findViewById(R.id.imageButton13);

		vip1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String developerPayload = "";
				Bundle buyIntentBundle = null;
				try {
					// Asks for a buy intent for MY_SKU as a subscription, with an empty developer
					// payload. On RemoteException the bundle stays null and the tap does nothing.
					buyIntentBundle = mService.getBuyIntent(3, getPackageName(), MY_SKU, "subs", developerPayload);
				} catch (RemoteException e) {
					Log.e("AppLog", e.getMessage());
				}
				if (buyIntentBundle == null)
					return;
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);
				// The purchase UI opens only when the response code is 0. Its result returns to
				// onActivityResult under RC_BUY.
				if (responseCode == BILLING_RESPONSE_RESULT_OK) {
					try {
						// An empty fill-in intent and zero flag masks and values launch the
						// pending intent exactly as the service issued it.
						startIntentSenderForResult(pendingIntent.getIntentSender(), RC_BUY, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					} catch (IntentSender.SendIntentException e) {
						Log.e("AppLog", e.getMessage());
					}
				}
			}
		});

		vip2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String developerPayload = "";
				Bundle buyIntentBundle = null;
				try {
					// Same flow as the first listener, but for MY_SKU2.
					buyIntentBundle = mService.getBuyIntent(3, getPackageName(), MY_SKU2, "subs", developerPayload);
				} catch (RemoteException e) {
					Log.e("AppLog", e.getMessage());
				}
				if (buyIntentBundle == null)
					return;
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);
				if (responseCode == BILLING_RESPONSE_RESULT_OK) {
					try {
						startIntentSenderForResult(pendingIntent.getIntentSender(), RC_BUY, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					} catch (IntentSender.SendIntentException e) {
						Log.e("AppLog", e.getMessage());
					}
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// These reverse slides mirror the ones applied in onCreate when the screen opened.
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
