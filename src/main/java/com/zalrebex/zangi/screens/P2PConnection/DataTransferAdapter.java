/*
 * Shared RecyclerView adapter listing nearby peers, where tapping a row sends a request to that
 * peer through the transfer service. One lazily created instance holds the list, a context
 * supplied by the hosting screen and a single connection state. The service updates that state
 * through a status callback, and each update rebinds every row. A row's status line follows this
 * shared state, not any per-row state. setContext must be called before rows are inflated or
 * bound, because inflation and status text both use it.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DataTransferAdapter extends RecyclerView.Adapter {

    /**
     * Created by the first getInstance call and reused afterwards, so items and state carry over
     * between screens that attach it.
     */
    private static DataTransferAdapter instance;
    private Context context;
    private List<TransferItem> items = new ArrayList<>();
    private P2PTransferService service;
    /**
     * One state for all rows. It is written by the service callback, by row taps and by
     * inflateItemView.
     */
    private int connectionState = P2PTransferService.READY_STATUS;

    class DataTransferViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView title;
        private TextView status;

        public DataTransferViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.linearLayoutContainer);
            title = (TextView) view.findViewById(R.id.textViewItem);
            status = (TextView) view.findViewById(R.id.userStatus);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DataTransferViewHolder itemViewHolder = (DataTransferViewHolder) holder;
        bindItemView(itemViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateItemView(viewGroup, i);
    }

    /**
     * Private, so getInstance is the only way in. The status callback is therefore registered
     * once, when the single instance is first built.
     */
    private DataTransferAdapter() {
        service = P2PTransferService.getInstance();

        service.setStatusListener(new P2PTransferService.StatusCallback() {
            @Override
            public void onStatusChanged(int status) {
                connectionState = status;
                notifyDataSetChanged();
            }
        });

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static DataTransferAdapter getInstance() {
        if (instance == null) {
            instance = new DataTransferAdapter();
        }

        return instance;
    }

    /**
     * The passed list is kept as the adapter's list, not copied. deduplicateItems then clears and
     * refills it in place, so the caller's list changes too.
     */
    public void setItems(List<TransferItem> items) {
        this.items = items;
        deduplicateItems();
        notifyDataSetChanged();
    }

    public List<TransferItem> getItems() {
        return items;
    }

    /**
     * A TreeSet with TransferItem's name comparator keeps one item per name, sorted by name. For
     * example, [Bo, Al, Bo] becomes [Al, Bo], and the first Bo is kept. Every item needs a
     * non-null name for the comparator.
     */
    private void deduplicateItems() {
        Set<TransferItem> setItems = new TreeSet<>(new TransferItem());
        setItems.addAll(items);
        items.clear();
        items.addAll(setItems);
    }

    public DataTransferViewHolder inflateItemView(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_for_data_transfer, viewGroup, false);
        // Each newly created row view sets the shared state back to ready.
        this.connectionState = P2PTransferService.READY_STATUS;

        return new DataTransferViewHolder(itemView);
    }

    public void bindItemView(final DataTransferViewHolder holder, final int position) {
        holder.title.setText(items.get(position).getName());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends "2" to the row's peer. The fragment's request dialog answers with "1" or
                // "0".
                service.sendPayload(items.get(position).getPeer(), "2", false);
                if (connectionState == P2PTransferService.ABORT_STATUS) { // each row has hidden its status
                    connectionState = P2PTransferService.READY_STATUS;
                }
                // The row switches to its connecting text only from the ready state. In other
                // states the request is still sent, but the row is left as it is.
                if (connectionState == P2PTransferService.READY_STATUS) {

                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(context.getString(R.string.data_transfer_connecting));
                    setItemClickable(holder, false);
                }
            }
        });

        // The shared state decides how every bound row looks. Abort hides the status line,
        // transfer shows the connected text, and ready leaves the view's current status untouched.
        if (connectionState == P2PTransferService.ABORT_STATUS) {
            holder.status.setVisibility(View.GONE);
        } else if (connectionState == P2PTransferService.TRANSFER_STATUS) {
            holder.status.setText(context.getString(R.string.data_transfer_connected));
            setItemClickable(holder, true);
        }
    }

    public void setItemClickable(DataTransferViewHolder holder, boolean clickable) {
        holder.container.setClickable(false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
