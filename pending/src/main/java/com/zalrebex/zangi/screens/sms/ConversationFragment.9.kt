package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.BaseAdapter
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.utils.video.VideoConverter
import com.zalrebex.zangi.interfaces.ActionListener
import com.zalrebex.zangi.interfaces.ConversationCallback
import com.zalrebex.zangi.interfaces.ConversationObserver
import com.zalrebex.zangi.interfaces.ItemSelectionListener
import com.zalrebex.zangi.listeners.ScrollNotifier
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ScreenListener
import com.zalrebex.zangi.screens.contacts.CallTypeDialog
import com.zalrebex.zangi.screens.contacts.ContactsListFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R
import java.util.ArrayList

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener,
        ConversationCallback, ConversationObserver, ScrollNotifier.ScrollListener, ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate,
        ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener, ContactsListFragment.ContactSelectionListener, GifsFragment.GifCallback, ScreenListener,
        VoiceRecordFragment.VoiceRecordListener, ChatGalleryFragment.GallerySelectionListener, com.zalrebex.zangi.screens.widget.SearchToolbar.SearchListener {

    private var menuItem: MenuItem? = null
    private var menuItemVisible: Boolean = false
    private var menuItemEnabled: Boolean = false
    private var actionListener: ActionListener? = null
    private var isPanelBusy: Boolean = false
    private var attachment: ConversationFragment.AttachmentType? = null
    private var emotionsVisible: Boolean = false
    private var emojiVisible: Boolean = false
    lateinit var bottomSheet: ConversationBottomSheet
    private var currentFragment: Fragment? = null
    private val logTag12: String
    private val hideMode: Int
    private val chatButtonsSoundId: Int
    private val closePanelSoundId: Int
    private val fileRequestCode: Int
    private var closed: Boolean = false

    interface OnStateChangedListener {
        fun onStateChanged(state: Boolean)
    }

    enum class KeyboardState { OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE }

    private enum class AttachmentType {EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL }

    private enum class PanelAction { NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD }

    enum class MessageMenuButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    // Shows, swaps or hides the bottom panel that belongs to the chosen attachment type.
    private fun switchPanel(v: View?, newPanel: ConversationFragment.AttachmentType) {
        if (!this.isAdded) {
            return
        }
        val fragmentManager: FragmentManager?
        try {
            fragmentManager = this.childFragmentManager
        } catch (e: Exception) {
            Logger.e(this.logTag12, e.message)
            return
        }

        if (fragmentManager == null) {
            return
        }
        val transaction = fragmentManager.beginTransaction()
        var fragment: Fragment? = fragmentManager.findFragmentByTag(newPanel.name)
        var needToAddFragmentToTransaction = false
        if (fragment != null && fragment is ChatGalleryFragment) {
            (fragment as ChatGalleryFragment).onMenuAnimationEnd()
        }

        if (fragment == null) {
            needToAddFragmentToTransaction = true

            when (newPanel) {
                ConversationFragment.AttachmentType.EMOTIONS -> {

                    val smileyState = this.bottomSheet?.getKeyboardIsOpen()
                    val soundId = if (smileyState == true) chatButtonsSoundId else hideMode
                    playPanelSound(soundId)

                    fragment = Fragment.instantiate(this.activity as Context, ChatSmilesFragment::class.java.name)
                    val frg = fragment as ChatSmilesFragment
                    frg.listener = object : ChatSmilesFragment.StickerPanelListener {
                        override fun onStickerSelected(giphyResult: GiphyResult) {
                            onGiphyLongPress(giphyResult)
                        }

                        override fun onEmojiSelected(value: String?) {
                            if (value == null) {
                                return
                            }
                            performAction(3, null, "", 0, "", value, 0.0, 0.0)
                        }

                        override fun onTextInserted(smiley: SpannableStringBuilder) {
                            DimenUtils.insertText(this@ConversationFragment.bottomSheet.getMessageInput(), smiley, null)
                        }

                        override fun onPanelRefresh() {
                            this@ConversationFragment.bottomSheet.getMessageInput()!!.dispatchKeyEvent(
                                    KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        }

                        override fun onPageChanged(position: Int) {
                            if (position != 2) {
                                if (this@ConversationFragment.bottomSheet?.getGifState() != ConversationBottomSheet.GifState.NONE) {

                                    this@ConversationFragment.bottomSheet?.revertToHideState()
                                    this@ConversationFragment.bottomSheet?.removeGifPanel()

                                    this@ConversationFragment.bottomSheet?.getMessageInput()!!.requestFocus()
                                }
                            }
                        }
                    }


                    this@ConversationFragment.bottomSheet?.setKeyboardIsOpen(false)
                }
                ConversationFragment.AttachmentType.GALLERY -> {
                    val galleryState = !this.bottomSheet!!.getKeyboardIsOpen() && !this.isBottomViewVisible()
                    val galleryId = if (galleryState) hideMode else chatButtonsSoundId
                    playPanelSound(galleryId)

                    fragment = Fragment.instantiate(this.activity as Context, ChatGalleryFragment::class.java.name)
                    val galleryFragment = fragment as ChatGalleryFragment?
                    actionListener = galleryFragment
                    galleryFragment!!.setHost(this)
                }
                ConversationFragment.AttachmentType.LOCATION -> {
                    closeBottomSheet()

                    playPanelSound(chatButtonsSoundId)

                    Handler().postDelayed(Runnable { showLocationScreen() }, 100)
                }

                ConversationFragment.AttachmentType.CAMERA -> {
                    closeBottomSheet()
                    playPanelSound(chatButtonsSoundId)

                    val fragment1 = CallTypeDialog()
                    fragment1.setHeaderVisible(false)

                    val items = ArrayList<BottomSheetAdapter.SheetItem>()
                    items.add(BottomSheetAdapter.SheetItem(
                            R.drawable.ic_action_photo,
                            R.string.take_photo_title))

                    items.add(BottomSheetAdapter.SheetItem(
                            R.drawable.ic_action_video,
                            R.string.take_video_title))
                    val adapter = BottomSheetAdapter(this.activity as Context, items)
                    fragment1.setAdapter(adapter as BaseAdapter)
                    fragment1.setItemSelectionListener(object : ItemSelectionListener {
                        override fun onIndex(index: Int) {
                            this@ConversationFragment.applyPanelMode(this@ConversationFragment.panelMode)
                            when (index) {
                                0 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                                    this@ConversationFragment.closeBottomSheet()
                                    this@ConversationFragment.takePhoto()
                                }
                                1 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                                    val checker = VideoConverter.getInstance()
                                    if (!checker.isConverting()) {
                                        this@ConversationFragment.closeBottomSheet()
                                        this@ConversationFragment.takeVideo()
                                    } else {
                                        this@ConversationFragment.showMessageRes(R.string.is_on_another_process)
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    })

                    fragment1.show(childFragmentManager, newPanel.name)
                }

                ConversationFragment.AttachmentType.CONTACT -> {
                    closeBottomSheet()
                    checkContactsPermission()
                }

                ConversationFragment.AttachmentType.FILE_TRANSFER -> {
                    closeBottomSheet()

                    playPanelSound(chatButtonsSoundId)

                    val intent: Intent
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    } else {
                        intent = Intent(Intent.ACTION_GET_CONTENT)
                    }
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
                    startActivityForResult(intent, this.fileRequestCode)
                }
                ConversationFragment.AttachmentType.VOICE_RECORD -> {
                    fragment = Fragment.instantiate(this.activity as Context, VoiceRecordFragment::class.java.name)
                    (fragment as VoiceRecordFragment).setListener(this)
                }
                ConversationFragment.AttachmentType.KEYBOARD -> {

                    this.closed = false
                    registerLayoutListener()

                    if (isBottomViewVisible()) {
                        this.bottomSheet?.getMessageInput()!!.setOnTouchListener(null)
                        this.bottomSheet?.emotionsButton!!.isEnabled = false
                        showKeyboard2(this.bottomSheet?.getMessageInput())
                        playPanelSound(chatButtonsSoundId)

                    } else {
                        if (this.bottomSheet?.getKeyboardIsOpen() == false) {
                            playPanelSound(hideMode)
                        }
                    }

                   if (this.bottomSheet?.getGifState() == ConversationBottomSheet.GifState.SHOW) {
                        this.toggleGifPanel()
                    }

                }
                ConversationFragment.AttachmentType.HIDE_ALL -> {
                    if (this.bottomSheet?.getKeyboardIsOpen() == true) {
                        hideKeyboard(this.bottomSheet?.getMessageInput())
                    }
                    if (this.bottomSheet?.getGifState() != ConversationBottomSheet.GifState.NONE) {
                        this.bottomSheet?.rotateOpenMenuContainerBtn(ConversationBottomSheet.MenuButtonState.CLOSE, false)
                    }
                    playPanelSound(closePanelSoundId)
                }
            }
        } else {

            if (!this.isBottomViewVisible() && this.bottomSheet?.getKeyboardIsOpen() == false) {
                playPanelSound(hideMode)
            } else if (this.attachment === ConversationFragment.AttachmentType.GALLERY && this.isBottomViewVisible() && (newPanel === ConversationFragment.AttachmentType.HIDE_ALL || newPanel === ConversationFragment.AttachmentType.GALLERY)) {
                playPanelSound(closePanelSoundId)
            } else {
                playPanelSound(chatButtonsSoundId)
            }
        }

        if (newPanel != ConversationFragment.AttachmentType.KEYBOARD) {
            unregisterLayoutListener()
        }

        val changePanel = this.attachment != null && this.attachment === newPanel
        val viewShowedBefore = v != null && v.visibility == View.VISIBLE
        val fragmentExists = fragment != null
        var action = PanelAction.NONE
        if (!changePanel && !viewShowedBefore) {
            setTabIconActive(this.attachment, false)
            setTabIconActive(newPanel, true)
            action = PanelAction.SHOW
        } else if (changePanel && !viewShowedBefore) {
            setTabIconActive(this.attachment, false)
            setTabIconActive(newPanel, true)
            action = PanelAction.SHOW
        } else if (!changePanel && viewShowedBefore) {
            setTabIconActive(this.attachment, false)
            setTabIconActive(newPanel, true)
            action = if (newPanel == ConversationFragment.AttachmentType.KEYBOARD) {
                PanelAction.OPEN_KEYBOARD
            } else {
                PanelAction.DO_NOTHING
            }
        } else if (changePanel && viewShowedBefore) {
            setTabIconActive(this.attachment, false)
            setTabIconActive(newPanel, false)
            action = PanelAction.HIDE
        }

        if (this.currentFragment != null) {
            transaction.hide(this.currentFragment!!)
        }

        if (fragmentExists) {
            if (needToAddFragmentToTransaction) {
                transaction.add(R.id.bottom_view_fragment_holder, fragment!!, newPanel.name)
            }
            transaction.show(fragment!!)
            this.currentFragment = fragment
            this.animatePanel(v, action)
        } else if (viewShowedBefore) {
            if (action != PanelAction.OPEN_KEYBOARD) {
                this.animatePanel(v, PanelAction.HIDE)
            } else {
                this.animatePanel(v, action)
            }
        }
        transaction.commitAllowingStateLoss()
        this.attachment = newPanel
    }

    private fun animatePanel(panel: View?, action: PanelAction) {
        if (action == PanelAction.NONE || panel == null) {
            return
        }

        val fromYDelta: Float
        val toYDelta: Float
        val duration: Long


        when (action) {
            PanelAction.SHOW -> {

                fromYDelta = panel.getHeight().toFloat()
                toYDelta = 0.0f

                val window = this.activity?.getWindow()
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)


                hideKeyboard(this.bottomSheet?.getMessageInput())

                panel.visibility = View.VISIBLE
                duration = 200
            }
            PanelAction.HIDE -> {
                fromYDelta = 0.0f
                toYDelta = panel.getHeight().toFloat()
                duration = 100
                panel.visibility = View.GONE
            }
            PanelAction.OPEN_KEYBOARD -> {
                fromYDelta = 0.0f
                toYDelta = panel.getHeight().toFloat()
                duration = 500
            }
            else -> return
        }

        val translate = TranslateAnimation(0f, 0f, fromYDelta, toYDelta)
        translate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

                val window = this@ConversationFragment.activity?.getWindow()
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }

            override fun onAnimationEnd(animation: Animation) {
                if (action == PanelAction.OPEN_KEYBOARD) {
                    panel.visibility = View.GONE
                }
                val window = this@ConversationFragment.activity?.window
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

                val sheet = this@ConversationFragment.bottomSheet
                if (sheet != null) {
                    sheet.getEmotionsButton()?.setEnabled(true)
                }
                val sheet2 = this@ConversationFragment.bottomSheet
                if (sheet2 != null) {
                    sheet2.getMessageInput()?.setEnabled(true)
                }
                val sheet3 = this@ConversationFragment.bottomSheet
                if (sheet3 != null) {
                    sheet3.getMessageInput()?.setOnTouchListener(this@ConversationFragment.touchListener)
                }

            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        translate.setDuration(duration)
        panel.startAnimation(translate)
    }

    private fun setTabIconActive(attachmentType: ConversationFragment.AttachmentType?, active: Boolean) {
        if (attachmentType == null) {
            return
        }

        when (attachmentType) {
            ConversationFragment.AttachmentType.EMOTIONS -> if (active) {
                this@ConversationFragment.bottomSheet?.changeSmileyButtonState(ConversationBottomSheet.InputMode.KEYBOARD)
            } else {
                this@ConversationFragment.bottomSheet?.changeSmileyButtonState(ConversationBottomSheet.InputMode.SMILEY)
            }
            ConversationFragment.AttachmentType.GALLERY -> if (active) {
                this@ConversationFragment.bottomSheet?.getGalleryBtn()!!.setImageResource(R.drawable.conversation_gallery_active)
            } else {
                this@ConversationFragment.bottomSheet?.getGalleryBtn()!!.setImageResource(R.drawable.conversation_gallery)
            }
            ConversationFragment.AttachmentType.VOICE_RECORD -> if (active) {
                bottomSheet?.getSendVoiceLayout()!!.setBackgroundResource(0)
                bottomSheet?.getSendImageVoice()!!.setImageResource(R.drawable.mic_icon_active)
            } else {
                bottomSheet?.getSendVoiceLayout()!!.setBackgroundResource(R.drawable.mic_icon_background)
                bottomSheet?.getSendImageVoice()!!.setImageResource(R.drawable.mic_icon)
            }
            else -> {
            }
        }
    }

    companion object
}
