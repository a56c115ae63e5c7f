package com.zalrebex.zangi;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.adapter.BuyCreditAdapter;
import com.zalrebex.zangi.billing.utils.BillingSkuDetails;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.core.events.AppEventType;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Buy credit: one button per credit product the store offers. The billing host offers none here, so the
 * list stays empty and nothing can be bought.
 */
public class BuyCreditActivity extends AppModeNotifierActivity {
    private static final String TAG = BuyCreditActivity.class.getCanonicalName();
    private static final List<String> SKUS = Arrays.asList("com.zalrebex.zangi.consumable_2", "com.zalrebex.zangi.consumable_3");

    private static WeakReference<BuyCreditActivity> instance;

    private final List<BillingSkuDetails> items = new ArrayList<>();
    private IabHelper iabHelper;
    private RecyclerView list;
    private View emptyView;

    public static BuyCreditActivity getInstance() {
        return instance == null ? null : instance.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        setContentView(R.layout.buy_credit_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.buy_credit_toolbar));
        setTitle(R.string.call_out_add_credit);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        emptyView = findViewById(R.id.buy_credit_empty);
        list = (RecyclerView) findViewById(R.id.buy_credit_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new BuyCreditAdapter(this, items));
        iabHelper = new IabHelper(this, Constants.billingPublicKey);
        iabHelper.startSetup((IabHelper.OnIabSetupFinishedListener) result -> {
            if (result.isSuccess()) {
                queryProducts();
            } else {
                Logger.e(TAG, "Problem setting up in-app billing: " + result);
                showProducts();
            }
        });
    }

    private void queryProducts() {
        try {
            iabHelper.queryInventoryAsync(true, SKUS, null, (result, inventory) -> {
                items.clear();
                if (result.isSuccess()) {
                    for (String sku : SKUS) {
                        BillingSkuDetails details = inventory.getSkuDetails(sku);
                        if (details != null) {
                            items.add(details);
                        }
                    }
                }
                showProducts();
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    private void showProducts() {
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        list.getAdapter().notifyDataSetChanged();
    }

    /** A product's button: the store would take the payment; here no product is ever offered or bought. */
    public void onButtonClick(BillingSkuDetails sku) {
        new AlertDialog.Builder(this).setTitle(R.string.titel_zangi).setMessage(R.string.iab_purchase_something_wrong)
                .setPositiveButton(R.string.ok, null).show();
    }

    /** Once the signalling logs in again the products are asked for again. */
    public void actionRegisterEvent(ZangiRegistrationEventArgs args) {
        if (args != null && args.getEventType() == AppEventType.REGISTRATION_OK && iabHelper != null) {
            runOnUiThread(this::queryProducts);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (getInstance() == this) {
            instance = null;
        }
        try {
            if (iabHelper != null) {
                iabHelper.dispose();
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.e(TAG, e.getMessage());
        }
        iabHelper = null;
        super.onDestroy();
    }
}
