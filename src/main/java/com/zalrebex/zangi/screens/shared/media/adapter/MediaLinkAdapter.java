/*
 * Binds link messages to rows showing the first link's title, the link's host and a thumbnail, and
 * colours rows by whether their id is in the selection list. The thumbnail comes from a JPEG at
 * LINK_THUMB_DIR named by message id when that file exists, else from the message's image URL,
 * else an initials image is rendered from the link text, written to that JPEG path and recorded on
 * the message through storage, so a later bind finds the file. LinkImageLoader decodes those
 * thumbnails from file paths. Taps and long presses go to the ViewClickListener with the row
 * position.
 */
package com.zalrebex.zangi.screens.shared.media.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.callbacks.ViewClickListener;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.LinkMessageInfo;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.image.InitialsAvatarRenderer;
import com.zalrebex.zangi.utils.DimenUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.simusamobi.voip.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class MediaLinkAdapter extends RecyclerView.Adapter {
    private static final String TAG = MediaLinkAdapter.class.getCanonicalName();
    /**
     * Never null: it starts empty and setMessages turns null into an empty list, so getItemCount
     * needs no check.
     */
    private List<ZangiMessage> messages = new ArrayList<>();
    private Context context;

    /**
     * Selected message ids; getSelectedIds hands out this list itself and setSelectedIds swaps the
     * reference.
     */
    private List<String> selectedIds = new ArrayList<>();

    private ViewClickListener listener;
    private LinkImageLoader linkImageLoader;
    private int thumbSize = DimenUtils.dpToPx(5);
    private int selectedBackground;
    private int normalBackground;

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((LinkViewHolder) holder, position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MediaLinkAdapter(Context context, ViewClickListener listener) {
        this.context = context;
        // The loader is created with addToMemCache set to true.
        linkImageLoader = new LinkImageLoader(context, true);
        this.listener = listener;
        loadColors(context);
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> ids) {
        selectedIds = ids;
    }

    /**
     * Linear search by message id; returns -1 when no row matches.
     */
    public int indexOfMessage(String msgId) {

        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return - 1;
    }

    class LinkViewHolder extends RecyclerView.ViewHolder {
        TextView domain;
        TextView description;
        SimpleDraweeView thumbnail;

        LinkViewHolder(View view) {
            super(view);
            thumbnail = (SimpleDraweeView) view.findViewById(R.id.link_simple_drawee_view);
            description = (TextView) view.findViewById(R.id.link_description);
            domain = (TextView) view.findViewById(R.id.link_domain);
        }
    }

    public LinkViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shared_media_link_item, parent, false);

        return new LinkViewHolder(view);
    }

    public void bindHolder(final LinkViewHolder holder, final int position) {
        final ZangiMessage message = messages.get(position);
        // Only the first link of the message is shown; the message must hold at least one, and it
        // is cast to LinkMessageInfo.
        LinkMessageInfo linkMessageInfo = (LinkMessageInfo) message.getMessageLinks().get(0);
        String mDescription = "";
        String mDomain = "";
        String imageUrl;

        if (linkMessageInfo.getTitle() != null) {
            mDescription = linkMessageInfo.getTitle();
        }
        // The domain line is the URI host; a URI that fails to parse is logged and leaves the
        // domain empty.
        try {
            URI uri = new URI(linkMessageInfo.getUri());
            mDomain = uri.getHost();
        } catch (URISyntaxException e) {
            Logger.log(TAG, "Ex = " + e.toString());
        }

        holder.description.setText(mDescription);
        holder.domain.setText(mDomain);

        // The thumbnail path is LINK_THUMB_DIR plus the message id plus ".jpg", the same path
        // loadLinkImage writes to.
        imageUrl = ZangiServiceImpl.LINK_THUMB_DIR + message.getMsgId() + ".jpg";
        File imgFile = new File(imageUrl);

        if (imgFile.exists()) {
            linkImageLoader.loadImage(imageUrl, holder.thumbnail, 0);
        } else {
            // "NONE" counts as no image URL, in which case a thumbnail is generated.
            if (message.getImageUrl() != null&& !message.getImageUrl().equals("NONE")) {
                holder.thumbnail.setImageURI(Uri.parse(message.getImageUrl()));
            } else {
                loadLinkImage(holder, message, imageUrl);
            }
        }

        // A non-empty extra other than "NONE" replaces the title as the description.
        if (message.getExtra() != null && !TextUtils.isEmpty(message.getExtra()) && !message.getExtra().equals("NONE")) {
            holder.description.setText(message.getExtra());
        }

        holder.itemView.setOnClickListener(view -> {
            String url = linkMessageInfo.getUri();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        });

        holder.itemView.setOnClickListener(view -> listener.onViewClick(holder.itemView, position));

        holder.itemView.setOnLongClickListener(view -> {
            listener.onViewLongClick(holder.itemView, position);
            return true;
        });

        // A background is set on every bind, so recycled rows take the current item's selection
        // state.
        if (selectedIds.contains(message.getMsgId())) {
            holder.itemView.setBackgroundColor(selectedBackground);
        } else {
            holder.itemView.setBackgroundColor(normalBackground);
        }
    }

    /**
     * Renders a 90dp initials bitmap from the message text on the letter background colour, saves
     * it as JPEG at quality 85 to imageUrl (creating the directory if needed), updates and stores
     * the message, shows the file and offers the bitmap to the loader's cache.
     */
    private void loadLinkImage(final LinkViewHolder holder, final ZangiMessage message, final String imageUrl) {
        InitialsAvatarRenderer avatarRenderer = new InitialsAvatarRenderer(context, true);
        String client = message.getMsg();

        if (!TextUtils.isEmpty(client)) {
            client = message.getMsg().replace("https://www.", "")
                    .replace("https://", "")
                    .replace("http://www.", "")
                    .replace("http://", "");
        }
        Bitmap mutableBitmap = avatarRenderer.createBitmap(client, context.getResources().getColor(R.color.letter_background_color), DimenUtils.dpToPx(90));


        if (mutableBitmap != null) {
            // A failed write is only printed; the steps after it still run with the same path.
            try {
                File fff = new File(ZangiServiceImpl.LINK_THUMB_DIR);
                if (!fff.exists())
                    fff.mkdirs();

                File file = new File(imageUrl);
                FileOutputStream fos = new FileOutputStream(file);
                mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                fos.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Uri uri = Uri.fromFile(new File(imageUrl));
            // The message info is set and saved through markMessageSent before the thumbnail is
            // shown.
            message.setMsgInfo("isTailPhoto");
            NotificationEngine.getInstance().getStorageService().markMessageSent(message);
            holder.thumbnail.setImageURI(uri);
            linkImageLoader.cacheBitmap(imageUrl, mutableBitmap);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public ZangiMessage getMessage(int index) {
        return messages.get(index);
    }

    private void loadColors(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedBackground = context.getResources().getColor(R.color.shared_media_selected_background_color, context.getTheme());
            normalBackground = context.getResources().getColor(R.color.color_white, context.getTheme());
        } else {
            selectedBackground = context.getResources().getColor(R.color.shared_media_selected_background_color);
            normalBackground = context.getResources().getColor(R.color.color_white);
        }
    }

    /**
     * Stores the list as given, without filtering; null becomes an empty list.
     */
    public void setMessages(List<ZangiMessage> media) {
        if (media == null) {
            this.messages = new ArrayList<>();
        } else {
            this.messages = media;
        }
    }

    /**
     * Image loader whose decodeImage treats the key as a file path.
     */
    private class LinkImageLoader extends ImageLoader {
        private boolean loaded = false;

        LinkImageLoader(Context context, boolean addToMemCache) {
            super(context, addToMemCache);
        }

        /**
         * Adds the bitmap to the memory cache only when it is non-null, imageCache exists and
         * loaded is set.
         */
        void cacheBitmap(String uri, Bitmap bitmap) {
            if (bitmap != null) {
                if (imageCache != null) {
                    if (loaded) {
                        imageCache.addBitmapToCache(uri, bitmap);
                    }
                }
            }
        }

        @Override
        protected Bitmap decodeImage(Object object) {
            // The object must be a String path, or the cast throws.
            return BitmapFactory.decodeFile((String) object);
        }
    }
}
