/*
 * Coordinates the chat screen with the call and messaging engine. It opens conversations from a
 * conversation object, a jid or a notification bundle, forwards messages, shows message
 * notifications and quick-chat popups, and turns engine call events into audio, power-lock,
 * call-notification and sticky UI broadcast changes. Screens register themselves in weak-reference
 * fields, and most screen-facing methods reach the chat fragment through conversationFragmentRef
 * and do nothing when it is gone. Engine callbacks are either posted to the main thread or handled
 * in place. Shared state such as pendingConversation, pendingTimestamp, lastQuickChatTime and
 * foregroundServiceStarted ties these calls together.
 */
package com.zalrebex.zangi.screens

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.FragmentActivity
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import com.zalrebex.zangi.MainZangiActivity
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.events.CallEventType
import com.zalrebex.zangi.core.events.UiEventType
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.events.ZangiUIEventArgs
import com.zalrebex.zangi.core.gif.FloatRect
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.media.MediaType
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GifModel
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ZangiEventListener
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl
import com.zalrebex.zangi.core.services.impl.ServiceHub
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.core.util.PreferenceUtils
import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen
import com.zalrebex.zangi.screens.image.ImageLoader
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.MessageForwardFragment
import com.zalrebex.zangi.screens.sms.QuickChatActivity
import com.zalrebex.zangi.screens.sms.TakePhotoActivity
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.IdentityUtils
import com.simusamobi.voip.R
import org.jetbrains.anko.runOnUiThread
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Registered as a ZangiEventListener. As a Kotlin object it is a single instance for the whole
 * process, so every field here is shared by every screen and callback that calls into it.
 */
object ConversationManager : ZangiEventListener {

    /**
     * Used both as the fragment tag and as the back-stack entry name when openConversation adds a
     * fragment, so a lookup by tag and a pop by name refer to the same entry.
     */
    private val conversationFragmentTag: String = "conversationViewTag"

    internal val TAG = ConversationManager::class.java.canonicalName

    /**
     * Resolves the shown conversation through conversationFragmentRef. It is null when no
     * reference is set, when the fragment was collected, or when the fragment exists but is not
     * added to an activity; otherwise it is whatever the fragment's getConversation returns. As a
     * getter it is evaluated on every read, so two reads in a row can differ if the fragment
     * detaches in between.
     */
    val activeConversation: Conversation?
        get() {
            if (conversationFragmentRef != null && conversationFragmentRef!!.get() != null && !conversationFragmentRef!!.get()!!.isAdded) {
                return null
            }
            return if (conversationFragmentRef != null) {
                if (conversationFragmentRef!!.get() != null) {
                    conversationFragmentRef!!.get()!!.getConversation()
                } else null
            } else null
        }

    /**
     * Null whenever activeConversation is null. This is the value isConversationOnScreen compares
     * with incoming jids.
     */
    val activeJid: String?
        get() {
            val conversation = activeConversation
            return conversation?.jid
        }

    /**
     * Written by openConversation only when it is called without an activity, just before the
     * screen is started through the notification backend.
     */
    var conversation: Conversation? = null
    var callActive: Boolean = false
    /**
     * openConversation resets this to false when the requested conversation is already shown in
     * the same activity; nothing in this object sets it to true.
     */
    var forwardingInProgress: Boolean = false

    /**
     * Wall-clock millis of the last quick-chat launch in onMessageNotification. Starting at -1
     * makes the first elapsed-time check pass, because any current time minus -1 is far above the
     * 50 ms gap.
     */
    private var lastQuickChatTime: Long = -1
    /**
     * True means initializeScreens has not yet run its body. The first call flips it to false, so
     * later calls return at once.
     */
    private var initialized: Boolean = true
    /**
     * One-shot hand-off slot. openConversation fills it before committing a new
     * ConversationFragment, and takePendingConversation empties it on read.
     */
    private var pendingConversation: Conversation? = null
    /**
     * Overwritten with the timestamp argument (null by default) on every openConversation call
     * that gets past its first check, before the branch is chosen. Only this object can set it.
     */
    var pendingTimestamp: Long? = null
        private set

    val conversationScreen: ConversationScreen? = null
    var selectedNumbers: ArrayList<ZangiNumber>? = null
    var multiSelectMode: Boolean = false

    /**
     * These screen references are weak, so this process-wide object does not keep finished screens
     * in memory. Readers must null-check get() before use.
     */
    var contactInfoActivityRef: WeakReference<ContactInfoActivity>? = null
    var mapPickerRef: WeakReference<MapLocationPicker>? = null
    var fileGalleryRef: WeakReference<ZangiFileGalleryActivity>? = null
    var groupMembersRef: WeakReference<GroupMembersActivity>? = null

    /**
     * The forward fragment registered through updateInstanceRef. showMessageOnVoiceScreen calls
     * onClose on it while it is still reachable.
     */
    private var instanceRef: WeakReference<MessageForwardFragment>? = null

    /**
     * Returns the stored conversation and clears the slot in the same call, so each hand-off from
     * openConversation is consumed once. Example: after setPendingConversation(a), the first call
     * returns a and the second returns null.
     */
    fun takePendingConversation(): Conversation? {
        val c = pendingConversation
        pendingConversation = null

        return c
    }

    /**
     * Replaces any conversation still waiting in the slot; passing null discards it.
     */
    fun setPendingConversation(c: Conversation?) {
        pendingConversation = c
    }

    fun updateInstanceRef(ref: WeakReference<MessageForwardFragment>?) {
        instanceRef = ref
    }


    /**
     * Weak link to the chat fragment that most methods here route through. Each reader goes
     * through get(), so once the fragment is collected those calls simply have no effect.
     */
    var conversationFragmentRef: WeakReference<ConversationFragment>? = null

    /**
     * True only when all of these hold: both jids are non-null and equal, the device screen is on,
     * the app is not in the background, and the chat fragment is still referenced and is the top
     * of its back stack. A video call shown windowed forces false: an active VideoCallFragment
     * plus a live CallingFragmentActivity with isVideoFullScreen false. Example: the matching chat
     * is open but a windowed video call is up, so the result is false.
     */
    fun isConversationOnScreen(jid: String?): Boolean {
        if (activeJid != null && jid != null) {
            if (ZangiApplication.isDeviceScreenOn() && !ZangiApplication.isAppInBackground()) {
                if (VideoCallFragment.activeInstance != null && CallingFragmentActivity.getInstance() != null && !VideoCallFragment.isVideoFullScreen) {
                    return false
                }
                if (activeJid == jid && conversationFragmentRef != null && conversationFragmentRef!!.get() != null && conversationFragmentRef!!.get()!!.isTopOfBackStack()) {
                    return true
                }
            }
        }
        return false
    }

    private var foregroundServiceStarted: Boolean = false

    /**
     * isCallActivityOpen checks only that this reference object is set, not that its activity is
     * still alive. It must be set back to null for that check to read false.
     */
    var callActivityRef: WeakReference<FragmentActivity>? = null

    /**
     * Does nothing but clear forwardingInProgress when the same jid is already shown by a fragment
     * of the given activity. With an activity, it either reuses the fragment already hosted there
     * through showConversation or commits a new one into container, or into R.id.drawer_layout
     * when container is null. Without an activity, it stores the conversation and asks the
     * notification backend to start the screen with the jid under the c_jid key, the same key
     * openFromBundle reads. Example: a null activity always takes the backend path.
     */
    fun openConversation(c: Conversation?, activity: FragmentActivity? = null, container: Int? = null, timestamp: Long? = null) {
        val cContainer = container ?: R.id.drawer_layout
        if (activeConversation == null || c?.jid != activeConversation!!.jid || activity == null || conversationFragmentRef?.get()?.activity != activity) {

            // Marks the chosen conversation active before handing it on, so a conversation built
            // without the flag, such as the contact-matched one in openFromBundle, still opens as
            // active.
            if (c != null && !c.active) c.active = true

            pendingTimestamp = timestamp

            if (activity != null) {
                if (activity == conversationFragmentRef?.get()?.getActivity()) {
                    conversationFragmentRef?.get()?.showConversation(c)
                } else {
                    // The conversation is parked in the pending slot rather than given to the
                    // fragment; the new fragment receives no Bundle here.
                    openActivityRef = WeakReference(activity)
                    setPendingConversation(c)
                    val conversationFragment = ConversationFragment()
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.to_top_short, 0)
                    // replace removes whatever fragment occupies the container, and addToBackStack
                    // lets back navigation restore it. commitAllowingStateLoss does not throw
                    // after the activity has saved its state, but the transaction can then be lost
                    // if the activity is recreated.
                    transaction.replace(cContainer, conversationFragment, conversationFragmentTag)
                    transaction.addToBackStack(conversationFragmentTag)
                    transaction.commitAllowingStateLoss()
                }
            } else {
                conversation = c
                val bundle = Bundle()
                bundle.putString("com.simusamobi.voip.c_jid", c?.jid)
                (NotificationEngine.getInstance() as NotificationEngine).getBackend().startActivityWithBundle(ConversationFragment::class.java, bundle)
            }
        } else {
            forwardingInProgress = false
        }
    }


    /**
     * The last activity into which openConversation committed a new ConversationFragment. It is
     * held weakly and written only there.
     */
    private var openActivityRef: WeakReference<FragmentActivity>? = null

    /**
     * Looks the jid up in the database first. When it is missing and createIfNonExists is true, it
     * builds a conversation from the jid and display fields, then prefers a stored one if the
     * database now returns it. When createIfNonExists is false, it builds one tied to the matching
     * contact, or to a bare phone number if there is none. A null jid passes null on to
     * openConversation. No timestamp is passed, so pendingTimestamp becomes null when the open
     * proceeds.
     */
    fun openConversationByJid(jid: String?, activity: FragmentActivity? = null, createIfNonExists: Boolean = false, displayName: String? = null, displayInfo: String? = null, container: Int? = null) {
        var c: Conversation? = null

        if (jid != null) {
            c = NotificationEngine.getInstance().getDatabaseService()?.getConversationByJid(jid)

            if (c != null) {
                c.active = true
            } else {
                if (createIfNonExists) {
                    c = Conversation()
                    c!!.active = true
                    c!!.setEnabled(createIfNonExists)
                    c!!.setNumber(jid)
                    c!!.setDisplayName(displayName)
                    c!!.setDisplayInfo(displayInfo)
                    // the conversation read back from the database is preferred when one is stored
                    c = NotificationEngine.getInstance().getDatabaseService()?.getConversationByJid(jid) ?: c
                } else {
                    // This path does not mark the conversation enabled. It is tied to a contact
                    // when the contact service knows the jid as a number, and that contact's ext
                    // id is copied.
                    c = Conversation()
                    val contact = NotificationEngine.getInstance().getContactService().getContactByNumber(jid)
                    if (contact == null) {
                        c!!.setPhoneNumber(jid)
                    } else {
                        c!!.setContact(contact, jid)
                        c!!.setExtId(contact.getExtId())
                    }

                    c!!.active = true
                }
            }

            // extra receives displayInfo for found and built conversations alike, null included,
            // so a stored conversation's extra is overwritten on each call.
            if (c != null) c!!.extra = displayInfo
        }

        openConversation(c, activity, container)
    }

    /**
     * Ignores intents that are null or carry no extras; everything else is parsed by
     * openFromBundle with the same activity and container.
     */
    fun openFromIntent(intent: Intent?, activity: FragmentActivity?, container: Int?) {
        if (intent == null || intent.extras == null) {
            return
        }

        openFromBundle(intent.extras, activity, container)
    }

    /**
     * Takes the target user from a MsgNotification parcelable under Constants.unreadMsgAction,
     * falling back to the c_jid string that openConversation writes; the notification wins when
     * both exist. Every exit except the null-bundle one dismisses the current alert dialog.
     */
    fun openFromBundle(bundle: Bundle?, activity: FragmentActivity?, container: Int?) {
        if (bundle == null) {
            return
        }

        val unreadMsgAction = bundle.getParcelable<Parcelable>(Constants.unreadMsgAction) as? MsgNotification
        val cBundle = bundle.getString("com.simusamobi.voip.c_jid", null)
        var user: String? = null
        if (unreadMsgAction != null) {
            user = unreadMsgAction.getTitle()
        } else {
            user = cBundle
        }
        var username: String? = null
        if (user != null) {
            // Strips the chat domain suffix so the bare username is used for the database and
            // contact lookups. A user without that suffix passes through unchanged.
            username = user.replace("@chat.acme.example", "")
        }

        // Neither source names a user, so there is nothing to open and only the pending dialog is
        // dismissed.
        if (username == null) {
            AlertDialogHelper.dismissCurrentDialog()
            return
        }


        val engine = NotificationEngine.getInstance()

        var c = engine.getDatabaseService().getConversationByJid(username)

        // With a live chat fragment: a stored conversation is reopened directly. Failing that, an
        // enabled notification is turned into a new conversation. Any other case falls back to
        // openConversationByJid without the create flag.
        if (conversationFragmentRef?.get() != null) {
            if (c != null) {
                c.active = true

                openConversation(c, activity, container)
                AlertDialogHelper.dismissCurrentDialog()
                return
            } else if (unreadMsgAction != null && unreadMsgAction.getEnabled()) {
                c = Conversation()
                c!!.active = true
                c!!.setEnabled(unreadMsgAction.getEnabled())
                c!!.setNumber(unreadMsgAction.getTitle())
                c!!.setDisplayName(unreadMsgAction.getText())
                c!!.setDisplayInfo(unreadMsgAction.getImageUrl())

                // Prefers a stored conversation under the notification title over the one just
                // built, as the createIfNonExists path of openConversationByJid does.
                val conversationChat = NotificationEngine.getInstance().getDatabaseService().getConversationByJid(unreadMsgAction.getTitle()) ?: c
                openConversation(conversationChat, activity, container)
                AlertDialogHelper.dismissCurrentDialog()
                return
            }

            openConversationByJid(username, activity, false, null, null, null)
            AlertDialogHelper.dismissCurrentDialog()
            return
        }

        // No live chat fragment: the conversation is looked up again and built here if missing.
        // The plus-prefixed number is used for the contact lookup and the fallback display text,
        // while setNumber keeps the bare username.
        c = engine.getDatabaseService().getConversationByJid(username)
        val fullNumber = PhoneNumbers.addPlusPrefix(username)
        if (c == null) {
            c = Conversation()
            var number = engine.getContactService().getContactByNumber(fullNumber)
            if (number != null) {
                c!!.setContact(number, fullNumber)
                c!!.setExtId(number.getExtId())
            } else {
                // When no contact matches, the notification's text and image url supply the
                // display fields if a notification was given; otherwise the plus-prefixed number
                // fills both.
                c!!.active = true
                c!!.setNumber(username)
                if (unreadMsgAction != null) {
                    c!!.setDisplayName(unreadMsgAction.getText())
                    c!!.setDisplayInfo(unreadMsgAction.getImageUrl())
                } else {
                    c!!.setDisplayName(fullNumber)
                    c!!.setDisplayInfo(fullNumber)
                }
            }
        }


        var matcher: String? = null


        // Case-insensitive check for the substring voip in the display number, kept as the string
        // form of the boolean. When it holds, the conversation gets fixed display info and is
        // hidden before it opens. Example: a display number VoIP-123 lowercases to voip-123, so
        // the check yields "true".
        matcher = c!!.getDisplayNumber()!!.lowercase().contains("voip").toString()
        if (matcher == "true") {
            c!!.setDisplayInfo("Acme Calling")
            c!!.setHidden(true)
        }


        openConversation(c, activity, container)
        AlertDialogHelper.dismissCurrentDialog()
    }

    /**
     * Engine callback. The work is wrapped in MissedCallNotificationTask and run on the UI thread
     * through the application context; a null context drops the event.
     */
    override fun onUpdate(jid: String?, reason: String?) {
        val context = ZangiApplication.getContext()
        context?.runOnUiThread(MissedCallNotificationTask(jid, reason))
    }


    /**
     * This and the two setters below only relay to the chat fragment and are dropped when it is
     * gone.
     */
    fun updateScreenState(selectedCount: Int) {
        conversationFragmentRef?.get()?.setSelectedCount(selectedCount)
    }

    fun updateScreenFlagD(isTrue: Boolean) {
        conversationFragmentRef?.get()?.showInfoButton(isTrue)
    }

    fun updateScreenFlagE(isTrue: Boolean) {
        conversationFragmentRef?.get()?.showCopyButton(isTrue)
    }

    fun isEmojiCheck(b: String?): Boolean {
        return true
    }

    fun updateChatBackground(backgroundOldPath: String, s: String?) {
        if (activeConversation != null) {
            ZangiMainApplication.updateChatBackground(activeConversation, backgroundOldPath, null)
        }
    }

    /**
     * A null path is ignored entirely. The path is set on the active conversation only when jid
     * matches its jid, but the screen update task is posted to the main handler for any non-null
     * path, even when jid differs.
     */
    fun updateProfileImage(imagePath: String?, jid: String?) {
        if (imagePath == null) {
            return
        }
        val conversation = activeConversation
        if (jid != null && conversation != null && conversation.jid == jid) {
            activeConversation?.setImagePath(imagePath)
        }
        ZangiApplication.getMainHandler()!!.post(UpdateSmsScreenTask)
    }

    /**
     * The post methods queue work on the main-thread handler, so callers on any thread can update
     * the chat screen. Each task runs later, not inline.
     */
    fun postTypeEvent(data: VoiceMessageManagerImpl.VoiceState) {
        ZangiApplication.getMainHandler()!!.post(SmsStatusUpdateTask(data))
    }

    fun postMessageEvent(message: ZangiMessage) {
        ZangiApplication.getMainHandler()!!.post(ShowMessageTask(message))
    }

    fun postRefreshEvent() {
        ZangiApplication.getMainHandler()!!.post(RefreshSmsScreenTask)
    }

    /**
     * Only asks the live chat fragment to mark its messages read.
     */
    fun refreshConversation() {
        conversationFragmentRef?.get()?.markAsRead()
    }

    /**
     * Null numbers are dropped before logging. The fragment hears about the change only while it
     * is alive.
     */
    fun onProfileChanged(number: String?) {
        if (number == null) {
            return
        }
        Logger.debug(TAG, "PROFILE -> profileChanged + " + number)
        conversationFragmentRef?.get()?.onNumberChanged(number)
    }

    fun onNumberChanged(number: String) {
        conversationFragmentRef?.get()?.callBackNumber(number)
    }

    /**
     * Reads a static flag held by CallingFragmentActivity; nothing here changes it.
     */
    fun isChatButtonsVisible(): Boolean {
        return CallingFragmentActivity.chatScreenButtonsState
    }

    /**
     * Runs its body at most once per process. The first call clears initialized, and later calls
     * return without constructing anything.
     */
    fun initializeScreens() {
        if (initialized) {
            initialized = false
            val conversationView = ConversationFragment()
            val pannelScreen = ConversationBottomSheet(ZangiApplication.getContext(), false)
            pannelScreen.createPannel()

            val adapter = ConversationAdapter(ZangiApplication.getContext(), null, null)

            val toolBar = ConversationToolBar(ZangiApplication.getContext())

            val conversationScreen = ConversationScreen(ZangiApplication.getContext(), false, false, pannelScreen)
        }
    }

    /**
     * Finishes each secondary screen whose static holder points to a live instance: dialer,
     * contact info screen and activity, gallery browser, shared media, photo capture, the empty
     * activity, the file gallery, and the activity hosting group info. It then asks the home
     * activity to scroll to the chat screen. Some holders are weak references and some are direct
     * instances; unset ones are skipped, so with nothing open only the scroll happens.
     */
    fun closeAllScreens() {
        val dialerActivityRef = ScreenDialerActivity.sInstance
        if (dialerActivityRef != null && dialerActivityRef.get() != null) {
            dialerActivityRef.get()!!.finish()
        }
        val contactInfoScreenRef = ContactInfoScreen.instance
        if (contactInfoScreenRef != null && contactInfoScreenRef.get() != null) {
            contactInfoScreenRef.get()!!.activity?.finish()
        }
        val galleryBrowserRef = ApplicationGalleryBrowser.sInstance
        if (galleryBrowserRef != null) {
            galleryBrowserRef.finish()
        }
        val contactInfoActivityRef = ContactInfoActivity.getInstance()
        if (contactInfoActivityRef != null && contactInfoActivityRef.get() != null) {
            contactInfoActivityRef.get()!!.finish()
        }
        val sharedMediaActivityRef = SharedMediaActivity.sInstance
        if (sharedMediaActivityRef != null) {
            sharedMediaActivityRef.finish()
        }
        val takePhotoActivityRef = TakePhotoActivity.getInstance()
        if (takePhotoActivityRef != null) {
            takePhotoActivityRef.finish()
        }
        val emptyActivityRef = EmptyActivity.instance
        if (emptyActivityRef != null && emptyActivityRef.get() != null) {
            emptyActivityRef.get()!!.finish()
        }
        ZangiFileGalleryActivity.finishInstance()

        val groupInfoFragment = GroupInfoFragment.instance
        if (groupInfoFragment != null && groupInfoFragment!!.get() != null) {
            val groupInfoFragmentActivityRef = groupInfoFragment!!.get()!!.getActivity()
            if (groupInfoFragmentActivityRef != null) {
                groupInfoFragmentActivityRef.finish()
            }
        }

        val homeActivityRef = HomeActivity.getInstance()

        if (homeActivityRef != null) {
            homeActivityRef?.scrollToChatScreen()
        }
    }

    /**
     * Drops the coordinates when no chat fragment is alive; otherwise it passes them to the
     * fragment's sendLocation.
     */
    fun updateLocation(latitude: Double, longitude: Double) {
        if (conversationFragmentRef?.get() != null) {
            conversationFragmentRef!!.get()!!.sendLocation(latitude, longitude)
        }
    }

    fun showSearchView(it: View) {
        conversationFragmentRef?.get()?.attachSearchView(it)
    }

    /**
     * Copies items into a new list before handing it to AsyncTask's shared thread pool, so later
     * changes to the caller's list do not reach ForwardMessagesTask. Returns at once; the
     * forwarding runs off the calling thread.
     */
    fun forwardMessages(jid: String, items: List<ZangiMessage>, isGroupChat: Boolean) {
        Logger.debug(TAG, "FORWARD -> forwardMessage START")

        val list = ArrayList<ZangiMessage>()
        list.addAll(items)
        AsyncTask.THREAD_POOL_EXECUTOR.execute(ForwardMessagesTask(list, jid, isGroupChat))
    }

    /**
     * Re-sends one message to jid, choosing the chat-service call by the message's type ordinal.
     * Ordinals without a branch are ignored, and a null message or jid only logs a warning.
     * isGroupChat is passed through on every path, so group targets get the group flag and, where
     * set, the group base type.
     */
    internal fun forwardMessageTo(jid: String?, zangiMessage: ZangiMessage?, isGroupChat: Boolean) {
        if (zangiMessage == null) {
            Logger.warn(TAG, "FORWARD -> forwardMessage/ zangiMessage is a null")
            return
        }

        if (jid == null) {
            Logger.warn(TAG, "FORWARD -> forwardMessage/ jid is a null")
            return
        }

        Logger.debug(TAG, "FORWARD -> forwardMessage/ jid is a " + jid!!)

        when (zangiMessage.getMsgTypeOrdinal()) {
            // Branch logged as video and image. A GIF is re-sent through the GIF path, rebuilt
            // from its stored extra with zero dimensions and a default rect. Other media becomes a
            // fresh outgoing message that reuses the original file path and extension, with the
            // original text as its file description and the local identity as sender.
            1, 2 -> {
                Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_VIDEO, MESSAGE_TYPE_IMAGE")

                if (zangiMessage.isGif()) {
                    val extra = zangiMessage.getExtra()
                    val gifPath = GifModel.getGifPath(extra)
                    val thumbnailPath = GifModel.getThumbnailPath(extra)

                    val gifObj = GiphyResult(extra, gifPath, thumbnailPath, 0f, 0f, FloatRect.createDefault())
                    ServiceHub.sendGifMessage(gifObj, jid, isGroupChat, false)
                } else {
                    val message = ZangiMessage()
                    // The new id is msgId followed by the current millis. Example: a time of
                    // 1700000000123 gives msgId1700000000123, so the id and the message time
                    // match.
                    val time = System.currentTimeMillis()
                    message.time = time
                    message.setMsgId("msgId$time")
                    message.setTo(jid)
                    message.setChat(jid)

                    if (isGroupChat) {
                        message.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT)
                    }
                    message.setGroup(isGroupChat)
                    message.setFileDescription(zangiMessage.getMsg())
                    message.setFrom(IdentityUtils.getIdentityUsername())
                    message.filePath = zangiMessage.filePath
                    message.ext = zangiMessage.getExt()

                    message.setMsgTypeByInt(zangiMessage.getMsgTypeOrdinal())
                    message.setIncoming(false)
                    BaseScreenFragment.getChatService().sendMediaMessage(message)
                }
            }
            3 -> {
                Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_LOCATION")
                BaseScreenFragment.getChatService().createMessageWithTag(jid, zangiMessage.getMsgInfo(), isGroupChat, "")
            }
            25 -> {
                Logger.warn(TAG, "FORWARD -> CONTACT")
                BaseScreenFragment.getChatService().createContactMessage(jid, zangiMessage, null, null, isGroupChat)
            }
            0 -> {
                Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_TEXT")
                BaseScreenFragment.getChatService().createForwardedMessage(jid, zangiMessage.getMsg(), isGroupChat, null, null)
            }

            // Branch logged as file. An incoming file is addressed as the files directory plus
            // name, a dot and type: name report with type pdf gives SIM_FILES_DIR + report.pdf. An
            // outgoing file reuses its own filePath. The visible text is the full file name.
            6 -> {
                Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_FILE")
                val file = ZangiMessage()
                file.setTo(jid)
                file.setChat(jid)
                file.setIncoming(false)
                if (isGroupChat) {
                    file.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT)
                }
                file.setGroup(isGroupChat)
                var filePath: String?
                if (zangiMessage.isIncoming()) {
                    filePath = ZangiServiceImpl.SIM_FILES_DIR + zangiMessage.getZangiFileInfo()!!.getFileName() + "." + zangiMessage.getZangiFileInfo()!!.getFileType()
                } else {
                    filePath = zangiMessage.filePath
                }
                file.setFilePath(filePath)
                val fTime = System.currentTimeMillis()
                file.setTime(fTime)
                val fullName = zangiMessage.getZangiFileInfo()!!.getFullFileName()
                file.setMsg(fullName)
                file.setMsgInfo(zangiMessage.getMsgInfo())
                file.setMsgId("msgId$fTime")
                file.setMsgTypeByInt(6)
                BaseScreenFragment.getChatService().sendFileMessage(file)
            }

            // Branch logged as voice. Text, msg info, path and the zangiMessageInfo object are
            // copied into a new outgoing message with a fresh time-based id, which is sent as
            // audio.
            4 -> {
                Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_VOICE")
                val message = ZangiMessage()
                val vTime = System.currentTimeMillis()
                message.time = vTime
                message.setMsgId("msgId$vTime")
                message.setTo(jid)
                message.setChat(jid)
                message.msg = zangiMessage.getMsg()
                message.setMsgInfo(zangiMessage.getMsgInfo())
                message.fileDescription = zangiMessage.getMsg()
                message.setFrom(IdentityUtils.getIdentityUsername())
                message.filePath = zangiMessage.filePath
                message.setMsgTypeByInt(zangiMessage.getMsgTypeOrdinal())
                message.setIncoming(false)
                message.zangiMessageInfo = zangiMessage.zangiMessageInfo
                if (isGroupChat) {
                    message.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT)
                }
                message.setGroup(isGroupChat)
                BaseScreenFragment.getChatService().sendAudioMessage(message)
            }

            5 -> {
                Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_STICKER")
                BaseScreenFragment.getChatService().createTextMessage(jid, zangiMessage.getMsgInfo(), isGroupChat)
            }
        }
    }

    /**
     * Closes the forward fragment registered through updateInstanceRef if it is still reachable;
     * otherwise it does nothing.
     */
    fun showMessageOnVoiceScreen() {
        if (instanceRef != null) {
            val instance = instanceRef!!.get()
            instance?.onClose()
        }
    }

    /**
     * Evicts the cached bitmap keyed by this message id so it is not reused from memory. A null id
     * or a missing cache leaves nothing to evict.
     */
    override fun onStatusChanged(msgId: String?) {
        if (msgId == null) {
            return
        }
        Logger.info(TAG, "CACHE_onReceive msgId = $msgId")
        val bitmapCache = ImageLoader.getBitmapCache()
        if (bitmapCache != null) {
            bitmapCache.removeBitmapFromCache(msgId)
            Logger.info(TAG, "CACHE_onReceive removeFromCache msgId = $msgId")
        }
    }

    /**
     * Same pattern as onUpdate: the event is wrapped and run on the UI thread, and a null context
     * drops it. Null args are passed along, unlike in onInvite.
     */
    override fun onRegistration(args: ZangiRegistrationEventArgs?) {
        val context = ZangiApplication.getContext()
        context?.runOnUiThread(RegistrationEventAction(args))
    }

    /**
     * The order matters. The badge is refreshed first, then comes a possible early exit during a
     * call, then the system notification, and only then the quick-chat gates. So the notification
     * still shows when quick chat is disabled, when the phone is in a call, or when message is
     * null.
     */
    override fun onMessageNotification(msgNotification: MsgNotification?, message: ZangiMessage?) {
        if (msgNotification == null) return
        val context = ZangiMainApplication.getContext()

        ZangiMainApplication.setAppIconBadge(ZangiMainApplication.getContext())

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // While a call screen is up with full-screen video or a registered call activity, a
        // message for the chat on screen while the network is offline removes its recent entry and
        // skips the notification.
        if (CallingFragmentActivity.getInstance() != null && (VideoCallFragment.isVideoFullScreen || isCallActivityOpen)) {
            if (ConversationManager.isConversationOnScreen(msgNotification.getTitle())) {
                if (!(NotificationEngine.getInstance() as NotificationEngine).getNetworkService().isOnline()) {
                    NotificationEngine.getInstance().databaseService.deleteRecent(msgNotification.getTitle())
                    return
                }
            }
        }
        // Voice messages are recognized by comparing actionUrl with the localized
        // send_audio_message string and get the voice icon; everything else gets the message icon.
        if (msgNotification.actionUrl == context.getString(R.string.send_audio_message)) {
            (NotificationEngine.getInstance() as NotificationEngine).showMessageNotification(R.drawable.voice_icn_notification, msgNotification)
        } else {
            (NotificationEngine.getInstance() as NotificationEngine).showMessageNotification(R.drawable.message_icon_notifi, msgNotification)
        }
        if (!PreferenceUtils.getBoolean(Constants.quickChatEnableKey, false)) {
            return
        }

        // Disable if call started
        if (telephonyManager.callState == TelephonyManager.CALL_STATE_RINGING || telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            return
        }

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the top task is requested; its base activity shows whether this app's task is in
        // front. A null or empty list ends the method without a quick chat.
        val runningTaskInfo = am.getRunningTasks(1) ?: return
        if (runningTaskInfo.isEmpty()) return
        val cn = runningTaskInfo[0].baseActivity
        val myKM = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        var currentJidFromQuickChat = NotificationEngine.getInstance().preferences.getString(Constants.currentJidFromQuickChatExtra, "")
        Logger.debug("QUICK_CHAT_ACTIVITY", currentJidFromQuickChat)
        val flag = QuickChatActivity.isQuickChatOpened
        // The stored quick-chat jid counts as set when longer than one character. It is stale
        // while the quick chat screen is closed, so it is cleared in preferences and locally.
        if (!flag && currentJidFromQuickChat!!.length > 1) {
            NotificationEngine.getInstance().preferences.putStringAndCommit(Constants.currentJidFromQuickChatExtra, "", true)
            currentJidFromQuickChat = ""
        }
        if (message == null) return
        // While quick chat is open, messages from another chat do not replace it. Example: stored
        // jid a and message chat b means return.
        if (flag && currentJidFromQuickChat!!.length > 1) {
            if (currentJidFromQuickChat != message.getChat()) return
        }

        // Quick chat may open when the top task's base activity is unknown or quick chat is
        // already open, when another app's task is in front, or when the keyguard restricts input.
        var active = false

        if (cn == null || flag) {
            active = true
        } else if (cn.packageName != context.packageName) {
            active = true
        } else if (myKM.inKeyguardRestrictedInputMode()) {
            active = true
        }

        // A launch also needs no calling activity and more than 50 ms since the last launch.
        // Example: a last launch at 10000 and now 10030 gives 30, so nothing happens; at 10060 the
        // gap is 60 and it proceeds. SINGLE_TOP lets a QuickChatActivity already on top take the
        // new message id instead of stacking a copy.
        if (CallingFragmentActivity.getInstance() == null && System.currentTimeMillis() - lastQuickChatTime > 50 && active) {
            val intent = Intent(context, QuickChatActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.putExtra("com.simusamobi.voip.QUICK_SMS_VALUE", message.getMsgId())
            context.startActivity(intent)
            lastQuickChatTime = System.currentTimeMillis()
        }

    }

    /**
     * True whenever callActivityRef is set, even if its activity has been collected.
     */
    val isCallActivityOpen: Boolean
        get() = ConversationManager.callActivityRef != null


    /**
     * Null args are dropped here; otherwise the event and rate go to InviteEventAction on the UI
     * thread.
     */
    override fun onInvite(args: ZangiInviteEventArgs?, rate: Int) {
        if (args == null) return
        val context = ZangiApplication.getContext()
        context?.runOnUiThread(InviteEventAction(args, rate))
    }

    /**
     * Maps one engine call event to audio, power-lock, call-notification and UI-broadcast changes
     * for the session named in args. Ending events share a teardown order: close the session, stop
     * ringing, ringback and tones, play a drop or hang-up sound, reset and release audio, release
     * the power lock, clear the call notification, and broadcast last. The UI thus sees the event
     * after resources are freed. Event types without a branch do nothing.
     */
    fun handleInviteEvent(args: ZangiInviteEventArgs?) {
        if (args == null) {
            Logger.warn(TAG, "!!!!!Invalid event args")
            return
        }
        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args!!.getSessionId())
        // A session id the engine no longer knows is treated as a dropped call: all tones stop,
        // the drop sound plays, audio and the power lock are released, and the call notification
        // is cleared. No UI event is broadcast.
        val mediaSession = AvSession.findSession(args!!.getSessionId())
        if (mediaSession == null) {
            Logger.debug(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL")
            val engine = NotificationEngine.getInstance()
            engine.getAudio().stopRingtone()
            engine.getAudio().stopRingback()
            engine.getTones().stopTones()
            engine.getAudio().playOnce(R.raw.call_drop)
            engine.getAudio().stopPlayback()
            engine.getAudio().resetAudioRoute()
            engine.getAudio().releaseAudio()

            ZangiMainApplication.releasePowerLock()
            stopForegroundService()
            return
        }
        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session" + mediaSession!!)

        val mediaType = args!!.getMediaType()
        val engine = NotificationEngine.getInstance()
        Logger.warn(TAG, "!!!!!Native invite: " + args!!.getEventType())
        when (args!!.getEventType()) {
            CallEventType.REMOTE_HOLD -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + mediaSession.getSessionId())
                // Hold music and mute start only when the session is not held locally.
                if (!mediaSession.isLocalHeld) {
                    engine.getAudio().playLoop(R.raw.hold)
                    engine.getAudio().muteAudio()
                }
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.REMOTE_HOLD, mediaSession.media, args!!.info, mediaSession.buildUi()))
            }
            CallEventType.REMOTE_RESUME -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + mediaSession.getSessionId())
                engine.getAudio().resetAudioRoute()
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.REMOTE_RESUME, mediaSession.media, args!!.info, mediaSession.buildUi()))
            }
            CallEventType.INCOMING -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + mediaSession!!.getSessionId())
                if (MediaType.isAudioOrVideo(mediaType)) {
                    Logger.debug(TAG, "Native Incoming !!!!!!!!!!" + mediaSession!!)

                    // The session id and screen action 0 go into MainZangiActivity's arguments
                    // before ringing starts. The call notification is posted only if none is up
                    // already.
                    MainZangiActivity.getArguments().putString("com.simusamobi.voip.AV_SESSION_ID", args!!.getSessionId())
                    val info = ZangiApplication.getContext().getString(R.string.string_call_incoming)
                    startForegroundService(19833892, R.drawable.call_notification_icon, info)
                    MainZangiActivity.getArguments().putInt(Constants.callScreenAction, 0)
                    (NotificationEngine.getInstance() as NotificationEngine).getBackend().hasPermission()
                    engine.getAudio().stopRingtone()
                    engine.getAudio().prepareIncoming()
                    engine.getAudio().playRingtone(R.raw.rington)
                    engine.getAudio().startRingtoneLoop()
                    ZangiMainApplication.acquirePowerLock()

                    broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.INCOMING, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
                }
            }
            CallEventType.OUTGOING, CallEventType.INPROGRESS -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + mediaSession!!.getSessionId())
                // Ringback, tones, power lock, notification and broadcast are all skipped for a
                // session with isFakeCallStarted set.
                if (MediaType.isAudioOrVideo(mediaType) && !mediaSession!!.isFakeCallStarted) {
                    engine.getAudio().stopRingtone()
                    engine.getAudio().startRingback()
                    engine.getTones().startTones()

                    ZangiMainApplication.acquirePowerLock()

                    val information = ZangiApplication.getContext().getString(R.string.string_call_outgoing)
                    startForegroundService(19833892, R.drawable.call_notification_icon, information)
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + mediaSession!!.getSessionId())
                    broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.OUTGOING, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
                }
            }
            CallEventType.MEDIA_UPDATED -> {
                val media = AvSession.findSession(args!!.getSessionId())
                Logger.debug(TAG, "MEDIA_UPDATED !!!!!!!!!!" + media!!)
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + mediaSession!!.getSessionId())
                if (!media!!.isLocalHeld) {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + mediaSession!!.getSessionId())
                    broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.MEDIA_UPDATED, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
                }
            }
            CallEventType.RINGING -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + mediaSession!!.getSessionId())
                Logger.debug(TAG, "!!!!!Ringing start " + System.currentTimeMillis())
                Logger.debug(TAG, "!!!!!Ringing stop" + System.currentTimeMillis())
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.RINGING, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
            }
            CallEventType.EARLY_MEDIA -> {
                if (MediaType.isAudioOrVideo(mediaType)) {
                    // startForegroundService does nothing while one is marked started, so the
                    // ringing or dialing notification is stopped first and the in-call one, with a
                    // different id, replaces it. CONNECTED does the same.
                    stopForegroundService()
                    val incallInformation = ZangiApplication.getContext().getString(R.string.string_incall)
                    startForegroundService(19833898, R.drawable.call_notification_icon, incallInformation)
                }
            }
            CallEventType.CONNECTED -> {
                // Incoming sessions stop ringback and outgoing ones stop tones. The broadcast goes
                // out before the notification swap.
                if (mediaSession!!.isIncoming) {
                    engine.getAudio().stopRingback()
                } else {
                    engine.getTones().stopTones()
                }
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.CONNECTED, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))

                if (MediaType.isAudioOrVideo(mediaType)) {
                    stopForegroundService()
                    val incallInformation = ZangiApplication.getContext().getString(R.string.string_incall)
                    startForegroundService(19833898, R.drawable.call_notification_icon, incallInformation)
                }
            }
            CallEventType.AUDIO -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + mediaSession!!.getSessionId())
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.AUDIO, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
            }
            CallEventType.RESULT_CALL -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + mediaSession.getSessionId())
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.RESULT_CALL, mediaSession.media, args!!.info, mediaSession.buildUi()))
            }
            CallEventType.INFO -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + mediaSession!!.getSessionId())
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.INFO, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
            }
            CallEventType.POOR_CONNECTION -> {
                val media = AvSession.findSession(args!!.getSessionId())
                if (!media!!.isLocalHeld) {
                    broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.POOR_CONNECTION, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
                }
            }
            CallEventType.VIDEO_ON -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args!!.info)
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.VIDEO_ON, mediaSession.media, args!!.info, mediaSession.buildUi()))
            }
            CallEventType.BUSY -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + mediaSession!!.getSessionId())
                // The session is closed before the busy tone plays; the broadcast afterwards still
                // reads media and UI data from the same session object.
                AvSession.closeAndRelease(mediaSession)
                if (MediaType.isAudioOrVideo(mediaType)) {
                    engine.getTones().stopTones()
                    engine.getAudio().stopRingback()
                    engine.getAudio().playBusyTone()
                }

                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.BUSY, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
            }
            CallEventType.NOCREDIT -> {
                (NotificationEngine.getInstance() as NotificationEngine).cancelCallNotificationsIfOffline()
                engine.getTones().stopTones()
                AvSession.closeAndRelease(mediaSession)
                engine.getAudio().playOnce(R.raw.call_drop)
                engine.getAudio().stopPlayback()
                engine.getAudio().resetAudioRoute()
                engine.getAudio().releaseAudio()

                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.NOCREDIT, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
            }
            CallEventType.NOT_FOUND -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + mediaSession!!.getSessionId())
                // For NOT_FOUND, REQUEST_TIME_OUT and the OTHER, SERVER_FAILURE and UNAVAILABLE
                // group, teardown and clearing FLAG_DISMISS_KEYGUARD on the main window happen
                // only for audio or video media. The UI event is broadcast for any media.
                if (MediaType.isAudioOrVideo(mediaType)) {
                    AvSession.closeAndRelease(mediaSession)
                    engine.getTones().stopTones()
                    engine.getAudio().stopRingback()

                    engine.getAudio().resetAudioRoute()
                    engine.getAudio().playOnce(R.raw.call_drop)
                    engine.getAudio().stopPlayback()
                    engine.getAudio().releaseAudio()

                    if (engine.getMainActivity() != null) {
                        val activity = engine.getMainActivity()
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }

                    ZangiMainApplication.releasePowerLock()
                    stopForegroundService()
                }
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.NOT_FOUND, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
            }
            CallEventType.FAILED -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + mediaSession!!.getSessionId())
                AvSession.closeAndRelease(mediaSession)
                engine.getAudio().stopRingtone()
                engine.getAudio().stopRingback()
                engine.getTones().stopTones()

                engine.getAudio().playOnce(R.raw.call_drop)
                engine.getAudio().stopPlayback()
                engine.getAudio().resetAudioRoute()
                engine.getAudio().releaseAudio()

                ZangiMainApplication.releasePowerLock()

                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.FAILED, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))

            }
            CallEventType.TERMWAIT, CallEventType.TERMINATED -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + mediaSession!!.getSessionId())
                AvSession.closeAndRelease(mediaSession)
                engine.getAudio().stopRingtone()
                engine.getAudio().stopRingback()
                engine.getTones().stopTones()

                engine.getAudio().resetAudioRoute()
                // With the headset flag set, the hang-up sound is skipped, but audio is still
                // reset and released.
                if (!mediaSession!!.isHeadsetFlag) {
                    engine.getAudio().playOnce(R.raw.hang_up)
                    engine.getAudio().stopPlayback()
                }
                engine.getAudio().releaseAudio()
                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.TERMINATED, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))

            }
            CallEventType.INCOMPLETEADDRESS -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + mediaSession!!.getSessionId())
                AvSession.closeAndRelease(mediaSession)
                engine.getAudio().stopRingtone()
                engine.getAudio().stopRingback()
                engine.getTones().stopTones()
                engine.getAudio().resetAudioRoute()
                if (!mediaSession!!.isHeadsetFlag) {
                    engine.getAudio().playOnce(R.raw.call_drop)
                    engine.getAudio().stopPlayback()
                }
                engine.getAudio().releaseAudio()
                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.INCOMPLETEADDRESS, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
            }
            CallEventType.REQUEST_TIME_OUT -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + mediaSession!!.getSessionId())
                if (MediaType.isAudioOrVideo(mediaType)) {

                    AvSession.closeAndRelease(mediaSession)
                    engine.getTones().stopTones()
                    engine.getAudio().stopRingback()
                    engine.getAudio().resetAudioRoute()
                    engine.getAudio().playOnce(R.raw.call_drop)
                    engine.getAudio().stopPlayback()
                    engine.getAudio().releaseAudio()
                    if (engine.getMainActivity() != null) {
                        val activity = engine.getMainActivity()
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    ZangiMainApplication.releasePowerLock()
                    stopForegroundService()
                }
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.REQUEST_TIME_OUT, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
            }

            CallEventType.OTHER, CallEventType.SERVER_FAILURE, CallEventType.UNAVAILABLE -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + mediaSession!!.getSessionId())
                if (MediaType.isAudioOrVideo(mediaType)) {
                    AvSession.closeAndRelease(mediaSession)
                    engine.getTones().stopTones()
                    engine.getAudio().stopRingback()

                    engine.getAudio().resetAudioRoute()
                    engine.getAudio().playOnce(R.raw.call_drop)
                    engine.getAudio().stopPlayback()
                    engine.getAudio().releaseAudio()
                    if (engine.getMainActivity() != null) {
                        val activity = engine.getMainActivity()
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    ZangiMainApplication.releasePowerLock()
                    stopForegroundService()
                }

                // One branch serves three engine events. The UI type is picked by identity
                // comparison of the event type, with SERVER_FAILURE as the remaining case.
                if (args!!.getEventType() === CallEventType.UNAVAILABLE) {
                    broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.UNAVAILABLE, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
                } else if (args!!.getEventType() === CallEventType.OTHER) {
                    broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.OTHER, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
                } else {
                    broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.SERVER_FAILURE, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
                }


            }
            CallEventType.NO_AUDIO -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + mediaSession!!.getSessionId())
                AvSession.closeAndRelease(mediaSession)
                engine.getAudio().stopRingtone()
                engine.getAudio().stopRingback()
                engine.getTones().stopTones()

                engine.getAudio().playOnce(R.raw.call_drop)
                engine.getAudio().stopPlayback()
                engine.getAudio().resetAudioRoute()
                engine.getAudio().releaseAudio()

                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.NO_AUDIO, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))

            }
            CallEventType.CLOSE_CALL_RESULT -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + mediaSession!!.getSessionId())
                AvSession.closeAndRelease(mediaSession)
                engine.getAudio().stopRingback()
                engine.getTones().stopTones()

                engine.getAudio().playOnce(R.raw.call_drop)
                engine.getAudio().stopPlayback()
                engine.getAudio().resetAudioRoute()
                engine.getAudio().releaseAudio()

                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.CLOSE_CALL_RESULT, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))

            }
            CallEventType.CLOSE_ANSWERING -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + mediaSession!!.getSessionId())
                AvSession.closeAndRelease(mediaSession)
                engine.getAudio().stopRingback()
                engine.getTones().stopTones()

                engine.getAudio().playOnce(R.raw.call_drop)
                engine.getAudio().stopPlayback()
                engine.getAudio().resetAudioRoute()
                engine.getAudio().releaseAudio()

                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                // Outgoing and incoming sessions get distinct UI events for the same engine event.
                if (!mediaSession!!.isIncoming()) {
                    broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.CLOSE_ANSWERING_OUTGOING, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
                } else {
                    broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.CLOSE_ANSWERING_INCOMING, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
                }

            }
            CallEventType.LOCAL_HOLD_OK -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + mediaSession!!.getSessionId())
                engine.getAudio().resetAudioRoute()
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.LOCAL_HOLD_OK, mediaSession!!.media, args!!.info, mediaSession!!.buildUi()))
            }
            CallEventType.LOCAL_RESUME_OK -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + mediaSession.getSessionId())
                // On resume confirmation, hold music and mute start only if the session still
                // reports isHeld.
                if (mediaSession.isHeld) {
                    engine.getAudio().playLoop(R.raw.hold)
                    engine.getAudio().muteAudio()
                }
                broadcastUIEvent(ZangiUIEventArgs(args!!.getSessionId(), UiEventType.LOCAL_RESUME_OK, mediaSession.media, args!!.info, mediaSession.buildUi()))
            }
        }
    }

    /**
     * Guarded by foregroundServiceStarted, so only the first start posts a notification; later
     * starts are ignored until stopForegroundService clears the flag. Example: INCOMING posts with
     * its id, a repeated INCOMING does nothing, and CONNECTED stops that notification and starts
     * the in-call one.
     */
    fun startForegroundService(id: Int, ticker: Int, info: String) {
        if (!foregroundServiceStarted) {
            Logger.debug(TAG, "startOnForegroundService OK")
            foregroundServiceStarted = true
            (NotificationEngine.getInstance() as NotificationEngine).postSimpleNotification(id, ticker, info)
        }
    }

    /**
     * Cancels call notifications only when a start was recorded, so a run of teardown events
     * reaches the notification engine at most once.
     */
    fun stopForegroundService() {
        if (foregroundServiceStarted) {
            Logger.debug(TAG, "stopOnForegroundService OK")
            foregroundServiceStarted = false
            val notificationEngine = NotificationEngine.getInstance() as NotificationEngine
            notificationEngine.cancelCallNotifications()
        }
    }

    /**
     * Sent as a sticky broadcast, which the system keeps after delivery, so a receiver that
     * registers later for this action still gets the latest UI event. Each call replaces the kept
     * one.
     */
    private fun broadcastUIEvent(uiEvent: ZangiUIEventArgs) {
        val intent = Intent("com.simusamobi.voip.ACTION_UI_EVENT")
        intent.putExtra(ZangiUIEventArgs.EXTRA_UI_EVENT, uiEvent)
        ZangiApplication.getContext()!!.sendStickyBroadcast(intent)
    }

    /**
     * Null args only log a warning; any real network change makes the notification engine run init
     * again.
     */
    override fun onNetworkChange(args: ZangiNetworkChangeEventArgs?) {
        if (args == null) {
            Logger.warn(TAG, "Invalid event args")
            return
        }

        (NotificationEngine.getInstance() as NotificationEngine).init()
    }

    /** Set when the open chat's messages must be read again when its screen is shown next (ConversationFragment). */
    var isRefreshNeeded: Boolean = false
}
