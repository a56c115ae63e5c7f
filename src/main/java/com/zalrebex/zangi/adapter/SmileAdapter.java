/*
 * Shows every smiley the provider offers as a square icon in a RecyclerView. For each position it
 * asks the provider for a pair holding a drawable resource and a description. A tap on an icon
 * reports its current adapter position to the listener, if one is set.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.zangi.utils.SmileyProvider;

/** The smiley grid: one icon per smiley; a tap reports its position. */
public class SmileAdapter extends RecyclerView.Adapter<SmileAdapter.SmileHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class SmileHolder extends RecyclerView.ViewHolder {
        final ImageView icon;

        SmileHolder(ImageView icon) {
            super(icon);
            this.icon = icon;
        }
    }

    private final Context context;
    private final SmileyProvider provider;
    private OnItemClickListener listener;

    public SmileAdapter(Context context, SmileyProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public Pair<Integer, String> getItem(int position) {
        return provider.getSmiley(position);
    }

    @Override
    public SmileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView icon = new ImageView(context);
        // Each icon is a 44dp square with a sixth of its size as padding: at density 3 the icon is
        // 132 px with 22 px on each side.
        int size = (int) (44 * context.getResources().getDisplayMetrics().density);
        int pad = size / 6;
        icon.setPadding(pad, pad, pad, pad);
        icon.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new SmileHolder(icon);
    }

    @Override
    public void onBindViewHolder(SmileHolder holder, int position) {
        // The pair's first value is the drawable resource id, and its second is the accessibility
        // description.
        holder.icon.setImageResource(getItem(position).first);
        holder.icon.setContentDescription(getItem(position).second);
        holder.icon.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        // The provider's count sets how many icons there are.
        return provider.getCount();
    }
}
