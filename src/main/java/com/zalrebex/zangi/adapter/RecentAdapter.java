/*
 * Binds a list of recent calls to two-line rows built in code, showing the caller's name or
 * number, the call count, the type and the time. The name comes from a contact lookup by the
 * call's phone at bind time, and falls back to the phone itself. Clicks and long clicks go to the
 * listener with the row's current adapter position.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.callbacks.ViewClickListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

/** The rows of the Recent tab: who called (contact name or number), call type, count and time; taps go to the listener. */
public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentHolder> {
    private final ViewClickListener listener;
    private final Context context;
    private List<RecentCall> items = new ArrayList<>();

    public RecentAdapter(ViewClickListener listener, Context context, Context themedContext) {
        this.listener = listener;
        // When a themed context is given, rows are built with it so they take its theme.
        this.context = themedContext != null ? themedContext : context;
    }

    public void setItems(List<RecentCall> list) {
        // A null list becomes empty, and the whole list is redrawn.
        items = list != null ? list : new ArrayList<RecentCall>();
        notifyDataSetChanged();
    }

    public RecentCall getItem(int position) {
        // Positions out of range give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Positions of the rows of this number (with or without a leading +). */
    public List<Integer> getPositionsForNumber(String number) {
        List<Integer> positions = new ArrayList<>();
        // Every + is removed from both sides before comparing, so "+123" and "123" match each
        // other. A null number is compared as an empty string.
        String wanted = number == null ? "" : number.replace("+", "");
        for (int i = 0; i < items.size(); i++) {
            String phone = items.get(i).getPhone();
            if (phone != null && phone.replace("+", "").equals(wanted)) {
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
    public RecentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecentHolder(new LinearLayout(context));
    }

    @Override
    public void onBindViewHolder(final RecentHolder holder, int position) {
        RecentCall call = items.get(position);
        // RecentCallService puts the call's formatted time in the contact-name field
        ZangiContact contact = call.getPhone() == null ? null
                : NotificationEngine.getInstance().getContactService().getContactByNumber(call.getPhone());
        String name = contact != null && contact.getName() != null ? contact.getName() : call.getPhone();
        // A count above one is appended to the name, so three calls show as "Ann (3)".
        holder.name.setText(call.getCount() > 1 ? name + " (" + call.getCount() + ")" : name);
        // The colour is set on every bind, so a recycled row that showed a missed call does not
        // stay red.
        holder.name.setTextColor(call.getCallType() == CallType.MISSED ? Color.RED : Color.BLACK);
        // The type's enum name is lower-cased and its underscores become spaces, so MISSED shows
        // as "missed".
        String type = call.getCallType() != null ? call.getCallType().name().toLowerCase().replace('_', ' ') : "";
        holder.info.setText(type + "  " + call.getContactName());
        // The position is read when the row is tapped, not captured at bind time, so it follows
        // rows that have moved since.
        holder.itemView.setOnClickListener(v -> listener.onViewClick(v, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onViewLongClick(v, holder.getAdapterPosition());
            return true;
        });
    }

    static class RecentHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView info;

        RecentHolder(LinearLayout row) {
            super(row);
            Context c = row.getContext();
            // Padding from 10dp, rounded: at density 1.5 this is 15 px, doubled to 30 on the
            // sides.
            int pad = Math.round(10 * c.getResources().getDisplayMetrics().density);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            name = new TextView(c);
            name.setId(R.id.contact_name);
            name.setTextSize(17);
            info = new TextView(c);
            info.setId(R.id.contact_number);
            row.addView(name);
            row.addView(info);
        }
    }
}
