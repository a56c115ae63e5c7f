/*
 * Shows each billing SKU as a button in a RecyclerView list. The button text comes from the SKU's
 * label, and a tap hands that SKU to the owning activity through onButtonClick. RecyclerView calls
 * onCreateViewHolder and onBindViewHolder, which only cast and forward to newViewHolder and
 * bindItem.
 */
package com.zalrebex.zangi.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.billing.utils.BillingSkuDetails;
import com.simusamobi.voip.R;

import java.util.List;

public class BuyCreditAdapter extends RecyclerView.Adapter {

    private List<BillingSkuDetails> billingItems;
    private final LayoutInflater inflater;
    private BuyCreditActivity activity;

    /**
     * The raw list is stored as-is and read as BillingSkuDetails in bindItem, so it must hold only
     * that type.
     */
    public BuyCreditAdapter(BuyCreditActivity activity, List items) {
        this.activity = activity;
        billingItems = items;
        this.inflater = LayoutInflater.from(activity);

    }

    public BuyCreditViewHolder newViewHolder(ViewGroup parent, int i) {

        // Inflated against the parent without attaching, since RecyclerView adds the row itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_credit_adapter_item, parent, false);
        BuyCreditViewHolder holder = new BuyCreditViewHolder(row);
        return holder;
    }


    public void bindItem(BuyCreditViewHolder holder, int position) {

        // Declared final so the click listener keeps the SKU for this position; each rebind
        // installs a new listener for the new SKU.
        final BillingSkuDetails sku = billingItems.get(position);
        holder.buyButton.setText(sku.getLabel());
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.onButtonClick(sku);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return billingItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BuyCreditViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return newViewHolder(parent, i);
    }

    public class BuyCreditViewHolder extends RecyclerView.ViewHolder {

        public Button buyButton;

        public BuyCreditViewHolder(View itemView) {
            super(itemView);
            buyButton = (Button) itemView.findViewById(R.id.buy_credit_button);
        }

    }
}
