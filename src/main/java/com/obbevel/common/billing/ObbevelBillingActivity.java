/*
 * Binds to the Play Store in-app billing service, grants purchased hint packs and ad removal, and
 * re-applies owned purchases when the service first connects. onCreate binds on a worker thread.
 * The connection callback stores the service and, until prefs records a completed restore, runs
 * restorePurchases on another worker thread. Purchase flows return to onActivityResult, where the
 * request code decides what is granted; the result is written to prefs and the static
 * ObbevelActivity.adsRemoved, then tracked and passed to purchaseListener. Every remote call is
 * gated on billingService, which stays null until the connection callback runs and again after a
 * disconnect.
 */
package com.obbevel.common.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.ObbevelBaseActivity;
import com.obbevel.common.ads.PurchaseListener;
import com.obbevel.common.tracking.Tracker;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public abstract class ObbevelBillingActivity extends ObbevelBaseActivity {

	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; every caller null-checks it,
	 * so billing calls silently do nothing while unbound.
	 */
	IInAppBillingService billingService;
	protected PurchaseListener purchaseListener;

    public int promoActive = 0; // 1 grants 10 extra hints with each hint pack

	/**
	 * Static, so the product list and bundle are shared by all instances and built once by the
	 * static block below.
	 */
	public static ArrayList<String> itemIds = new ArrayList<String>();
	public static Bundle itemBundle = new Bundle();

	static {
		itemIds.add("no_ads");
        itemIds.add("20hints_noads");
		itemIds.add("10hints");
        itemIds.add("25hints");

		// Wraps the product ids under "ITEM_ID_LIST", the key the billing service's product-detail
		// query reads.
		itemBundle.putStringArrayList("ITEM_ID_LIST", itemIds);
	}

	ServiceConnection billingConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Converts the raw binder into the AIDL proxy; calls through it are synchronous
			// cross-process calls.
			billingService = IInAppBillingService.Stub.asInterface(service);
			// The restore runs off the main thread because getPurchases and consumePurchase block
			// until the store process answers.
			Thread thread = new Thread(new Runnable() {
				@Override public void run() {
					// Restores only while prefs is available and no earlier query has succeeded,
					// so the restore repeats on later connections until one returns OK.
					if(prefs!=null&&!prefs.isPurchasesRestored()) {
						restorePurchases();
					}
				}
			});
			thread.start();
		}
	};

	public String noAdsPrice = null;
	public String hintsNoAdsPrice = null;
	public String hints10Price = null;
	public String hints25Price = null;

	/**
	 * Passed as the developer payload of every buy intent built here.
	 */
	public abstract String getDeveloperPayload();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Thread thread = new Thread(new Runnable() {
			@Override public void run() {

				Intent serviceIntent = new Intent(
						"com.android.vending.billing.InAppBillingService.BIND");
				// Naming the package makes the intent explicit; Android 5.0 and later reject
				// bindService with an implicit service intent.
				serviceIntent.setPackage("com.android.vending");
				bindService(serviceIntent, billingConnection,
						Context.BIND_AUTO_CREATE);
			}
		});
		thread.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinds only while the service is connected, so the unbind is skipped when the
		// connection never arrived or has dropped.
		if (billingService != null)
			unbindService(billingConnection);
	}

	/**
	 * Asks billing API version 3 for an "inapp" buy intent for "no_ads". The store's answer
	 * returns to onActivityResult under request code 1001. Nothing happens if the service is
	 * unbound or no BUY_INTENT comes back.
	 */
	public void launchNoAdsPurchase() {
		try {

			if (billingService != null) {

				Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
						"no_ads", "inapp", getDeveloperPayload());

				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");

				if (pendingIntent != null) {

					// The three zeros are flagsMask, flagsValues and extraFlags, so no intent
					// flags are changed.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), Integer.valueOf(0), Integer
									.valueOf(0), Integer.valueOf(0));
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each request code grants one product: 1001 ad removal, 1002 ten hints, 1003 twenty hints
		// plus ad removal, 1004 twenty-five hints. Results without data are ignored, and only
		// RESULT_OK grants anything.
		if (requestCode == 1001 && data != null) {

			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == Activity.RESULT_OK) {
				// The static flag takes effect in memory at once; prefs keeps it across restarts.
				ObbevelActivity.adsRemoved = true;
                prefs.setNoAds(true);

				// This Handler uses the calling thread's looper; onActivityResult runs on the main
				// thread, so the listener is called there after this method returns.
				Handler h = new Handler();
				h.post(new Runnable() {
					public void run() {
						if (purchaseListener != null)
							purchaseListener.onNoAdsPurchased();
					}
				});

				try {
					// The grant above is already applied, so a null purchaseData or a missing JSON
					// key only reaches the catch and is printed.
					JSONObject jo = new JSONObject(purchaseData);
					String orderId = jo.getString("order_id");
					String productId = jo.getString("productId");
					Double priceVal = Double.parseDouble(jo.getString("price"));

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

        if (requestCode == 1003 && data != null) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                ObbevelActivity.adsRemoved = true;
                if(promoActive==1) {
                    // Example: with the promo on and 5 hints stored, the count becomes 5 + 20 + 10
                    // = 35.
                    prefs.setHintsCount(prefs.getHintsCount() + 20 + 10);
                } else {
                    prefs.setHintsCount(prefs.getHintsCount() + 20);
                }

                // The subclass hook sees the new hint count, but in this branch it runs before ad
                // removal is saved to prefs.
                onPurchaseCompleted();

                prefs.setNoAds(true);
                Tracker tracker = Tracker.getInstance();
                // The event name carries the device language, for example "Hint_en"; the label is
                // the player's progress as a string.
                tracker.track("Hint_" + Locale.getDefault().getLanguage(), "BuyPack2",""+prefs.getProgress(),1);

                Handler h = new Handler();
                h.post(new Runnable() {
                    public void run() {
                        if (purchaseListener != null)
                            purchaseListener.onNoAdsPurchased();
                    }
                });

                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String orderId = jo.getString("order_id");
                    String productId = jo.getString("productId");
                    Double priceVal = Double.parseDouble(jo.getString("price"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        if (requestCode == 1002 && data != null) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                if(promoActive==1) {
                    // Example: with the promo on and 3 hints stored, the count becomes 3 + 10 + 10
                    // = 23.
                    prefs.setHintsCount(prefs.getHintsCount() + 10 + 10);
                } else {
                    prefs.setHintsCount(prefs.getHintsCount() + 10);
                }

                onPurchaseCompleted();

                Tracker tracker = Tracker.getInstance();
                tracker.track("Hint_" + Locale.getDefault().getLanguage(), "BuyPack1",""+prefs.getProgress(),1);

                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String orderId = jo.getString("order_id");
                    String productId = jo.getString("productId");
                    Double priceVal = Double.parseDouble(jo.getString("price"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        if (requestCode == 1004 && data != null) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                if(promoActive==1) {
                    // Example: with the promo on and 0 hints stored, the count becomes 0 + 25 + 10
                    // = 35.
                    prefs.setHintsCount(prefs.getHintsCount() + 25 + 10);
                } else {
                    prefs.setHintsCount(prefs.getHintsCount() + 25);
                }

                onPurchaseCompleted();

                Tracker tracker = Tracker.getInstance();
                tracker.track("Hint_" + Locale.getDefault().getLanguage(), "BuyPack3",""+prefs.getProgress(),1);

                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String orderId = jo.getString("order_id");
                    String productId = jo.getString("productId");
                    Double priceVal = Double.parseDouble(jo.getString("price"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

	}

    /**
     * Empty hook called after each hint pack is granted; subclasses override it to refresh their
     * state.
     */
    public void onPurchaseCompleted() {

    }

	/**
	 * Runs on the worker thread started by onServiceConnected. It lists owned "inapp" items, turns
	 * ad removal back on for the two products that include it, and consumes owned hint packs so
	 * they can be bought again.
	 */
	protected void restorePurchases() {
		try {

			if (billingService != null) {

				Bundle ownedItems = billingService
						.getPurchases(3,
								getPackageName(), "inapp", null);

				int response = ownedItems.getInt("RESPONSE_CODE");

				// Only response 0 is processed; any other code leaves the restored flag unset, so
				// the next connection tries again.
				if (response == 0) {

					ArrayList<String> ownedSkus = ownedItems
							.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = ownedItems
							.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedItems
							.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // The flag is set before the lists are read, so a JSON error further down
                    // still counts as a completed restore.
                    prefs.setPurchasesRestored();

					if (purchaseDataList != null && signatureList != null && ownedSkus != null) {

						for (String purchaseData : purchaseDataList) {

							JSONObject jo = new JSONObject(purchaseData);
							String productId = jo.getString("productId");

							// Equality checks on the product id; two separate ifs are safe here
							// because each purchase has exactly one id.
							if (productId.equals("no_ads")) {

                                ObbevelActivity.adsRemoved = true;
								prefs.setNoAds(true);

								// Uses the main looper explicitly because this worker thread has
								// no looper of its own.
								Handler h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() {
									public void run() {
										if (purchaseListener != null)
											purchaseListener.onNoAdsPurchased();
									}
								});

							}

                            if (productId.equals("20hints_noads")) {

                                ObbevelActivity.adsRemoved = true;
                                prefs.setNoAds(true);

                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(new Runnable() {
                                    public void run() {
                                        if (purchaseListener != null)
                                            purchaseListener.onNoAdsPurchased();
                                    }
                                });
                            }

                            if (productId.equals("10hints")) {

                                // Reads the token under "token" and falls back to "purchaseToken";
                                // consuming adds no hints here.
                                String token = jo.optString("token", jo.optString("purchaseToken"));
                                int response1 = billingService.consumePurchase(3, getPackageName(), token);

                            }

                            if (productId.equals("25hints")) {

                                String token = jo.optString("token", jo.optString("purchaseToken"));
                                int response1 = billingService.consumePurchase(3, getPackageName(), token);

                            }

						}
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
