package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.callbacks.ViewClickListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the recents tab: one per number, its contact name (or the number), the kind of its last call, how
 * many calls and when. A tap and a long tap go to the listener with the row's position.
 */
public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.Holder> {

    private final ViewClickListener listener;
    private final Context context;
    private final List<RecentCall> items = new ArrayList<>();

    public RecentAdapter(ViewClickListener listener, Context context, Context themedContext) {
        this.listener = listener;
        this.context = themedContext != null ? themedContext : context;
    }

    public void setItems(List<RecentCall> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public RecentCall getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The rows that show this number (its avatar changed). */
    public List<Integer> getPositionsForNumber(String number) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            String phone = items.get(i).getPhone();
            if (phone != null && number != null && (phone.equals(number) || phone.endsWith(number) || number.endsWith(phone))) {
                positions.add(i);
            }
        }
        return positions;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        RecentCall call = items.get(position);
        holder.name.setText(displayName(call));
        StringBuilder info = new StringBuilder();
        if (call.getCallType() != null) info.append(call.getCallType().name().toLowerCase().replace('_', ' '));
        if (call.getCount() > 1) info.append(" (").append(call.getCount()).append(')');
        if (call.getTimestamp() > 0) {
            if (info.length() > 0) info.append(", ");
            info.append(DateUtils.getRelativeTimeSpanString(call.getTimestamp()));
        }
        holder.info.setText(info);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onViewClick(v, holder.getAdapterPosition());
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onViewLongClick(v, holder.getAdapterPosition());
            return true;
        });
    }

    private String displayName(RecentCall call) {
        ZangiContact contact = call.getPhone() == null ? null
                : ZangiEngine.getInstance().getContactService().getContactByNumber(call.getPhone());
        if (contact != null && contact.getName() != null) return contact.getName();
        if (call.getContactName() != null && !call.getContactName().isEmpty()) return call.getContactName();
        return call.getPhone() != null ? call.getPhone() : call.getNumber();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView info;

        Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(android.R.id.text1);
            info = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
