/*
 * Backs a RecyclerView that shows one mixed list of conversations, section headers, searched
 * contacts, searched messages and a chat-tab header, where each element's HasType value picks its
 * view type. Callers can replace the whole list through updateItems, or patch single conversations
 * through updateConversation, insertOrMoveConversation, refreshConversation and
 * removeConversation. Most of these change the list under a shared lock and then fire RecyclerView
 * change notifications. Conversations sort pinned first by newest pin time, then by newest update.
 * Binding wires taps and long presses into a BlockedList that tracks selected conversation ids.
 * Message rows get their text formatted on a background executor, and the result is posted back to
 * the main handler.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.callbacks.BlockedList;
import com.zalrebex.zangi.callbacks.ViewClickListener;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.items.HtmlImageGetter;
import com.zalrebex.zangi.screens.holders.ChatTabsHolder;
import com.zalrebex.zangi.screens.holders.ConversationBaseHolder;
import com.zalrebex.zangi.screens.holders.ConversationItemHolder;
import com.zalrebex.zangi.screens.holders.ListHeaderItem;
import com.zalrebex.zangi.screens.holders.SectionHolder;
import com.zalrebex.zangi.screens.image.ContactViewHolder;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.EmoticonHelper;
import com.zalrebex.zangi.utils.ImageLoader;
import com.zalrebex.zangi.utils.MessageTextFormatter;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every row's data comes from the single items list; the view type returned for a position decides
 * which holder is created and how it is bound.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String logTag = ConversationListAdapter.class.getCanonicalName();

    /**
     * Told only when a long press leaves a conversation row selected.
     */
    public ItemSelectionListener selectionListener;
    /**
     * Two conversation row views built up front; onCreateViewHolder hands them out one at a time,
     * and only after enableRecycling.
     */
    private ArrayList<ConversationListItem> cachedItemViews;
    private ViewClickListener clickCallback;
    private Context context;
    /**
     * Shared by every method here; updateItems stores the caller's list reference itself, so later
     * edits through either reference touch the same list.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Tracks selected conversation ids. Conversation binding calls isBlocked on it without a null
     * check, so setSelectionController must run before conversation rows bind.
     */
    private BlockedList selectionController;
    /**
     * These values must match what HasType getType().getValue() returns; the two switches use some
     * of them by literal number instead (0, 2 and 5 for the section headers).
     */
    private final int VIEW_TYPE_CONTACTS_HEADER = 0;
    private final int VIEW_TYPE_CONVERSATION = 1;
    private final int VIEW_TYPE_OTHER_CONTACTS_HEADER = 2;
    private final int VIEW_TYPE_RESERVED = 3;
    private final int VIEW_TYPE_CONTACT = 4;
    private final int VIEW_TYPE_MESSAGES_HEADER = 5;
    private final int VIEW_TYPE_MESSAGE = 6;
    private final int VIEW_TYPE_CHAT_HEADER = 7;
    /**
     * Current search text, passed to the highlighting helpers; setFormattedText treats null or
     * empty as no search.
     */
    private String searchKey;
    /**
     * Read once at construction and used as the region when SenderLoadTask formats a number.
     */
    private String localUserKey;

    /**
     * Guards reads and edits of items in most methods.
     */
    private Object lock = new Object();
    /**
     * Stays false until enableRecycling, so onCreateViewHolder ignores the cached views until
     * then.
     */
    private Boolean recycleEnabled = false;
    /**
     * Holds the selected state returned by the most recent long-press toggle.
     */
    boolean itemSelected = false;

    /**
     * Uses the fragment's activity as context, so the fragment must be attached when the adapter
     * is built.
     */
    public ConversationListAdapter(Fragment context, ViewClickListener clickCallback) {
        this.context = context.getActivity();
        setClickCallback(clickCallback);
        localUserKey = PhoneNumbers.getZipCode();
        cachedItemViews = new ArrayList<>();
        cachedItemViews.add(new ConversationListItem(this.context));
        cachedItemViews.add(new ConversationListItem(this.context));

    }

    public void setClickCallback(ViewClickListener clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * Swaps the list under the lock, stores the search key, sorts, then redraws everything.
     * Sorting before the notify means the first layout of the new list already sees the final
     * order.
     */
    public void updateItems(List<Object> items, String searchKey) {
        synchronized (lock) {
            this.items = items;
        }
        this.searchKey = searchKey;
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Sorts items in place under the lock. Any comparison involving a non-conversation returns 0.
     */
    public void sortItems() {
        synchronized (lock) {
            Collections.sort(items, new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    if (lhs instanceof Conversation && rhs instanceof Conversation) {
                        final Conversation l = (Conversation) lhs;
                        final Conversation r = (Conversation) rhs;
                        // Example: pinned A with pin time 50 and pinned B with pin time 80 gives B
                        // first; equal pin times fall back to the later update time.
                        if (l.isPinned() && r.isPinned()) {
                            if (l.getPinTime() > r.getPinTime()) {
                                return -1;
                            } else if (l.getPinTime() < r.getPinTime()) {
                                return 1;
                            } else if (l.getLastUpdateTime() > r.getLastUpdateTime()) {
                                return -1;
                            } else if (l.getLastUpdateTime() < r.getLastUpdateTime()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                        // Two unpinned conversations order by last update time, newest first;
                        // equal times compare as 0.
                        if (!l.isPinned() && !r.isPinned()) {
                            if (l.getLastUpdateTime() > r.getLastUpdateTime()) {
                                return -1;
                            } else if (l.getLastUpdateTime() < r.getLastUpdateTime()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                        // With one pinned and one unpinned conversation, the pinned one always
                        // goes first.
                        if (l.isPinned() && !r.isPinned()) {
                            return -1;
                        }
                        if (!l.isPinned() && r.isPinned()) {
                            return 1;
                        }
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Removes only the first conversation whose jid equals id. A missing id leaves the list as it
     * was, but the full redraw still runs.
     */
    public void removeConversation(String id) {
        synchronized (lock) {
            int len = items.size();
            for (int i = 0; i < len; i++) {
                Object obj = items.get(i);
                if (obj instanceof Conversation) {
                    Conversation c = (Conversation) obj;
                    if (c.getConversationJid().equals(id)) {
                        items.remove(i);
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by conversation jid. A match is replaced in place, and a new jid is appended. Either
     * way the list is re-sorted, so where the element landed does not matter.
     */
    public void updateConversation(Conversation c, boolean isMassiveProcess) {
        if (c == null) return;
        String id = c.getConversationJid();
        List<Object> list = items;
        int position = -1;
        int i = 0;
        for (; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj != null && obj instanceof Conversation) {
                Conversation conv = (Conversation) obj;
                if (conv.getConversationJid().equals(id)) {
                    // Carries the old instance's uiState onto the new one so per-row UI state
                    // survives the swap.
                    c.uiState = conv.uiState;
                    list.set(i, c);
                    position = i;
                    break;
                }
            }
        }
        // An appended conversation moves to its ordered place in the sortItems call below.
        if (position == -1) {
            list.add(c);
        }

        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Reloads the conversation from the storage service and puts it at the top of the unpinned
     * block. A null key, or a key the storage does not know, does nothing. groupBot counts pinned
     * conversations passed before the match, so it is the index just after them as long as pinned
     * rows come first.
     */
    public void insertOrMoveConversation(String chatKey) {
        if (chatKey == null) return;
        Conversation conversation = ZangiEngine.getInstance().getStorageService().getConversation(chatKey);
        if (conversation == null) return;
        synchronized (lock) {
            int len = items.size();
            // An empty list just gets the conversation at index 0.
            if (len == 0) {
                items.add(0, conversation);
                notifyItemInserted(0);
                notifyItemChanged(0);
                return;
            }
            // Example: in [P1, P2, U1, U2] with U2's key, groupBot becomes 2 after the two pinned
            // rows. U2 is removed from index 3 and re-added at 2, giving [P1, P2, U2, U1].
            // Non-conversation rows are skipped and do not advance groupBot.
            int groupBot = 0;
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof Conversation)) continue;
                Conversation c = (Conversation) items.get(i);
                if (c.getConversationJid().equals(chatKey)) {
                    items.remove(i);
                    // a pinned conversation keeps its place, others go right after the pinned ones
                    if (conversation.isPinned()) {
                        items.add(i, conversation);
                        // A pinned conversation is re-added at its own index; the same-index move
                        // plus the change notice make the row rebind with the fresh data.
                        notifyItemMoved(i, i);
                        notifyItemChanged(i);
                    } else {
                        items.add(groupBot, conversation);
                        notifyItemMoved(i, groupBot);
                        notifyItemChanged(groupBot);
                    }

                    return;
                }

               // Only pinned rows push the insertion point down.
               if (c.isPinned()) {
                    ++groupBot;
                } else {
                    // The last element is an unpinned conversation and no match was found, so the
                    // conversation is new and goes in right after the pinned block.
                    if (items.size() - 1 == i) {
                        items.add(groupBot, conversation);
                        notifyItemInserted(groupBot);
                        notifyItemChanged(groupBot);
                        return;
                    }
                }
            }
            // Reached when no match was found and the final element is pinned or not a
            // conversation.
            items.add(groupBot, conversation);
            notifyItemInserted(groupBot);
            notifyItemChanged(groupBot);
        }
    }

    /**
     * Updates one existing row from storage without re-sorting. Nothing happens if the key is not
     * in the list or storage returns null.
     */
    public void refreshConversation(String chatKey) {
        if (chatKey == null) return;
        synchronized (lock) {
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof Conversation)) continue;
                Conversation conv = (Conversation) items.get(i);
                if (conv.getConversationJid().equals(chatKey)) {
                    Conversation conversation = ZangiEngine.getInstance().getStorageService().getConversation(chatKey);
                    if (conversation == null) return;
                    // Same last message id: merge the stored values into the displayed instance
                    // instead of replacing it.
                    if (conversation.getLastMessage().getMsgId() != null &&
                            conversation.getLastMessage().getMsgId().equals(conv.getLastMessage().getMsgId())) {
                        // Status only moves forward. For example, a displayed 1 and a stored 3
                        // becomes 3, but a displayed 3 and a stored 1 stays 3.
                        if (conv.getLastMessage().getMsgStatus() < conversation.getLastMessage().getMsgStatus()) {
                            conv.getLastMessage().setStatus(conversation.getLastMessage().getMsgStatus());
                        }
                        // Text and type are copied only when both sides are non-null and they
                        // differ.
                        if (conv.getLastMessage().getMsg() != null && conversation.getLastMessage().getMsg() != null) {
                            if (!conv.getLastMessage().getMsg().equals(conversation.getLastMessage().getMsg())) {
                                conv.getLastMessage().setMsg(conversation.getLastMessage().getMsg());
                            }
                        }
                        if (conv.getLastMessage().getMsgType() != null && conversation.getLastMessage().getMsgType() != null) {
                            if (!conv.getLastMessage().getMsgType().equals(conversation.getLastMessage().getMsgType())) {
                                conv.getLastMessage().setMsgTypeByInt(conversation.getLastMessage().getMsgType().ordinal());
                            }
                        }

                        conv.setUnreadCount(conversation.getUnreadCount());
                        conv.setGroup(conversation.getGroup());
                        // The seen flag can be set here but never cleared.
                        if (conversation.getLastMessage().isSeen()) {
                            conv.getLastMessage().setSeen(true);
                        }
                    } else {
                        // A different last message replaces both the message and its time; the row
                        // keeps its position until something re-sorts.
                        conv.setLastMessageTime(conversation.getLastMessageTime());
                        conv.setLastMessage(conversation.getLastMessage());
                    }

                    // Only this row rebinds; the loop stops at the first jid match.
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Formats each conversation's contact number with the local zip code and compares the exact
     * string. phoneNumber must therefore already be in that formatted form. Returns every matching
     * index, or an empty list.
     */
    public List<Integer> findPositions(String phoneNumber) {
        List<Integer> positions = new ArrayList<>();
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Object obj = items.get(i);
                if (obj instanceof Conversation) {
                    Conversation c = (Conversation) obj;
                    String number = PhoneNumbers.formatNumber(c.getContactNumber(), PhoneNumbers.getZipCode(), true);
                    if (!TextUtils.isEmpty(number) && number.equals(phoneNumber)) {
                        positions.add(i);
                    }
                }
            }
        }
        return positions;
    }

    /**
     * Rebinds each row whose jid is in the id collection returned by the selection controller's
     * onClose, so it re-reads its selected state. Needs a selection controller to be set.
     */
    public void refreshSelectedItems() {
        synchronized (lock) {
            for (String convId : selectionController.onClose()) {
                for (int i = 0; i < items.size(); i++) {
                    if (!(items.get(i) instanceof Conversation)) continue;
                    Conversation o = (Conversation) items.get(i);
                    if (o != null && o.getConversationJid().equals(convId)) {
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Same count as getItemCount, read under the lock.
     */
    public int size() {
        synchronized (lock) {
            return items.size();
        }
    }

    /**
     * Follows List.get, so an index outside 0..size()-1 throws IndexOutOfBoundsException.
     */
    public Object getItem(int location) {
        synchronized (lock) {
            return items.get(location);
        }
    }

    /**
     * Tries equals first, then a jid match, which casts the argument to Conversation and so
     * expects one. Returns 0 when nothing matches, so a miss cannot be told apart from the first
     * row.
     */
    public int indexOfItem(Object object) {
        synchronized (lock) {
            int ret = items.indexOf(object);
            if (ret < 0) {
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.get(i);
                    if (item instanceof Conversation && ((Conversation) item).getConversationJid().equals(((Conversation) object).getConversationJid())) {
                        ret = i;
                        break;
                    }
                }
            }
            return ret < 0 ? 0 : ret;
        }
    }

    /**
     * Returns the live list, not a copy; edits made through it skip both the lock and the change
     * notifications.
     */
    public List<Object> getItems() {
        synchronized (lock) {
            return this.items;
        }
    }

    /**
     * Every element must implement HasType, or this cast throws.
     */
    @Override
    public int getItemViewType(int position) {
        synchronized (lock) {
            HasType type = (HasType) items.get(position);
            return type.getType().getValue();
        }
    }

    /**
     * All three section header types inflate the same layout; their titles are set at bind time. A
     * view type with no case returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                viewHolder = new SectionHolder(view);
                break;
            case VIEW_TYPE_CONVERSATION:
                View itemView;
                // A cached view is removed as it is handed out, so at most two rows reuse the
                // pre-built views and later rows are created fresh.
                if (cachedItemViews.size() > 0 && recycleEnabled) {
                    itemView = cachedItemViews.get(0);
                    cachedItemViews.remove(0);
                } else {
                    itemView = new ConversationListItem(context);
                }
                viewHolder = new ConversationItemHolder(itemView);
                break;
            case 2:
                View view3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                viewHolder = new SectionHolder(view3);
                break;
            case VIEW_TYPE_CONTACT:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_contact_list_item, parent, false);
                viewHolder = new ContactViewHolder(view2);
                break;
            case 5:
                View view4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                viewHolder = new SectionHolder(view4);
                break;
            case VIEW_TYPE_MESSAGE:
                View view5 = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_message_item, parent, false);
                viewHolder = new ConversationBaseHolder(view5);
                break;
            case VIEW_TYPE_CHAT_HEADER:
                View view6 = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_tab_list_header, parent, false);
                viewHolder = new ChatTabsHolder(view6);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is read by the holder's current adapter position, while the click handler below
        // uses the position captured at bind.
        Object object = items.get(holder.getAdapterPosition());
        int itemType = holder.getItemViewType();

        // Set on every bind, replacing the listener left from an earlier binding of this holder.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long astartTime = System.currentTimeMillis();
                Logger.debug(logTag, "pf -> onBindViewHolder 1 " + astartTime);
                // While onCreateContactRequested returns true, a tap on a conversation toggles its
                // selection and shows the state addBlocked returns; taps on other row types do
                // nothing.
                if (selectionController != null && selectionController.onCreateContactRequested()) {
                    if (itemType == VIEW_TYPE_CONVERSATION) {
                        ConversationListItem listItem = (ConversationListItem) view;
                        Conversation conversation = listItem.getConversation();
                        listItem.setItemSelected(selectionController.addBlocked(conversation.getConversationJid()));
                    }
                } else {
                    // A conversation row reports the index of its conversation as of the tap,
                    // since rows can move after binding. Other rows report the bind-time position.
                    if (view instanceof ConversationListItem) {
                        ConversationListItem cli = (ConversationListItem) view;
                        Conversation c = cli.getConversation();
                        int index = indexOfItem(c);
                        clickCallback.onViewClick(view, index);
                    } else {
                        clickCallback.onViewClick(view, position);
                    }
                    Logger.info("Mira", "click");
                }
            }
        });
        switch (itemType) {
            case 0:
                ((SectionHolder) holder).sectionName.setText(context.getString(R.string.chat_contacts));
                break;
            case VIEW_TYPE_CONVERSATION:
                final Conversation c = (Conversation) object;
                final ConversationListItem itemView =(ConversationListItem) holder.itemView;
                itemView.setSearchKey(searchKey);
                // Selection is re-applied on every bind because a row view may last have shown
                // another conversation.
                itemView.setItemSelected(selectionController.isBlocked(c.getConversationJid()));
                itemView.configureItem(c);
                // A long press toggles selection; selectionListener hears of it only when the row
                // ends up selected.
                itemView.setDelegate(new ConversationListItem.OnItemLongClickListener() {
                    @Override
                    public void onItemLongClick(ConversationListItem listItem) {
                        String id = listItem.getConversation().getConversationJid();
                        itemSelected = selectionController.addBlocked(id);
                        listItem.setItemSelected(itemSelected);
                        if (selectionListener != null && itemSelected) {
                            selectionListener.onItemSelected(listItem);
                        }
                    }
                });
                break;
            case 2:
                ((SectionHolder) holder).sectionName.setText(context.getString(R.string.other_contacts));
                break;
            case VIEW_TYPE_CONTACT:
                final ZangiContact contact = (ZangiContact) object;
                bindContact(contact, (ContactViewHolder) holder, position);
                break;
            case 5:
                ((SectionHolder) holder).sectionName.setText(context.getString(R.string.messages));
                break;
            case VIEW_TYPE_MESSAGE:
                ZangiMessage message = (ZangiMessage) object;
                bindMessageContact((ConversationBaseHolder) holder, position, message);
                break;
            case VIEW_TYPE_CHAT_HEADER:
                ListHeaderItem chatsHeaderItem = (ListHeaderItem) object;
                final View.OnClickListener listener_1 = chatsHeaderItem.getPrimaryClickListener();
                final View.OnClickListener listener_2 = chatsHeaderItem.getSecondaryClickListener();
                final ChatTabsHolder c1 = (ChatTabsHolder) holder;
                // Each tab restyles both tabs first, then forwards the click to the listener the
                // header item supplied.
                c1.getAllChatsView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateTabSelection(c1, true);
                        listener_1.onClick(v);
                    }
                });
                c1.getGroupChatsView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateTabSelection(c1, false);
                        listener_2.onClick(v);
                    }
                });
                break;
        }
    }

    /**
     * Fills a searched-message row with the date, the body, then a display name chosen by the chat
     * key. The literal voip is shown as is. Keys starting with gid take the group name of the
     * stored conversation and are left unchanged when none is found. Any other key takes the
     * contact's name, or else a profile name with a background lookup that may replace it.
     */
    private void bindMessageContact(ConversationBaseHolder holder, int position, ZangiMessage message) {
        ((TextView) holder.dataText).setText(DateTimeUtils.formatDateTime(message.getTime(), context));
        // The empty body means a text message always takes its stored text in bindMessageContent.
        bindMessageContent(holder, message, message.getMsgTypeOrdinal(), "", position);
        String chatContact = PhoneNumbers.getNumberFromJid(message.getChat());
        if (chatContact.equalsIgnoreCase("voip")) {
            holder.displayName.setText(chatContact);
        } else if (chatContact.startsWith("gid")) {
            Conversation conversation = NotificationEngine.getInstance().getStorageService().getConversation(chatContact);
            if (conversation != null && conversation.getGroup() != null) holder.displayName.setText(conversation.getGroup().getName());
        } else {
            ZangiContact contactFromDB = NotificationEngine.getInstance().getContactService().findContactByNumber(chatContact);
            if (contactFromDB != null) {
                holder.displayName.setText(contactFromDB.getName());
            } else {
                Profile contactProfile = NotificationEngine.getInstance().getProfileService().getProfileByJid(chatContact);
                holder.displayName.setText(ProfileServiceImpl.getDisplayNameOrDefault(contactProfile, chatContact));
                // The task carries the bind position so updateContactName can drop the result if
                // the holder has been rebound elsewhere.
                new SenderLoadTask(chatContact, holder, position).executeOnExecutor(ZangiApplication.getAppExecutor(), new Integer[]{position});
            }
        }
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            return items.size();
        }
    }

    private void bindMessageContent(ConversationBaseHolder holder, ZangiMessage message, int itemType, String body, int position) {
        // Clears the old text and tags the view with this message id; the background path in
        // setFormattedText checks this tag before writing.
        holder.lastMessage.setText("");
        holder.lastMessage.setTag(message.getMsgId());
        // A message without an id clears the date. It shows the given body, the formatter output
        // for the listed types, or nothing, and stops there.
        if (message.getMsgId() == null) {
            ((TextView) holder.dataText).setText("");
            if (TextUtils.isEmpty(body)) {
                if (itemType == 8 || itemType == 9 || itemType == 11 || itemType == 12 || itemType == 13 || itemType == 24) {
                    MessageTextFormatter.setMessageText(context, holder.lastMessage, message);
                } else {
                    holder.lastMessage.setText("");
                }
            } else {
                setFormattedText(message, body, holder.lastMessage);
            }
            return;
        }

        switch (itemType) {
            case 0:
                // An incoming text uses the stored text when it is neither seen nor
                // seen-delivered, or when body is empty; an outgoing text uses it only when body
                // is empty.
                if (message.isIncoming()) {
                    if ((!message.isSeen() && !message.isSeenDelivered()) || TextUtils.isEmpty(body))
                        body = message.getMsg();
                } else {
                    if (TextUtils.isEmpty(body))
                        body = message.getMsg();
                }
                setFormattedText(message, body, holder.lastMessage);
                break;
            case 1:
            case 19:
                if (message.isGif()) {
                    holder.lastMessage.setText(R.string.gif_message);
                } else {
                    holder.lastMessage.setText(R.string.image_message);
                }
                break;
            case 2:
            case 20:
                holder.lastMessage.setText(R.string.video_message);
                break;
            case 3:
                holder.lastMessage.setText(R.string.location_message);
                break;
            case 4:
                holder.lastMessage.setText(R.string.voice_message);
                break;
            case 5:
                holder.lastMessage.setText(R.string.sticker_message);
                break;
            case 6:
                ZangiFileInfo fileInfo = message.getZangiFileInfo();
                // No file info leaves the text cleared at the top.
                if (fileInfo == null)
                    break;
                String fileType = fileInfo.getFileType();
                FileExtensionType type = ImageUtils.getFileExtensionType(fileType);
                // Audio extensions get the audio label; every other extension type gets the
                // generic file label.
                switch (type) {
                    case AUDIO:
                        holder.lastMessage.setText(R.string.audio_message);
                        break;
                    default:
                        holder.lastMessage.setText(R.string.file_message);
                        break;
                }

                break;
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 24:
                MessageTextFormatter.setMessageText(context, holder.lastMessage, message);
                break;
            // Any other type shows the raw text, or nothing when the text is null.
            default:
                if (message == null) {
                    holder.lastMessage.setText("");
                } else {
                    String msg = message.getMsg();
                    if (msg == null) {
                        holder.lastMessage.setText("");
                    } else {
                        holder.lastMessage.setText(msg);
                    }
                }
                break;
        }
    }

    /**
     * A null body does nothing. When message info exists and hasSmile is neither 1 nor -1, the
     * text is set on the calling thread: highlighted with emoticons when there is a search key,
     * plain otherwise. Every other case builds the emoticon spans on the app executor.
     */
    void setFormattedText(final ZangiMessage message, final String body, final TextView smsText) {
        if (body == null) return;
        if (message.getZangiMessageInfo() != null && message.getZangiMessageInfo().getHasSmile() != 1 && message.getZangiMessageInfo().getHasSmile() != -1) {
            if (searchKey != null && !searchKey.equals("")) {
                StringBuilder builder = new StringBuilder();
                EmoticonHelper.replaceSmileysInto(body, builder);
                Spanned spanned = Html.fromHtml(builder.toString(), new HtmlImageGetter(context.getResources(), false), null);
                ViewUtils.applySpans(builder, spanned);
                DimenUtils.setHighlightedText(smsText, spanned, searchKey, TextView.BufferType.SPANNABLE);
            } else {
                smsText.setText(body);
            }

        } else {
            // emoticons are rendered off the main thread, then applied if the view still shows this message
            ZangiApplication.getAppExecutor().execute(() -> {
                StringBuilder builder = new StringBuilder();
                EmoticonHelper.replaceSmileysInto(body, builder);
                Spanned spannedString = Html.fromHtml(builder.toString(), new HtmlImageGetter(context.getResources(), false), null);
                ViewUtils.applySpans(builder, spannedString);
                ZangiApplication.getMainHandler().post(() -> {
                    // The view may have been recycled for another message by now, so the spans are
                    // applied only if its tag still equals this message's id.
                    if (smsText.getTag() != null && smsText.getTag().equals(message.getMsgId())) {
                        DimenUtils.setHighlightedText(smsText, spannedString, searchKey, TextView.BufferType.SPANNABLE);
                    }
                });
            });
        }
    }

    /**
     * Implemented by whoever reacts to a row becoming selected through a long press.
     */
    public interface ItemSelectionListener {
        void onItemSelected(ConversationListItem item);
    }

    /**
     * Looks up a sender off the main thread, then writes the name on the main thread through
     * updateContactName.
     */
    private class SenderLoadTask extends AsyncTask {
        private final String chatKey;
        private final ConversationBaseHolder holder;
        private final int position;
        private ZangiContact contact = null;
        private Profile profile = null;

        public SenderLoadTask(String key, ConversationBaseHolder holder, int position) {
            this.chatKey = key;
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadSender((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applySender((Integer) result);
        }

        /**
         * Tries a contact by the cleaned number first and caches it under the raw key. Otherwise
         * it fetches a profile by the number formatted with localUserKey and caches that result,
         * null included. Exceptions are only logged.
         */
        protected Integer loadSender(Integer... params) {
            try {
                String phoneNumberTmp = PhoneNumbers.cleanNumber(chatKey);
                ZangiContact _contact = NotificationEngine.getInstance().getContactService().findContactByNumber(phoneNumberTmp);
                if (_contact != null) {
                    contact = _contact;
                    NotificationEngine.getInstance().getContactService().putContact(chatKey, contact);
                } else {
                    String phoneNumber = PhoneNumbers.formatNumber(chatKey, localUserKey, true);
                    profile = NotificationEngine.getInstance().getProfileService().getProfileByNumber(phoneNumber);
                    NotificationEngine.getInstance().getProfileService().putProfile(chatKey, profile);
                }
            } catch (Exception ex) {
                Logger.debug(logTag, ex.getMessage());
            }
            // Returns the position passed to execute, which bindMessageContact sets equal to the
            // stored position.
            return params[0];
        }

        protected void applySender(Integer position) {
            updateContactName(position, contact, profile, holder, chatKey);
        }
    }

    /**
     * Drops the result when the holder's layout position no longer equals listPosition, meaning
     * the view now shows another row. A contact name wins; otherwise the profile's display name or
     * its default for the key is used. Errors are logged and the row is left unchanged.
     */
    public void updateContactName(int listPosition, ZangiContact contact, Profile profile, ConversationBaseHolder holder, String messageChatKey) {
        try {
            if (holder.itemView == null) {
                return;
            }
            if (holder.getLayoutPosition() != listPosition) {
                return;
            }
            String displayName;
            if (contact != null) {
                displayName = contact.getName();
            } else {
                displayName = ProfileServiceImpl.getDisplayNameOrDefault(profile, messageChatKey);
            }
            DimenUtils.setHighlightedText(holder.displayName, displayName, searchKey, TextView.BufferType.SPANNABLE);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * An avatar is loaded only for contacts with an ext id. The picture suffix is used when
     * present; otherwise the first number's full number, or its plain number formatted with the
     * zip code. A contact with no numbers gets no avatar load.
     */
    private void bindContact(ZangiContact contact, ContactViewHolder holder, int position) {
        if (contact.getExtId() != null) {
            String imageUrl = null;
            if (!TextUtils.isEmpty(contact.getPpUriSuffix())) {
                imageUrl = contact.getPpUriSuffix();
            } else {
                // Reassigns the parameter, so the icon and name below come from the stored contact
                // rather than the one passed in.
                contact = NotificationEngine.getInstance().getStorageService().getContactByExtId(contact.getExtId());
                if (contact.numbers.size() > 0) {
                    if (!TextUtils.isEmpty(contact.numbers.get(0).getFullNumber())) {
                        imageUrl = contact.numbers.get(0).getFullNumber();
                    } else if (!TextUtils.isEmpty(contact.numbers.get(0).getNumber())) {
                        imageUrl = PhoneNumbers.formatNumber(((ZangiNumber) contact.getNumbers().get(0)).getNumber(), PhoneNumbers.getZipCode(), true);
                    }
                }
            }
            if (imageUrl != null) {
                ImageLoader.INSTANCE.loadAvatar(context, holder.avatarView, imageUrl, null, false, R.drawable.default_contact_avatar_big, null);
            }
        }

        // The icon is shown or hidden on every bind because holders are reused.
        if (contact.isZangi()) {
            holder.zangiIconView.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIconView.setVisibility(View.GONE);
        }
        String displayName = DimenUtils.formatDisplayName(contact.getName());
        DimenUtils.setHighlightedText(holder.contactNameView, displayName, searchKey, TextView.BufferType.SPANNABLE);
    }

    /**
     * Styles one tab as active (white text, enabled background) and the other as inactive (gray
     * text, disabled background); it does not filter anything.
     */
    public void updateTabSelection(ChatTabsHolder holder, boolean isAllChats) {
        if (isAllChats) {
            holder.getAllChatsView().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getGroupChatsView().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getGroupChatsView().setBackgroundResource(R.drawable.rounded_corners_disabled);
            holder.getAllChatsView().setBackgroundResource(R.drawable.rounded_corners_enabled);
        } else {
            holder.getAllChatsView().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getGroupChatsView().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getGroupChatsView().setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.getAllChatsView().setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

    /**
     * A null controller is ignored, so the previous one stays.
     */
    public void setSelectionController(BlockedList controller) {
        if (controller != null) {
            this.selectionController = controller;
        }
    }

    /**
     * Sets the row class's global recycling flag and this adapter's flag; only holders created
     * after this call can take a cached view.
     */
    public void enableRecycling() {
        ConversationListItem.Companion.setRecyclingEnabled(true);
        recycleEnabled = true;
    }
}
