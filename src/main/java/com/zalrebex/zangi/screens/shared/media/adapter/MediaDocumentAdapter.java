/*
 * Binds document messages to rows showing a file-type icon, formatted size, short date and a name,
 * and colours each row by whether its message id is in the selection list. setMessages drops
 * filtered types before storing, getMessage and indexOfMessage look rows up by position or by id,
 * and taps and long presses are forwarded to the ViewClickListener with the row position. The
 * selection list is handed out and replaced by reference, so callers that add or remove ids must
 * redraw the affected rows themselves.
 */
package com.zalrebex.zangi.screens.shared.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.callbacks.ViewClickListener;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class MediaDocumentAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private List<ZangiMessage> messages;
    /**
     * Ids of selected messages; bindHolder picks the row background from membership.
     * getSelectedIds returns this list itself, not a copy.
     */
    private List<String> selectedIds = new ArrayList<>();

    private ViewClickListener listener;

    private int selectedBackground;
    private int normalBackground;

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DocumentViewHolder) holder, position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Both background colours are read once, from the activity's resources, at construction.
     */
    public MediaDocumentAdapter(Activity activity, ViewClickListener listener) {
        this.activity = activity;
        loadColors(activity);
        this.listener = listener;
    }

    /**
     * Stores a new filtered list; the list passed in is not kept.
     */
    public void setMessages(List<ZangiMessage> media) {
        this.messages = filterMessages(media);
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> ids) {
        selectedIds = ids;
    }

    /**
     * Linear search by message id; returns -1 when no row matches. Needs setMessages to have run,
     * since messages starts null.
     */
    public int indexOfMessage(String msgId) {

        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return - 1;
    }

    private List<ZangiMessage> filterMessages(List<ZangiMessage> messageList) {

        ZangiMessage[] rowEntities = new ZangiMessage[messageList.size()];
        messageList.toArray(rowEntities);
        List<ZangiMessage> messages = new ArrayList<>();

        for (ZangiMessage message : rowEntities) {
            // skips the message type with ordinal 4
            if (message.getMsgType().ordinal() != 4) {
                messages.add(message);
            }
        }
        return messages;
    }

    class DocumentViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView size;
        TextView date;
        TextView displayName;

        DocumentViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.image);
            displayName = (TextView) view.findViewById(R.id.display_name);
            size = (TextView) view.findViewById(R.id.size);
            date = (TextView) view.findViewById(R.id.date);
        }
    }

    public DocumentViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shared_media_document_item, parent, false);

        return new DocumentViewHolder(view);
    }

    public void bindHolder(final DocumentViewHolder holder, final int position) {
        final ZangiMessage message = messages.get(position);

        // The icon comes from the file type recorded in the message's file info.
        FileExtensionType fileType = ImageUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
        ViewUtils.setFileTypeIcon(activity, holder.thumbnail, fileType);

        String sizeText = ImageUtils.formatFileSize(message.getZangiFileInfo().getFileSize(), false);
        holder.size.setText(sizeText);

        holder.date.setText(DateTimeUtils.formatShortDate(message.getTime()));

        // Known document types show the file name; UNKNOWN and UNSUPPORTED_DOCUMENT show the
        // message text instead.
        if (fileType != FileExtensionType.UNKNOWN &&
                fileType != FileExtensionType.UNSUPPORTED_DOCUMENT) {
            if (message.getZangiFileInfo() != null) {
                holder.displayName.setText(message.getZangiFileInfo().getFileName());
            }
        } else if (message.getMsg() != null) {
            holder.displayName.setText(message.getMsg());
        }

        // The position is captured at bind time, so the listener gets the index the row had when
        // it was last bound.
        holder.itemView.setOnClickListener(view -> listener.onViewClick(holder.itemView, position));

        holder.itemView.setOnLongClickListener(view -> {
            listener.onViewLongClick(holder.itemView, position);
            return true;
        });

        // Every bind sets a background, so a recycled row takes the current item's selection state
        // rather than the previous item's colour.
        if (selectedIds.contains(message.getMsgId())) {
            holder.itemView.setBackgroundColor(selectedBackground);
        } else {
            holder.itemView.setBackgroundColor(normalBackground);
        }
    }
    private void loadColors(Context context) {
        // From API 23 the themed getColor overload is used; older versions use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedBackground = context.getResources().getColor(R.color.shared_media_selected_background_color, context.getTheme());
            normalBackground = context.getResources().getColor(R.color.color_white, context.getTheme());
        } else {
            selectedBackground = context.getResources().getColor(R.color.shared_media_selected_background_color);
            normalBackground = context.getResources().getColor(R.color.color_white);
        }
    }

    @Override
    public int getItemCount() {
        // Zero until setMessages has been called.
        if (messages == null) return 0;
        return messages.size();
    }

    public ZangiMessage getMessage(int index) {
        return messages.get(index);
    }
}
