/*
 * Shows who a message was delivered to or seen by, as a list mixing section headers with one row
 * per recipient. getItemViewType sorts entries by class: MessageStatusInfo rows are type 1, any
 * other entry is a section header of type 0, and a position outside the list is -1. Rows take the
 * name and avatar from the saved contact for the recipient's id, or else from the profile service
 * with the id as the fallback name. setItems also starts a background thread that caches each
 * recipient's contact or profile and refreshes the list as each entry is handled.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.holders.ContactRowHolder;
import com.zalrebex.zangi.screens.holders.SectionHolder;
import com.zalrebex.zangi.screens.image.ContactAvatarLoader;
import com.zalrebex.zangi.screens.sms.MessageStatusFragment;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final String tag = MessageStatusAdapter.class.getCanonicalName();
    private List<Object> items = new ArrayList<Object>();
    /**
     * Created once with the default chat avatar as its placeholder and shared by all rows.
     */
    private ContactAvatarLoader avatarLoader;

    public MessageStatusAdapter(Context context) {
        this.context = context;
        avatarLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);
    }

    public void setItems(List<Object> items) {
        // A null list becomes an empty one, so getItemCount never sees null.
        this.items = items == null ? new ArrayList<Object>() : items;
        preloadContacts(this.items);
        notifyDataSetChanged();
    }

    /**
     * Returns null rather than throwing for a position out of range.
     */
    private Object getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) == null) {
            return -1;
        } else if (getItem(position) instanceof MessageStatusInfo) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: {
                View row = LayoutInflater.from(context).inflate(R.layout.msg_status_info_section_list_tiem, parent, false);
                holder = new SectionHolder(row);
                break;
            }

            case 1: {
                View row = LayoutInflater.from(context).inflate(R.layout.msg_status_info_list_item, parent, false);
                holder = new ContactRowHolder(row);
                break;
            }

            default:
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0: {
                // Type 0 entries are cast to StatusItem, so every entry that is not a
                // MessageStatusInfo must be one.
                MessageStatusFragment.StatusItem statusItem = (MessageStatusFragment.StatusItem) getItem(position);
                if (statusItem == null)
                    return;

                ((SectionHolder) holder).sectionName.setText(getStatusLabelRes(statusItem.getType()));
                break;
            }

            case 1: {
                MessageStatusInfo statusInfo = (MessageStatusInfo) getItem(position);
                if (statusInfo == null)
                    return;

                ContactRowHolder contactHolder = (ContactRowHolder)holder;
                String statusTime = DateTimeUtils.formatDateTime(statusInfo.getStatusTime(), context);
                // Contact lookup comes first; a match supplies both the name and the avatar.
                ZangiContact contact = NotificationEngine.getInstance().getContactService().getContactByNumber(statusInfo.getUserId());
                String name = null;

                if (contact != null) {
                    name = contact.getName();
                    avatarLoader.loadImage(contact, contactHolder.getAvatarIcon(), R.drawable.chat_default_avatar);
                } else {
                    // With no saved contact, the name comes from the profile for this id, falling
                    // back to the id itself, and the avatar is loaded by id.
                    name = ProfileServiceImpl.getDisplayNameOrDefault(NotificationEngine.getInstance().getProfileService().getProfileByJid(statusInfo.getUserId()), statusInfo.getUserId());
                    avatarLoader.loadImage(statusInfo.getUserId(), contactHolder.getAvatarIcon(), R.drawable.chat_default_avatar);
                }

                name = DimenUtils.formatName(name);

                contactHolder.setName(name);
                contactHolder.setDate(statusTime);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Caches the contact or profile of every status entry off the main thread and refreshes the list after each one
    private void preloadContacts(final List<Object> items) {
        // The thread works on the list passed in, not on the field, so it keeps the entries it was
        // started with.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Object address: items) {
                    if (address instanceof MessageStatusInfo) {
                        MessageStatusInfo statusInfo = ((MessageStatusInfo) address);
                        try {
                            String jid = statusInfo.getUserId();
                            // A found contact is put back into the contact service under the same
                            // id; otherwise a profile is looked up by the id converted to a number
                            // without the plus sign, using the zip code from
                            // PhoneNumbers.getZipCode, and stored under the id.
                            ZangiContact c = NotificationEngine.getInstance().getContactService().getContactByNumber(jid);
                            String number = PhoneNumbers.toNumberWithoutPlus(jid, PhoneNumbers.getZipCode(), true);
                            if (c != null) {
                                NotificationEngine.getInstance().getContactService().putContact(jid, c);
                            } else {
                                Profile p = NotificationEngine.getInstance().getProfileService().getProfileByNumber(number);
                                NotificationEngine.getInstance().getProfileService().putProfile(jid, p);
                            }

                            // Each handled entry posts one refresh to the main thread, where
                            // adapter notifications run; with three recipients the list is redrawn
                            // three times.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });

                        } catch (Exception e) {
                            // A failure on one entry is logged and the loop moves on to the next.
                            Logger.error(MessageStatusAdapter.this.tag, e.getMessage());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Maps a section type to its header text: 3 is delivered, 4 is seen, and any other type
     * returns 0.
     */
    private int getStatusLabelRes(int type) {
        switch (type) {
            case 3:
                return R.string.msg_status_delivered_to;
            case 4:
                return R.string.msg_status_seen_by;
            default:
                return 0;
        }
    }
}
