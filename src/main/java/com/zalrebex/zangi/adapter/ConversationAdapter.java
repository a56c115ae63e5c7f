/*
 * Adapts a chat's messages to a ListView. The items list is re-sorted by message time after each
 * insertion, and getView builds one of five code-made row layouts per message kind, reusing
 * recycled rows of the same kind. Adding and updating find rows by msgId and replace a match in
 * place, while emoticon text is rendered once into smiliesMap and reused until its message is
 * updated or deleted. A long press stores the message in selected, tells the delegate and hands
 * the applicable action titles to the click handler. The copy, forward, delete, edit and info
 * methods then act on a passed message or fall back to selected, and all but edit end by calling
 * finishEdit.
 */
package com.zalrebex.zangi.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.callbacks.SelectionCallback;
import com.zalrebex.zangi.core.enums.MessageFilter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.events.MessageListFragment;
import com.zalrebex.zangi.items.HtmlImageGetter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ReplyView2;
import com.zalrebex.zangi.screens.shared.media.SharedMediaFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.MessageStatusFragment;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.utils.EmoticonHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of the open chat, oldest first, as bubbles (incoming left, outgoing right) with a day label where the
 * day changes. Long press offers the message actions through the click handler; the list can be searched (matches
 * are highlighted) and the selected message copied, forwarded, edited or deleted.
 */
public class ConversationAdapter extends BaseAdapter {
    private static final String TAG = ConversationAdapter.class.getSimpleName();
    /**
     * The five row kinds. getViewTypeCount must return their count so the list recycles each row
     * only into a holder of the matching class, since getView casts the tag without checking.
     */
    private static final int TYPE_INCOMING = 0, TYPE_OUTGOING = 1, TYPE_IMAGE_IN = 2, TYPE_IMAGE_OUT = 3, TYPE_INFO = 4;

    /** What the screen does for the adapter. */
    public interface MessageActionListener {
        void notifyChange();

        boolean isActive();

        /**
         * Called with true when a long press selects a message, and with false from finishEdit
         * even when nothing was selected.
         */
        void onSelectionChanged(Boolean selected);

        /**
         * Receives the id of the quoted message when a reply's quote is tapped.
         */
        void onDurationChanged(long pendingId);

        void attachView(View v);

        void bindMessageView(View v, ZangiMessage message);

        /**
         * Called by editSelectedMessage with the message to edit.
         */
        void bindMessage(ZangiMessage message);

        void clearState();

        void onRefresh();

        void setClickListener(View.OnClickListener infoClickListener);

        void setChecked(boolean hasChecked);

        /**
         * Called just before onSelectionChanged(true) for the same long press.
         */
        void onMessageLongClick(ZangiMessage message);

        TextView getDateView();
    }

    private final Context context;
    /**
     * Used to build the rows and to start screens, and set to context when no activity context is
     * given; context itself serves resources, the clipboard and date formats.
     */
    private final Context activityContext;
    private final MessageListFragment listFragment;
    private final List<ZangiMessage> items = new ArrayList<>();
    /**
     * Keyed by msgId and exposed through getDynamicWidthMap; a message's entry is dropped when it
     * is deleted.
     */
    private final Map<String, Integer> dynamicWidthMap = new HashMap<>();
    /**
     * Rendered emoticon text by msgId. formatText fills it, and updateItem and
     * deleteSelectedMessage invalidate it so changed text is rendered again.
     */
    private final Map<String, Spanned> smiliesMap = new HashMap<>();
    /**
     * Last progress reported per msgId by transferIdCreated and updateVideoCompressionItem, kept
     * even for ids that have no row.
     */
    private final Map<String, Integer> progressMap = new HashMap<>();
    private MessageActionListener delegate;
    private SelectionCallback messageClickHandler;
    /**
     * An empty key turns off highlighting in formatText.
     */
    private String searchKey = "";
    private MessageFilter searchBy = MessageFilter.NONE;
    /**
     * The long-pressed message, cleared by finishEdit; the menu-button methods act on it.
     */
    private ZangiMessage selected;
    private int unreadMessagesCount;
    private int scrollStete;
    /**
     * -1 means no match; the row whose id equals this value is drawn at 70% opacity.
     */
    private long currentSearchedMessageId = -1;

    public ConversationAdapter(Context context, Context activityContext, MessageListFragment listFragment) {
        this.context = context;
        this.activityContext = activityContext != null ? activityContext : context;
        this.listFragment = listFragment;
    }

    public void setDelegate(MessageActionListener delegate) {
        this.delegate = delegate;
    }

    public MessageActionListener getDelegate() {
        return delegate;
    }

    public void setMessageClickHandler(SelectionCallback handler) {
        this.messageClickHandler = handler;
    }

    public void setScrollStete(int state) {
        this.scrollStete = state;
    }

    public int getScrollStete() {
        return scrollStete;
    }

    public void setCurrentSearchedMessageId(long id) {
        this.currentSearchedMessageId = id;
        // Redraws so the previous match loses its dimming and the new one gains it.
        notifyDataSetChanged();
    }

    public long getCurrentSearchedMessageId() {
        return currentSearchedMessageId;
    }

    public void setUnreadMessagesCount(int count) {
        this.unreadMessagesCount = count;
    }

    public void setSearchBy(MessageFilter filter) {
        this.searchBy = filter;
    }

    public void setSearchKey(String key, MessageFilter filter) {
        // Null is stored as empty so formatText can call isEmpty on it; a null filter keeps the
        // current one.
        this.searchKey = key == null ? "" : key;
        if (filter != null) this.searchBy = filter;
    }

    public Map<String, Integer> getDynamicWidthMap() {
        return dynamicWidthMap;
    }

    public Map<String, Spanned> getSmiliesMap() {
        return smiliesMap;
    }

    public List<ZangiMessage> getItems() {
        return items;
    }

    /** Replaces all messages (given newest first or oldest first; shown oldest first). */
    public void setItems(List<ZangiMessage> messages, boolean scrollToEnd) {
        // The references are copied into the adapter's own list, so later changes to the passed
        // list do not reach the adapter.
        items.clear();
        items.addAll(messages);
        sort();
        notifyDataSetChanged();
        if (scrollToEnd && listFragment != null && listFragment.getView() != null) {
            // Runs only once the fragment has a view; getCount() - 1 is the newest row because the
            // list was just sorted oldest first.
            listFragment.getListView().setSelection(getCount() - 1);
        }
    }

    /** Adds a page of older messages at the top. */
    public void addItems(List<ZangiMessage> messages) {
        for (ZangiMessage m : messages) {
            // Skips any message whose msgId is already present. A message with a null msgId never
            // matches, so it is always added. Each check scans the whole list.
            if (getPositionByMsgId(m.getMsgId()) < 0) items.add(m);
        }
        sort();
        notifyDataSetChanged();
    }

    public void addItem(ZangiMessage message) {
        if (message == null) return;
        int pos = getPositionByMsgId(message.getMsgId());
        // Replacing in place keeps one row per msgId, and the sort afterwards moves the row if its
        // time changed.
        if (pos >= 0) items.set(pos, message);
        else items.add(message);
        sort();
        notifyDataSetChanged();
    }

    public void updateItem(ZangiMessage message) {
        if (message == null) return;
        int pos = getPositionByMsgId(message.getMsgId());
        // A message not already shown is ignored here, and no re-sort runs, so a changed time
        // keeps the row at its old position.
        if (pos >= 0) {
            items.set(pos, message);
            smiliesMap.remove(message.getMsgId());
            notifyDataSetChanged(); // its status (sent, delivered) shows
        }
    }

    public void replaceMessage(String oldMessageId, ZangiMessage message) {
        int pos = getPositionByMsgId(oldMessageId);
        // Swaps the row found under oldMessageId, so a row can change msgId; when none matches the
        // message is appended, and both paths then sort.
        if (pos >= 0) items.set(pos, message);
        else items.add(message);
        sort();
        notifyDataSetChanged();
    }

    public void transferIdCreated(String msgId, int transferId, int progress) {
        int pos = getPositionByMsgId(msgId);
        // The transfer id is stored on the message object itself, so it survives later rebinds of
        // that row.
        if (pos >= 0) items.get(pos).setFileTransferId(transferId);
        progressMap.put(msgId, progress);
        notifyDataSetChanged();
    }

    public void updateVideoCompressionItem(String msgId, Object state, int progress) {
        progressMap.put(msgId, progress);
        notifyDataSetChanged();
    }

    public void updatePlayItems() {
        notifyDataSetChanged();
    }

    /** With scrollToEnd, also moves the list to the newest message. */
    public void notifyDataSetChanged(boolean scrollToEnd) {
        notifyDataSetChanged();
        if (scrollToEnd && listFragment != null && listFragment.getView() != null) {
            listFragment.getListView().setSelection(getCount() - 1);
        }
    }

    private void sort() {
        // Collections.sort is stable, so messages with equal times keep their current order: two
        // messages at 1000 ms stay in the order they were added.
        Collections.sort(items, (a, b) -> Long.compare(time(a), time(b)));
    }

    private static long time(ZangiMessage m) {
        // A message without a time counts as 0 and sorts before every timed message.
        return m.getTime() == null ? 0 : m.getTime();
    }

    /**
     * Linear search; a null id never matches.
     */
    private int getPositionByMsgId(String msgId) {
        if (msgId == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (msgId.equals(items.get(i).getMsgId())) return i;
        }
        return -1;
    }

    public int getPositionById(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) return i;
        }
        // When no id matches, falls back to the last row, or to 0 when the list is empty. With
        // three rows and an unknown id the result is 2, the same as a match on the last row.
        return Math.max(0, items.size() - 1);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ZangiMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        ZangiMessage m = items.get(position);
        // Info is tested first, so an info message of any content type gets the info row.
        if (m.isInfoMessage()) return TYPE_INFO;
        // Videos, GIFs, stickers and locations share the picture rows with images.
        boolean image = m.isImageMessage() || m.isVideoMessage() || m.isGif()
                || m.getMsgType() == ZangiMessage.MessageType.STICKER || m.getMsgType() == ZangiMessage.MessageType.LOCATION;
        if (image) return m.isIncoming() ? TYPE_IMAGE_IN : TYPE_IMAGE_OUT;
        return m.isIncoming() ? TYPE_INCOMING : TYPE_OUTGOING;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        MessageViewHolder holder;
        if (convertView == null) {
            // Info and text kinds both use the base holder; for an info row, incoming is false and
            // info is true, which centres the bubble.
            holder = type == TYPE_IMAGE_IN ? new ImageIncomingViewHolder(activityContext)
                    : type == TYPE_IMAGE_OUT ? new ImageOutgoingViewHolder(activityContext)
                    : new MessageViewHolder(activityContext, type == TYPE_INCOMING, type == TYPE_INFO);
            convertView = holder.root;
            convertView.setTag(holder);
        } else {
            // The cast holds because the list hands back only rows of the same view type.
            holder = (MessageViewHolder) convertView.getTag();
        }
        ZangiMessage m = items.get(position);
        // The day label shows on the first row and wherever the previous message's startOfDay
        // differs from this one's.
        holder.bind(m, position == 0 || !sameDay(items.get(position - 1), m));
        return convertView;
    }

    private static boolean sameDay(ZangiMessage a, ZangiMessage b) {
        return EmoticonHelper.startOfDay(time(a)) == EmoticonHelper.startOfDay(time(b));
    }

    private CharSequence formatText(ZangiMessage m) {
        String body = m.getMsg() == null ? "" : m.getMsg();
        Spanned cached = smiliesMap.get(m.getMsgId());
        CharSequence text = cached;
        if (text == null) {
            StringBuilder html = new StringBuilder();
            if (EmoticonHelper.replaceSmileysInto(body, html)) {
                // Parsed with an image getter so the emoticon markup turns into inline images. The
                // result is cached only when the message has a msgId, and is otherwise rebuilt on
                // each bind.
                cached = Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY, new HtmlImageGetter(context.getResources(), false), null);
                if (m.getMsgId() != null) smiliesMap.put(m.getMsgId(), cached);
                text = cached;
            } else {
                text = body;
            }
        }
        // The case-insensitive match is found in the raw body and applied only when text is that
        // same plain body, so the offsets line up; emoticon-rendered text gets no highlight.
        // Example: body "Hello World" and key "wor" give at = 6 and a yellow span from 6 to 9.
        if (!searchKey.isEmpty() && searchBy == MessageFilter.MESSAGE) {
            int at = body.toLowerCase().indexOf(searchKey.toLowerCase());
            if (at >= 0 && text instanceof String) {
                android.text.SpannableString s = new android.text.SpannableString(text);
                s.setSpan(new android.text.style.BackgroundColorSpan(Color.YELLOW), at, at + searchKey.length(), 0);
                text = s;
            }
        }
        return text;
    }

    /** Offers the actions that apply to the message through the click handler (ids are the action titles). */
    private void showActions(ZangiMessage m) {
        selected = m;
        // The delegate hears the long press before the click handler is consulted.
        if (delegate != null) {
            delegate.onMessageLongClick(m);
            delegate.onSelectionChanged(true);
        }
        if (messageClickHandler == null) return;
        // Holds string resource ids of the action titles, in display order.
        List<Integer> actions = new ArrayList<>();
        boolean text = m.getMsgType() == ZangiMessage.MessageType.TXT;
        if (text) actions.add(R.string.copy_title_message);
        if (!m.isInfoMessage()) actions.add(R.string.forward_title);
        // Reply is offered when there is no delegate or the delegate reports active.
        if (delegate == null || delegate.isActive()) actions.add(R.string.reply);
        if (text && !m.isIncoming()) actions.add(R.string.edit);
        // Example: an outgoing group text with an active delegate yields copy, forward, reply,
        // edit, status info and delete, while an incoming image outside a group yields forward,
        // reply and delete.
        if (m.isGroup() && !m.isIncoming()) actions.add(R.string.msg_status_info);
        actions.add(R.string.delete);
        messageClickHandler.onSelectionChanged(actions, m);
    }

    private ZangiMessage target(Object item) {
        // The menu buttons pass selected, so when nothing is selected the callers get null and
        // return early.
        return item instanceof ZangiMessage ? (ZangiMessage) item : selected;
    }

    public void copyToClipboard(Object item) {
        ZangiMessage m = target(item);
        if (m == null) return;
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("message", m.getMsg()));
        // Every action except edit leaves selection mode afterwards.
        finishEdit();
    }

    public void forwardSelectedMessage(Object item) {
        ZangiMessage m = target(item);
        if (m == null) return;
        Intent intent = new Intent(activityContext, ForwardMessageActivity.class);
        intent.putExtra(Constants.forwardMessageObjectExtra, m);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(activityContext instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityContext.startActivity(intent);
        finishEdit();
    }

    public void deleteSelectedMessage(Object item) {
        ZangiMessage m = target(item);
        if (m == null) return;
        // A failure of the storage call is only logged, and the row is removed from the list
        // either way.
        try {
            NotificationEngine.getInstance().getMessagingService().setConversationHidden(Collections.singletonList(m));
        } catch (Exception e) {
            Logger.e(TAG, "delete failed " + e);
        }
        // remove(Object) drops the first element equal to m.
        items.remove(m);
        smiliesMap.remove(m.getMsgId());
        dynamicWidthMap.remove(m.getMsgId());
        finishEdit();
        notifyDataSetChanged();
    }

    public void editSelectedMessage(Object item) {
        ZangiMessage m = target(item);
        // Does not call finishEdit, so the message stays selected while the delegate edits it.
        if (m != null && delegate != null) delegate.bindMessage(m);
    }

    /** The message's delivery and read status per member (MessageStatusFragment reads the msg_id extra). */
    public void showGroupMessageInfo(Object item) {
        ZangiMessage m = target(item);
        if (m == null) return;
        Intent intent = new Intent();
        // This extra key must match the one the status screen reads.
        intent.putExtra("com.simusamobi.voip.msg_id", m.getMsgId());
        NotificationEngine.getInstance().getScreenService().startActivityOfIf(MessageStatusFragment.class, intent, null, false);
        finishEdit();
    }

    /** Leaves selection mode. */
    public void finishEdit() {
        selected = null;
        // Reported even when nothing was selected.
        if (delegate != null) delegate.onSelectionChanged(false);
        notifyDataSetChanged();
    }

    public void onMenuCloseButtonClick() {
        finishEdit();
    }

    public void onMenuCopyButtonClick() {
        // With nothing selected, this and the other menu handlers below do nothing, because
        // target() yields null.
        copyToClipboard(selected);
    }

    public void onMenuInfoButtonClick() {
        showGroupMessageInfo(selected);
    }

    public void onMenuForwardButtonClick() {
        forwardSelectedMessage(selected);
    }

    public void onMenuDeleteButtonClick() {
        deleteSelectedMessage(selected);
    }

    /** One message row: optional day label, then the bubble. */
    public class MessageViewHolder {
        final View root;
        final TextView dayLabel;
        final LinearLayout bubble;
        final TextView sender;
        final ReplyView2 reply;
        final ImageView image;
        final TextView text;
        final LinearLayout voice;
        final ImageView playButton;
        final AudioWaveView wave;
        final TextView time;
        final boolean incoming;
        final boolean info;
        /**
         * The message currently bound. The listeners set once in the constructor read it when an
         * event fires, so a recycled row acts on its new message.
         */
        ZangiMessage message;

        MessageViewHolder(Context ctx, boolean incoming, boolean info) {
            this.incoming = incoming;
            this.info = info;
            // Sizes below are dp scaled by density: at density 2.0 the 8 dp side padding becomes
            // 16 px and the 220 dp picture bound becomes 440 px.
            float d = ctx.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding((int) (8 * d), (int) (2 * d), (int) (8 * d), (int) (2 * d));
            dayLabel = new TextView(ctx);
            dayLabel.setGravity(Gravity.CENTER);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            row.addView(dayLabel, new LinearLayout.LayoutParams(-1, -2));
            bubble = new LinearLayout(ctx);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding((int) (10 * d), (int) (6 * d), (int) (10 * d), (int) (6 * d));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(12 * d);
            // Info rows get a translucent grey bubble, incoming rows white and outgoing rows light
            // blue.
            bg.setColor(info ? Color.argb(40, 0, 0, 0) : incoming ? Color.WHITE : Color.rgb(0xDC, 0xF0, 0xFF));
            bubble.setBackground(bg);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            // Info bubbles are centred, incoming ones sit at the start edge and outgoing ones at
            // the end edge.
            bp.gravity = info ? Gravity.CENTER_HORIZONTAL : incoming ? Gravity.START : Gravity.END;
            row.addView(bubble, bp);
            sender = new TextView(ctx);
            sender.setTextColor(Color.rgb(0x2B, 0x8C, 0xE8));
            bubble.addView(sender);
            reply = new ReplyView2(ctx); // the quoted message; a tap goes to it
            reply.setListener(r -> { if (delegate != null) delegate.onDurationChanged(r.getMessageId()); });
            bubble.addView(reply.getContainer());
            image = new ImageView(ctx);
            image.setAdjustViewBounds(true);
            image.setMaxWidth((int) (220 * d));
            image.setMaxHeight((int) (220 * d));
            bubble.addView(image);
            text = new TextView(ctx);
            text.setTextColor(Color.BLACK);
            bubble.addView(text);
            voice = new LinearLayout(ctx);
            playButton = new ImageView(ctx);
            playButton.setImageResource(R.drawable.voice_play);
            voice.addView(playButton, new LinearLayout.LayoutParams((int) (32 * d), (int) (32 * d)));
            wave = new AudioWaveView(ctx);
            voice.addView(wave, new LinearLayout.LayoutParams((int) (160 * d), (int) (30 * d)));
            bubble.addView(voice);
            time = new TextView(ctx);
            time.setTextSize(11);
            time.setGravity(Gravity.END);
            bubble.addView(time, new LinearLayout.LayoutParams(-1, -2));
            root = row;
            bubble.setOnLongClickListener(v -> {
                // Info rows can never be selected; returning true consumes the long press so the
                // click listener does not fire as well.
                if (message != null && !info) showActions(message);
                return true;
            });
            playButton.setOnClickListener(v -> play());
            // a photo, video or file opens as from the chat's shared media (a voice message plays from its button)
            bubble.setOnClickListener(v -> {
                // Every type except voice opens shared media, text messages included.
                if (message != null && message.getMsgType() != ZangiMessage.MessageType.VOICE) SharedMediaFragment.open(message, listFragment);
            });
            // a drag on the wave seeks the message played (as QuickChatDialog's voice row does)
            wave.setOnProgressListener(new com.zalrebex.zangi.screens.widget.AudioWaveView.OnProgressListener() {
                @Override
                public void onProgress(float progress, boolean fromUser) {
                }

                @Override
                public void onSeek(float progress) {
                    // Seeks the bound message's file to the dragged position, cast to int.
                    if (message != null) BaseScreenFragment.getRecordService().seekAndPlay(message.getFilePath(), message.getChat(), wave, (int) progress);
                }

                @Override
                public void onFinished(float progress) {
                    // Restores the play icon when playback ends.
                    playButton.setImageResource(R.drawable.voice_play);
                }
            });
        }

        void bind(ZangiMessage m, boolean firstOfDay) {
            message = m;
            dayLabel.setVisibility(firstOfDay ? View.VISIBLE : View.GONE);
            // Uses the device's medium date format on the message time.
            if (firstOfDay) dayLabel.setText(DateFormat.getMediumDateFormat(context).format(time(m)));
            // Sender names appear only on incoming group messages.
            boolean showSender = incoming && m.isGroup() && !info;
            sender.setVisibility(showSender ? View.VISIBLE : View.GONE);
            if (showSender) sender.setText(m.getFrom());
            reply.getContainer().setVisibility(m.getReplyMessage() != null ? View.VISIBLE : View.GONE);
            // Called even with null, so a recycled row drops its previous quote.
            reply.setMessage(m.getReplyMessage());
            if (m.getReplyMessage() != null) reply.setMessageText(formatText(m.getReplyMessage()));
            ZangiMessage.MessageType type = m.getMsgType();
            boolean isVoice = type == ZangiMessage.MessageType.VOICE;
            voice.setVisibility(isVoice ? View.VISIBLE : View.GONE);
            // Only voice rows load wave data; other rows keep a recycled row's wave data, but it
            // stays hidden.
            if (isVoice) wave.setRawData(m.getByteData());
            bindContent(m);
            String t = DateFormat.getTimeFormat(context).format(time(m));
            // Outgoing rows get status marks: seen gives two checks, otherwise delivered gives
            // one, otherwise none.
            if (!m.isIncoming() && !info) t += m.isSeen() ? "  ✓✓" : m.isDelivered() ? "  ✓" : "";
            // Edited messages get the edit title put in front of the time.
            if (m.isEdited()) t = context.getString(R.string.edit) + "  " + t;
            time.setText(t);
            time.setVisibility(info ? View.GONE : View.VISIBLE);
            bubble.setAlpha(m.getId() == currentSearchedMessageId ? 0.7f : 1f);
            // Compared by reference, so a message object swapped in by updateItem does not show as
            // selected even when it has the same msgId.
            bubble.setSelected(m == selected);
        }

        void bindContent(ZangiMessage m) {
            // Hidden by default; the picture holders show it again after calling this.
            image.setVisibility(View.GONE);
            ZangiMessage.MessageType type = m.getMsgType();
            if (type == ZangiMessage.MessageType.FILE) {
                text.setText(m.getFileName() != null ? m.getFileName() : m.getMsg());
            } else if (type == ZangiMessage.MessageType.VOICE) {
                text.setText("");
            } else if (type == ZangiMessage.MessageType.LOCATION && m.getMsgInfo() != null) {
                // Location parts joined by "*" are shown comma-separated, so "a*b" becomes "a, b".
                text.setText(m.getMsgInfo().replace("*", ", "));
            } else {
                text.setText(formatText(m));
            }
            // The text view hides when the chosen text is empty, as it is for voice messages.
            text.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }

        private void play() {
            if (message == null || message.getFilePath() == null) return;
            try {
                BaseScreenFragment.getRecordService().play(message.getFilePath(), message.getChat(), wave);
                // The pause icon is set only when play did not throw.
                playButton.setImageResource(R.drawable.voice_pause);
            } catch (Exception e) {
                Logger.e(TAG, "play failed " + e);
            }
        }
    }

    /** A row whose content is a picture (image, video frame, GIF, sticker, map); GIFs animate while visible. */
    public class ImageViewHolder extends MessageViewHolder {
        /**
         * Only a flag; startAnimation sets it just for GIF messages.
         */
        private boolean animating;

        ImageViewHolder(Context ctx, boolean incoming) {
            super(ctx, incoming, false);
        }

        @Override
        void bindContent(ZangiMessage m) {
            // Runs the base text binding first, so any caption text still shows with the picture.
            super.bindContent(m);
            image.setVisibility(View.VISIBLE);
            Bitmap thumb = m.getCachedThumb();
            if (thumb != null) {
                image.setImageBitmap(thumb);
                return;
            }
            // A placeholder shows while the thumbnail loads on the app executor.
            image.setImageResource(R.drawable.def_imade_tumb);
            final ZangiMessage target = m;
            ZangiApplication.getAppExecutor().execute(() -> {
                Bitmap b = target.getThumbnail(context);
                ZangiApplication.getMainHandler().post(() -> {
                    // Back on the main thread, the result is cached and shown only if this row
                    // still holds the same message. A recycled row therefore never shows another
                    // message's thumbnail, and a dropped load is repeated on the next bind.
                    if (b != null && message == target) {
                        target.setCachedThumb(b);
                        image.setImageBitmap(b);
                    }
                });
            });
        }

        public void startAnimation() {
            animating = message != null && message.isGif();
        }

        public void stopAnimation() {
            animating = false;
        }

        public boolean isAnimating() {
            return animating;
        }
    }

    public class ImageIncomingViewHolder extends ImageViewHolder {
        ImageIncomingViewHolder(Context ctx) {
            // Picture rows never use the info layout; this subclass fixes incoming to true, and
            // ImageOutgoingViewHolder below fixes it to false.
            super(ctx, true);
        }
    }

    public class ImageOutgoingViewHolder extends ImageViewHolder {
        ImageOutgoingViewHolder(Context ctx) {
            super(ctx, false);
        }
    }
}
