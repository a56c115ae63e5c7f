/*
 * Shows chat media messages as square tiles in a RecyclerView and highlights tiles whose message
 * id is in the selected list. A thumbnail comes from the message's cache when present. Otherwise
 * it is loaded on the app executor, posted back through the main handler, and stored in the
 * message's cache. Clicks and long clicks go to the ViewClickListener with the holder's position
 * at the time of the click. setMessages and setSelectedIds do not notify the view, so callers must
 * refresh it; removeMessages refreshes it itself.
 */
package com.zalrebex.zangi.screens.shared.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.callbacks.ViewClickListener;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The photos and videos of a chat as a grid of thumbnails; selected ones are marked. */
public class MediaThumbnailAdapter extends RecyclerView.Adapter<MediaThumbnailAdapter.ThumbHolder> {

    /**
     * Keeps the tile's ImageView so that binding does not have to look it up.
     */
    static class ThumbHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ThumbHolder(FrameLayout frame, ImageView image) {
            super(frame);
            this.image = image;
        }
    }

    private final Context context;
    private final ViewClickListener listener;
    private List<ZangiMessage> messages = new ArrayList<>();
    private List<String> selectedIds = new ArrayList<>();
    public WeakReference<Activity> activityReference;

    public MediaThumbnailAdapter(Context context, ViewClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setMessages(List<ZangiMessage> media) {
        // Copies the input, so later edits to the caller's list have no effect here, and removeIf
        // never runs on the caller's list.
        messages = media != null ? new ArrayList<>(media) : new ArrayList<>();
    }

    public ZangiMessage getMessage(int index) {
        return messages.get(index);
    }

    /**
     * A linear scan that returns -1 for a null id or when nothing matches.
     */
    public int indexOfMessage(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (msgId != null && msgId.equals(messages.get(i).getMsgId())) return i;
        }
        return -1;
    }

    public void removeMessages(List<String> msgIds) {
        if (msgIds == null) return;
        // Removes the matching messages and their selection marks together, then redraws
        // everything.
        messages.removeIf(m -> msgIds.contains(m.getMsgId()));
        selectedIds.removeAll(msgIds);
        notifyDataSetChanged();
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> ids) {
        // Keeps the given list without copying it, so getSelectedIds returns the caller's own list
        // and changes made through either are shown at the next bind.
        selectedIds = ids != null ? ids : new ArrayList<>();
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Fits four tiles per row once the parent has a width, so 1080 px gives 270 px tiles.
        // Before layout the width is 0, and a 90 dp tile is used instead.
        int size = parent.getWidth() > 0 ? parent.getWidth() / 4 : (int) (90 * context.getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // The 2 px padding leaves a thin border of frame background, which is how the selection
        // colour shows.
        frame.setPadding(2, 2, 2, 2);
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        return new ThumbHolder(frame, image);
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        ZangiMessage m = messages.get(position);
        // Recycled holders must be reset here, so unselected tiles get a transparent background.
        holder.itemView.setBackgroundColor(selectedIds.contains(m.getMsgId()) ? Color.rgb(0x2B, 0x8C, 0xE8) : Color.TRANSPARENT);
        // Shows the cached thumbnail, or null, which clears the image a recycled holder had from
        // its earlier message.
        holder.image.setImageBitmap(m.getCachedThumb());
        if (m.getCachedThumb() == null) {
            ZangiApplication.getAppExecutor().execute(() -> {
                Bitmap b = m.getThumbnail(context);
                ZangiApplication.getMainHandler().post(() -> {
                    if (b == null) return;
                    m.setCachedThumb(b);
                    // Sets the image only if the holder still shows this position, so a recycled
                    // holder does not get another message's picture. The cache is filled either
                    // way, so a later bind finds it.
                    if (holder.getAdapterPosition() == position) holder.image.setImageBitmap(b);
                });
            });
        }
        // Reads the holder's position when the click happens, because the bound position can be
        // out of date after removals.
        holder.itemView.setOnClickListener(v -> listener.onViewClick(v, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onViewLongClick(v, holder.getAdapterPosition());
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
