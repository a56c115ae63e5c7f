/*
 * Carries the objects a list tapped over to the contact-info screen through static fields, and
 * builds the avatar bitmap that screen shows. The setters write into ChatNavigation's fields,
 * which the screen reads and then clears with reset(), while the multi-select contact and number
 * stay in AvatarManager's own public fields. loadAvatar resolves a contact from the source and
 * number, looks for a profile-picture file, then the phone-book photo, and otherwise draws an
 * initials tile. Every field is static, so a value one screen sets stays visible to any later
 * reader until it is reset or overwritten.
 */
package com.zalrebex.zangi;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalrebex.zangi.core.model.ContactInfo;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.data.AddContactHolder;
import com.zalrebex.zangi.items.ContactInfoItem;
import com.zalrebex.zangi.items.SelectableNumber;
import com.zalrebex.zangi.screens.image.InitialsAvatarRenderer;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import kotlin.Triple;

/**
 * Hands what a list showed (contact, recent call, chat, number) over to the contact-info screen, holds the
 * contact picked for sending, and loads the big avatar the contact-info screen shows.
 */
public final class AvatarManager {
    public static final AvatarManager INSTANCE = new AvatarManager();
    /**
     * The same object as INSTANCE under a second name; all members are static, so either reference
     * gives the same behaviour.
     */
    public static final AvatarManager instance = INSTANCE;

    /** The contact and number item picked in the multi-select list, for SendContactFragment. */
    public static ZangiContact contact;
    public static SelectableNumber groupItem;

    private AvatarManager() {
    }

    public static void setGroupItem(SelectableNumber item) {
        groupItem = item;
    }

    /**
     * Writes ChatNavigation's contact, not the public contact field above, so the contact-info
     * screen sees it.
     */
    public static void setContact(ZangiContact c) {
        ChatNavigation.contact = c;
    }

    public static void setRecentItem(RecentCall item) {
        // setRecentItem and setRecentCall fill the same recentItem slot, so whichever runs last
        // wins.
        ChatNavigation.recentItem = item;
    }

    public static void setRecentCall(RecentCall item) {
        ChatNavigation.recentItem = item;
    }

    public static void setExtId(Long extId) {
        ChatNavigation.extId = extId;
    }

    public static void setCachedAvatarFlag(boolean flag) {
        ChatNavigation.cachedAvatarFlag = flag;
    }

    public static void setContactNumber(Object number) {
        ChatNavigation.contactNumber = number;
    }

    public static void setConversation(Conversation conversation) {
        ChatNavigation.smsItem = conversation;
    }

    /** The contact the AddContact screen opens with. */
    public static void setContactItem(ContactInfoItem item) {
        AddContactHolder.setContactItem(item);
    }

    /**
     * The cast inside NotificationEngine.getInstance fails unless the core engine's singleton is a
     * NotificationEngine.
     */
    public static List<ZangiContact> getContactList() {
        return NotificationEngine.getInstance().getContactService().getAllContacts();
    }

    /**
     * The avatar of a ZangiContact, RecentCall or ContactInfo, scaled to width x height: (bitmap, true when it
     * is a photo, the name shown). Without a photo the bitmap is an initials tile.
     */
    public static Triple<Bitmap, Boolean, String> loadAvatar(Object source, String number, int width, int height, Context context) {
        // These start empty and are filled first from the source, then overridden by a matching
        // contact; an extId of -1 means no phone-book id.
        String name = null;
        String ppSuffix = null;
        long extId = -1;
        ZangiContact found = null;
        if (source instanceof ZangiContact) {
            found = (ZangiContact) source;
        } else if (source instanceof RecentCall) {
            RecentCall call = (RecentCall) source;
            // The call's own phone wins, and the number argument is used only when the call has
            // none.
            found = findContact(call.getPhone() != null ? call.getPhone() : number);
            name = call.getContactName();
        } else if (source instanceof ContactInfo) {
            ContactInfo info = (ContactInfo) source;
            found = findContact(info.getPhoneNumber() != null ? info.getPhoneNumber() : number);
            // The display name comes first and the plain name is the fallback; a found contact
            // below follows the same rule.
            name = info.getDisplayName() != null ? info.getDisplayName() : info.getName();
            ppSuffix = info.getPpUriSuffix();
            extId = info.getExtId();
        }
        // A found contact replaces the name outright, but ppSuffix and extId only when it has
        // them, so a ContactInfo's values survive a contact that lacks them.
        if (found != null) {
            name = found.getDisplayName() != null ? found.getDisplayName() : found.getName();
            if (found.getPpUriSuffix() != null) {
                ppSuffix = found.getPpUriSuffix();
            }
            if (found.getExtId() != null) {
                extId = found.getExtId();
            }
        }
        // With no name the number is shown, and it also feeds the initials, so "+1555" ends up as
        // "#" below.
        if (TextUtils.isEmpty(name)) {
            name = number;
        }
        Bitmap photo = null;
        // Tries the profile-picture folder named by ppSuffix, then the one named by the number;
        // the first avatar.png found wins and later candidates are skipped.
        for (String suffix : new String[]{ppSuffix, number}) {
            if (photo == null && !TextUtils.isEmpty(suffix)) {
                File file = new File(ZangiServiceImpl.PROFILE_PICTURE_DIR + suffix + "/avatar.png");
                if (file.exists()) {
                    photo = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
        }
        // Only a positive phone-book id is looked up, asking for the high-resolution photo; any
        // failure while opening or decoding falls through to the initials tile.
        if (photo == null && extId > 0) {
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, extId), true)) {
                if (in != null) {
                    photo = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                photo = null;
            }
        }
        // Non-positive sizes are clamped: width 0 becomes 1 and height 0 copies the width, so 0 x
        // 0 gives 1 x 1 and 96 x 0 gives 96 x 96.
        int w = width > 0 ? width : 1;
        int h = height > 0 ? height : w;
        if (photo != null) {
            return new Triple<>(Bitmap.createScaledBitmap(photo, w, h, true), true, name);
        }
        String initials = "#";
        // Initials are the first characters of the first two words, with case kept: "  anna maria
        // lee" gives "am", "Bob" gives "B", and a name starting with a digit or symbol keeps "#".
        String[] parts = name == null ? new String[0] : name.trim().split("\\s+");
        if (parts.length > 0 && !parts[0].isEmpty() && Character.isLetter(parts[0].charAt(0))) {
            initials = parts[0].substring(0, 1) + (parts.length > 1 && !parts[1].isEmpty() ? parts[1].substring(0, 1) : "");
        }
        // The tile is square, sized by the shorter side, and gets the extId along with the
        // initials.
        Bitmap tile = new InitialsAvatarRenderer(context, false).renderAvatar(initials, extId, Math.min(w, h));
        return new Triple<>(tile, false, name);
    }

    /**
     * Returns null for an empty number; otherwise it asks the contact service by number.
     */
    private static ZangiContact findContact(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        ZangiContact c = NotificationEngine.getInstance().getContactService().getContactByNumber(number);
        return c != null ? c : NotificationEngine.getInstance().getContactService().getContactByNumber(number);
    }

    /** What the contact-info screen is opened with; it reads it once, then calls reset(). */
    public static final class ChatNavigation {
        /**
         * Filled by AvatarManager's setters and by the setters below; every field stays set across
         * screens until reset().
         */
        static ZangiContact contact;
        static RecentCall recentItem;
        static Conversation smsItem;
        static ContactInfo messageItem;
        static boolean cachedAvatarFlag;
        static Long extId;
        static Object contactNumber;

        private ChatNavigation() {
        }

        public static void setContact(ZangiContact c) {
            contact = c;
        }

        public static void setRecentCall(RecentCall call) {
            recentItem = call;
        }

        public static void setMessageItem(ContactInfo info) {
            messageItem = info;
        }

        public static ZangiContact getContact() {
            // With no stored contact but an extId, the contact is looked up by that id on every
            // call, and the result is not stored.
            if (contact == null && extId != null) {
                return NotificationEngine.getInstance().getContactService().getContactById(extId);
            }
            return contact;
        }

        public static RecentCall getRecentItem() {
            return recentItem;
        }

        public static Conversation getSmsItem() {
            return smsItem;
        }

        public static ContactInfo getMessageItem() {
            return messageItem;
        }

        public static boolean isCachedAvatarFlag() {
            return cachedAvatarFlag;
        }

        /**
         * Clears extId too, so getContact stops falling back to the id lookup.
         */
        public static void reset() {
            contact = null;
            recentItem = null;
            smsItem = null;
            messageItem = null;
            cachedAvatarFlag = false;
            extId = null;
            contactNumber = null;
        }
    }
}
