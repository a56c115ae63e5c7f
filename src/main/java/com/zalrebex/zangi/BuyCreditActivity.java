package com.zalrebex.zangi;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.adapter.BuyCreditAdapter;
import com.zalrebex.zangi.billing.utils.BillingSkuDetails;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.screens.settings.more.settings.BalanceFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Buy credit: the balance screen (BalanceFragment: balance, rates, promo code, free minutes, about credit, and the
 * store purchases it has the server check) with a button for each credit product the store offers.
 */
public class BuyCreditActivity extends AppModeNotifierActivity {
    private static WeakReference<BuyCreditActivity> instance;

    private final List<BillingSkuDetails> items = new ArrayList<>();
    private BalanceFragment balanceFragment;
    private RecyclerView list;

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
        list = (RecyclerView) findViewById(R.id.buy_credit_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new BuyCreditAdapter(this, items));
        balanceFragment = new BalanceFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.buy_credit_balance, balanceFragment).commit();
    }

    /** The credit products the balance screen found in the store. */
    public void showProducts(List<BillingSkuDetails> products) {
        items.clear();
        items.addAll(products);
        list.getAdapter().notifyDataSetChanged();
    }

    /** A product's button: the balance screen buys it. */
    public void onButtonClick(BillingSkuDetails sku) {
        balanceFragment.purchase(sku);
    }

    /** The balance screen it hosts follows the signalling's state itself. */
    public void actionRegisterEvent(ZangiRegistrationEventArgs args) {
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
        super.onDestroy();
    }
}
