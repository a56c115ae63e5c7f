/*
 * Shows the user's call-credit balance and runs the in-app purchase of credit products for the
 * hosting BuyCreditActivity. The balance is fetched on a background thread and posted to the main
 * thread through mainHandler. It is refreshed on every resume, on a GET_BALANCE_REQUEST broadcast,
 * and on a successful registration event. Billing starts in onViewCreated: the helper is set up,
 * the two product ids are queried, and the products the store knows are handed to the activity.
 * Each owned purchase, new or left from before, is checked by the server in validatePurchase and
 * consumed only when the server accepts it.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.billing.utils.BillingInventory;
import com.zalrebex.zangi.billing.utils.BillingPurchase;
import com.zalrebex.zangi.billing.utils.BillingResult;
import com.zalrebex.zangi.billing.utils.BillingSkuDetails;
import com.zalrebex.zangi.billing.utils.HashUtils;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.settings.free.minutes.FreeMinutesListFragment;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BalanceFragment extends BaseScreenFragment {

	private static final String LOG_TAG = BalanceFragment.class.getCanonicalName();

	private RelativeLayout progressLayout;

	/**
	 * Background threads post their view updates through this handler, since views may only be
	 * changed on the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private TextView balanceView;
	/**
	 * Static, so the last parsed balance outlives this fragment instance; it stays -1 until the
	 * first successful response sets it.
	 */
	private static double lastBalance = -1;
	private ProgressBar balanceLoader;

	/**
	 * Handed to launchPurchaseFlow; the same code returns in onActivityResult, which forwards it
	 * to the helper.
	 */
	private Integer requestCode = 18766;

	private IabHelper billingHelper;
	/**
	 * True only between a successful setup and releaseBilling, which disposes the helper only when
	 * this is set.
	 */
	private boolean billingReady = false;

    /**
     * Weak, so this static holder does not keep a destroyed fragment alive; get() yields null
     * before setInstance runs or once the fragment is collected.
     */
    private static WeakReference<BalanceFragment> instanceRef = new WeakReference<BalanceFragment>(null);
    /**
     * Raw list of product id Strings, refilled in onMenuAnimationEnd, hence the String casts in
     * the inventory listener.
     */
    List skuList = new ArrayList();
    /**
     * Details of the products the store returned, in skuList order; shown by the activity and
     * searched by validatePurchase for price and currency.
     */
    List<BillingSkuDetails> inventoryItems = new ArrayList <BillingSkuDetails>();

    /**
     * Hash of userHash, sent as the developer payload with every purchase.
     */
    private String payloadHash;
    private String userHash;

	private BroadcastReceiver balanceReceiver;

	/**
	 * Returns the fragment last given to setInstance, or null if none is registered or it has been
	 * collected.
	 */
	public static synchronized BalanceFragment onCreateContactRequested() {
		return instanceRef.get();
	}

	public BalanceFragment() {
		setPendingNumber(LOG_TAG);
		setCurrentScreen(ScreenType.BALANCE_FRAGMENT);
		// Fixed when the fragment is built, so onCreateView reads this copy rather than the
		// constant.
		promoEnabled = Constants.promoCodeEnabled;
	}

	public static synchronized void setInstance(BalanceFragment instance) {
		instanceRef = new WeakReference<BalanceFragment>(instance);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View createView = inflater.inflate(R.layout.screen_balance_fragment, container, false);
		
	RelativeLayout addPromoCode = (RelativeLayout) createView.findViewById(R.id.promo_code);
	progressLayout = (RelativeLayout) createView.findViewById(R.id.progress_bar);

		View seeOurRates = (View) createView.findViewById(R.id.see_our_rates);

    balanceLoader = (ProgressBar) createView.findViewById(R.id.balance_loader);
	balanceView = (TextView) createView.findViewById(R.id.balance);
	View my_free_minutes = (View) createView.findViewById(R.id.my_free_minutes);
	// Each optional row is shown and wired only when its feature flag is on; otherwise it is GONE
	// and takes no space.
	if (Constants.freeMinutesEnabled) {
		my_free_minutes.setVisibility(View.VISIBLE);
		my_free_minutes.setOnClickListener(freeMinutesClickListener);
	} else {
		my_free_minutes.setVisibility(View.GONE);
	}
	View about_credit = (View) createView.findViewById(R.id.about_credit);
	if (Constants.aboutCreditEnabled) {
		about_credit.setVisibility(View.VISIBLE);
		about_credit.setOnClickListener(aboutCreditClickListener);
	} else {
		about_credit.setVisibility(View.GONE);
	}


		if (Constants.ratesEnabled) {
			seeOurRates.setVisibility(View.VISIBLE);
			seeOurRates.setOnClickListener(referralClickListener);
		} else {
			seeOurRates.setVisibility(View.GONE);
		}
		if (promoEnabled) {
			addPromoCode.setVisibility(View.VISIBLE);
			addPromoCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Offline, only a message is shown and the promo code screen is not requested.
					if (NotificationEngine.getInstance().getConnectivityService().isOnline()) {
						BaseScreenFragment.getScreenService().isActivityVisible(PromoCodeFragment.class);
					} else {
						showMessageRes(R.string.settings_referral_nointernet_alert_text);
					}
				}
			});
		} else {
			addPromoCode.setVisibility(View.GONE);
		}
		// Posted to the view's queue, so setInstance runs only after onCreateView has returned;
		// until then onCreateContactRequested can still give null or an older fragment.
		createView.post(new Runnable() {
			@Override
			public void run() {
				BalanceFragment.setInstance(BalanceFragment.this);
			}
		});
		return createView;
	}

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Billing starts only here, after the views exist, because its callbacks toggle
		// progressLayout.
		onMenuAnimationEnd();
		createBillingListeners();
	}

	private View.OnClickListener referralClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (NotificationEngine.getInstance().getConnectivityService().isOnline()) {
				openRatesScreen(Locale.getDefault().getLanguage());
			} else {
				showMessageRes(R.string.settings_referral_nointernet_alert_text);
			}
		}
	};

	private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseScreenFragment.getScreenService().isActivityVisible(FreeMinutesListFragment.class);
		}
	};

	private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseScreenFragment.getScreenService().isActivityVisible(AboutCreditFragment.class);
		}
	};

	private void openRatesScreen(String exNumber) {
		Intent intent = new Intent(getActivity(), RatesFragmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private boolean promoEnabled;

	/**
	 * Offline, clears the text and returns without a request, leaving the loader as it was.
	 * Online, a new thread shows the loader, fetches the balance, and posts the formatted text
	 * back.
	 */
	private void loadBalance(final TextView balance_view, final View balance_loader) {
		if (!NotificationEngine.getInstance().getConnectivityService().isOnline()) {
			balance_view.setText("");
			return;
		}
		Thread t = new Thread("get balance thread") {
			@Override
			public void run() {
				super.run();
				Logger.d(LOG_TAG, "Balance request!!!!!!!!!!");
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							balance_view.setText("");
							if (balance_loader.getVisibility() != View.VISIBLE) {
								balance_loader.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				String ba = null;
                    ServiceResult<ZangiUserBalance> b = null;
				try {
					// Blocking HTTP call, hence the separate thread; any exception leaves b null.
					b = ZangiHttpService.getInstance().getUserBalance(true);
				} catch (Exception e) {
					Logger.e(LOG_TAG, "Error" + e.getMessage());
				}
				// A failed call, an empty body or a missing balance all leave ba null.
				if (b != null && b.isOk() && b.getBody() != null && b.getBody().getBalance() != null) {
					lastBalance = b.getBody().getBalance().doubleValue();
					// the first known currency code is remembered
					if (getContactManager().getString(Constants.currencyCodeValueExtra, "").length() < 1) {
						getContactManager().putString(Constants.currencyCodeValueExtra, b.getBody().getCurrencyCode());
					}
					// Example: a balance of 3.5 with code USD gives "3.50 USD" under an English
					// locale and "3,50 USD" under a German one.
					ba = String.format(Locale.getDefault(), "%.2f %s", lastBalance, b.getBody().getCurrencyCode());
				}
				if (mainHandler != null) {
					final String balance = ba;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Logger.i(LOG_TAG, "BALANCE = " + balance);
							// With a null balance the text stays empty and the loader keeps
							// spinning, the same look as while loading.
							if (balance != null) {
								balance_view.setText(balance);
								balance_loader.setVisibility(View.INVISIBLE);
							}
						}
					});
				}
			}
		};
		t.start();
	}

    @Override
	public void onPause() {
		super.onPause();
		Activity activity = getActivity();
		// Removes the receiver made in the last onResume; since each resume builds a new receiver,
		// this pairing keeps one registered at a time.
		activity.unregisterReceiver(balanceReceiver);
    }

    @Override
	public void onResume() {
		super.onResume();
		loadBalance(balanceView, balanceLoader);
		// Lets other code ask for a refresh by broadcasting GET_BALANCE_REQUEST while this
		// fragment is resumed.
		balanceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadBalance(balanceView, balanceLoader);
			}
		};
		getActivity().registerReceiver(balanceReceiver,
				new IntentFilter("com.simusamobi.voip.GET_BALANCE_REQUEST"));
	}

	/**
	 * Every state but REGISTRATION_OK clears the balance and shows the loader; a successful
	 * registration fetches it again. It changes views directly, so it has to be called on the main
	 * thread.
	 */
	public void onRegistrationEvent(ZangiRegistrationEventArgs status) {
		Logger.d(LOG_TAG, "Home Signal Receive " + status.getEventType() + "!!!!!!!!!!");
		switch (status.getEventType()) {
		case UNREGISTRATION_OK:
		case REGISTRATION_INPROGRESS:
		case UNREGISTRATION_INPROGRESS:
		case UNREGISTRATION_NOK:
		case CONNECTION_NOK:
		case REGISTRATION_NOK:
			balanceView.setText("");
			if (balanceLoader.getVisibility() != View.VISIBLE) {
				balanceLoader.setVisibility(View.VISIBLE);
			}
			break;
		case REGISTRATION_OK:
			loadBalance(balanceView, balanceLoader);
			break;
		default:
			break;
		}
    }

    /*-----------------------billing part ------------------- */


	//bind= to billing service
	private void onMenuAnimationEnd() {

		// The spinner covers setup; the setup callback hides it, then shows it again while the
		// inventory query runs.
		progressLayout.setVisibility(View.VISIBLE);
		// Cleared first, so a re-created view neither queries nor shows products twice.
		skuList.clear();
		inventoryItems.clear();
		skuList.add("com.zalrebex.zangi.consumable_2");
		skuList.add("com.zalrebex.zangi.consumable_3");
		String key = Constants.billingPublicKey;
		// A null here finishes the hosting activity before any billing setup starts.
		userHash = PhoneNumbers.getDisplayNameOrDefault(null);
		if (userHash == null) {
			getActivity().finish();
			return;
		}
		// Hashes the user string's bytes in the platform default charset.
		payloadHash = HashUtils.hash(userHash.getBytes());
		billingHelper = new IabHelper(getContext(), key);
		// Setup completes asynchronously. On failure billingReady stays false and a toast is
		// shown; on success skuList is queried with inventoryListener, the true flag asking for
		// product details as well.
		billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				progressLayout.setVisibility(View.GONE);
				if (!result.isSuccess()) {
					Logger.e(LOG_TAG, "Problem setting up In-app Billing: " + result);
					billingReady = false;
                    showCustomToastRes(getActivity(), R.string.iab_play_market);
				} else {
					billingReady = true;
					progressLayout.setVisibility(View.VISIBLE);
					Logger.d(LOG_TAG, "Iab setup successful");
					try {
						billingHelper.queryInventoryAsync(true, skuList, null, inventoryListener);
					} catch (Exception err) {
						com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(err);
					}
				}
			}
		});
	}

	IabHelper.OnPurchaseFinishedListener purchaseListener;

	IabHelper.OnConsumeFinishedListener consumeListener;

	IabHelper.QueryInventoryFinishedListener inventoryListener;

	private void createBillingListeners() {
		// A failure only logs, and a null purchase is ignored. Otherwise validatePurchase runs
		// with isPurchase true, so a new purchase the server has answered closes the activity.
		purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(BillingResult result, BillingPurchase payload) {
				progressLayout.setVisibility(View.GONE);
				if (result.isFailure()) {
					Logger.e(LOG_TAG, "Purchase error: " + result);
					return;
				} else if (payload == null) {
					;
				} else {

					try {
						validatePurchase(payload, true);
					} catch (IabHelper.IabAsyncInProgressException e) {
						com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
					}
					Logger.d(LOG_TAG, "trying to validate purchased prod");
				}
			}
		};

		// Consuming removes the owned purchase, so the same consumable can be bought again; the
		// result is only logged.
		consumeListener = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
				progressLayout.setVisibility(View.GONE);
				if (result.isFailure()) {
					Logger.e(LOG_TAG, "Consume error: " + result);
				} else {
					Logger.d(LOG_TAG, "consume succesful");
				}
			}
		};
		inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
				progressLayout.setVisibility(View.GONE);
				if (result.isFailure()) {
					Logger.e(LOG_TAG, "Query inventory error: " + result);
                    showCustomToastRes(getActivity(), R.string.iab_play_market);
				} else {
					// For each product id, its details are kept if the store has them. An owned
					// purchase still present is validated with isPurchase false, so the screen
					// stays open and a server success shows the earlier-purchase toast.
					for (int i = 0; i < skuList.size(); i++) {
						BillingSkuDetails details = inventory.getSkuDetails((String) skuList.get(i));
						if (details != null) {
							inventoryItems.add(details);
						}

						if (inventory.hasPurchase((String) skuList.get(i)) ) {
							BillingPurchase purchase = inventory.getPurchase((String) skuList.get(i));

							try {
								validatePurchase(purchase, false);
							} catch (IabHelper.IabAsyncInProgressException e) {
								com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
							}

							Logger.d(LOG_TAG, "has not consumed prods");
						}
					}
					((BuyCreditActivity) getActivity()).showProducts(inventoryItems);
				}
			}
		};
	}

	/** A credit product's button: the store's purchase flow, whose purchase the server then checks. */
	public void purchase(BillingSkuDetails sku) {
		// Shown until purchaseListener hides it.
		progressLayout.setVisibility(View.VISIBLE);
		try {
			// The result comes back through onActivityResult and then purchaseListener; if another
			// async operation is running, the exception is only printed.
			billingHelper.launchPurchaseFlow(getActivity(), sku.getSku(), requestCode, purchaseListener, payloadHash);
		} catch (IabHelper.IabAsyncInProgressException e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}

	// isPurchase: the screen is closed once a fresh purchase has been checked by the server
	private void validatePurchase(BillingPurchase payload, boolean isPurchase) throws IabHelper.IabAsyncInProgressException{
		if (payload == null) {
			return;
		}
		BillingSkuDetails currentItem = null;

        // Linear search by product id; with no match, price and currency stay null and the server
        // check still runs with them.
        for (int i = 0; i < inventoryItems.size(); i++ ) {
        if (payload.getSku().equals(inventoryItems.get(i).getSku())) {
            currentItem = inventoryItems.get(i);
            break;
        }
        }

    String price = null;
    String currencyCode = null;
    if (currentItem != null) {
        price = String.valueOf(currentItem.getPriceAmount());
        currencyCode = currentItem.getCurrencyCode();
    }

		// The package name is sent as the caller id for the server check.
		String callerId =  getContext().getPackageName();
		String productId = payload.getSku();
		String token = payload.getToken();


		progressLayout.setVisibility(View.VISIBLE);
		ServiceResult<Boolean> serviceResult = null;
		try {
			// Synchronous HTTP call; an exception leaves serviceResult null, which is handled
			// below as no connection.
			serviceResult = ZangiHttpService.getInstance().verifyAndroidPurchase(callerId, productId, token, price, currencyCode);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Error" + e.getMessage());
		}

		// An ok reply consumes the purchase; a non-ok reply shows an error and leaves it
		// unconsumed, so the next inventory query finds it and checks it again; null shows not
		// connected.
		if (serviceResult != null) {
			if (serviceResult.isOk()) {
				billingHelper.consumeAsync(payload, consumeListener);
				Logger.d(LOG_TAG, "purchase validated successfully");

			} else {
                showCustomToastRes(getActivity(), R.string.iab_purchase_something_wrong);
				Logger.d(LOG_TAG, "!!!! purchase NOT validated successfully");
			}
		} else {
            showCustomToastRes(getActivity(), R.string.not_connected);
			Logger.d(LOG_TAG, "no connection");
		}

		// With isPurchase, any server reply finishes the activity, even a refusal; a purchase from
		// before that the server accepted gets a toast instead.
		if (getActivity() != null) {
			progressLayout.setVisibility(View.GONE);
			if (isPurchase && serviceResult != null) {
				getActivity().finish();
			} else if (serviceResult != null && serviceResult.isOk()) {
                showCustomToastRes(getActivity(), R.string.iab_purchase_earlier_purchase);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes every result on so the helper can complete the purchase flow started in purchase.
		billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Any async operation still running makes release throw; the exception is only
			// printed.
			releaseBilling();
		} catch (IabHelper.IabAsyncInProgressException e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}

	private void releaseBilling() throws IabHelper.IabAsyncInProgressException{

		// dispose runs only after a successful setup, but the reference is dropped either way.
		if (billingHelper != null) {
			if (billingReady) {
				billingReady = false;
				billingHelper.dispose();
			}
		}
		billingHelper = null;
	}

	/*-----------------------end of billing part ------------------- */

}
