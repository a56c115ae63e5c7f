package com.zalrebex.zangi.screens

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.EmoticonHelper
import com.zalrebex.zangi.utils.setTextWithSpans
import com.simusamobi.voip.R
import org.jetbrains.anko.b.a.onClick
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.n
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

// This file holds one section of the ConversationBottomSheet class. It covers the
// menu-button and edit-message layouts, text-input handling and the edited message.
// Members used here but declared elsewhere in the class:
// companion object: private val OPEN_MENU_BUTTON_CORRECTION_ANGLE: Float
// companion object: private val TAG: String
// fun setText(value: CharSequence)
// fun sendAndVoiceButtonsVisibility(visible: Boolean)
// fun createTypingChecker()
class ConversationBottomSheet : LinearLayout, ReplyViewListener {
    private var centralContainer: RelativeLayout? = null
    private var centerContainerLayout: LinearLayout? = null
    private var contactButton: ImageView? = null
    private var galleryBtn: ImageView? = null
    private var takePhotoBtn: ImageView? = null
    private var locationBtn: ImageView? = null
    private var transferFunctional: ImageView? = null

    private val GENERAL_LAYOUT_HEIGHT: Int

    private var sendVoiceLayout: RelativeLayout? = null
    private var messageInput: PasteEditText? = null
    private var _menuBtnContainer: LinearLayout? = null
    private var isLeftHanded = false

    private var _editMessageContainer: RelativeLayout? = null
    private var _editedMessage: ZangiMessage? = null
    private var emotionsButton: ImageView? = null

    private var deletedEmojiCount: Int = 0
    private var mSmileLength: Int = 0
    private var fireAfterChange: Boolean = false

    var editedMessage: ZangiMessage?
        get() = _editedMessage
        set(message) {
            _editedMessage = message
            if (_editedMessage == null) {
                setText("")
                messageInput!!.tag = ""
                editMessageContainer.visibility = View.GONE
            } else {
                editMessageContainer.visibility = View.VISIBLE
                val text = _editedMessage!!.msg
                val builder = SpannableStringBuilder()
                if (EmoticonHelper.appendSmileySpans(text, builder, context!!.resources)) {
                    messageInput.setTextWithSpans(builder, null, TextView.BufferType.SPANNABLE)
                    messageInput?.append(" ")
                } else {
                    setText(text)
                }
            }
        }

    val editMessageContainer: RelativeLayout
        get() {
            if (_editMessageContainer == null) {
                createEditMessageLayout(context!!)
            }
            return _editMessageContainer!!
        }

    // Remembers the length of the emoticon in front of the cursor so that the
    // following text change can remove it as a whole.
    fun messageInputBeforeTextChanged(s: CharSequence?, start: Int, count: Int) {
        mSmileLength = 0
        if (start - count > 0) {
            val selectionStart = messageInput!!.selectionStart
            if (selectionStart == s!!.length) {
                mSmileLength = EmoticonHelper.trailingSmileyLength(s.toString())
            } else {
                mSmileLength = EmoticonHelper.trailingSmileyLength(s.subSequence(0, selectionStart).toString())
            }
        }
        deletedEmojiCount = start
    }

    fun messageInputAfterTextChanged(s: Editable?) {
        if (mSmileLength != 0) {
            if (s != null && s.isNotEmpty()) {
                fireAfterChange = false
                val start = messageInput!!.selectionStart - (mSmileLength - 1)
                val end = messageInput!!.selectionStart
                if (start >= 0) {
                    if (!ZangiEngine.getInstance().isEmojiPopUpShown && deletedEmojiCount == 1) {
                        messageInput?.text?.delete(start, end)
                    }
                }
                ZangiEngine.getInstance().setEmojiPopUpShown(false)
                fireAfterChange = true
            }
        }
    }

    fun messageInputOnTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if ((this.messageInput?.text.toString()).length > 15000) {
            var subString = (this.messageInput?.text.toString())
            subString = subString.substring(0, 15000)
            setText(subString)
            this.messageInput?.setSelection(this.messageInput?.text.toString().length)
            Toast.makeText(context, context?.resources?.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            return
        }
        val editable = this.messageInput!!.text
        if (editable.length != 0) {
            createTypingChecker()
        }
        if ((s != null) && (s.isNotEmpty())) {
            sendAndVoiceButtonsVisibility(true)
        } else {
            sendAndVoiceButtonsVisibility(false)
        }
    }

    fun createMenuBtnContainer(context: Context) {
        val view: View = context.linearLayout {
            this.id = R.id.menu_btn_container

            this.backgroundColor = resources.getColor(R.color.color_white)
            this.orientation = LinearLayout.HORIZONTAL
            this.minimumHeight = dip(GENERAL_LAYOUT_HEIGHT)
            this.visibility = View.GONE
            this.weightSum = 5f
            this.gravity = Gravity.CENTER

            val params = LinearLayout.LayoutParams(matchParent, wrapContent)
            params.gravity = Gravity.CENTER_VERTICAL
            layoutParams = params


            if (!isLeftHanded) {
                this.linearLayout {
                    backgroundColor = resources.getColor(R.color.color_gray)
                }.lparams(dimen(R.dimen.horizontal_line_height), dimen(R.dimen.layout_height_28d))
            }

            galleryBtn = imageView {
                id = R.id.gallery_btn
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_gallery
                onClick(handler = DelegateICallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            takePhotoBtn = imageView {
                id = R.id.take_photo_btn
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_camera
                onClick(handler = DelegateGCallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            locationBtn = imageView {
                id = R.id.location_btn
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_location
                onClick(handler = DelegateHCallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            transferFunctional = imageView {
                id = R.id.transfer_functional
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_tab_tiuter_unselected
                onClick(handler = DelegateHPlainCallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            contactButton = imageView {
                id = R.id.location_btn
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_contact
                onClick(handler = DelegateLCallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            if (isLeftHanded) {
                this.linearLayout {
                    backgroundColor = resources.getColor(R.color.color_gray)
                }.lparams(dimen(R.dimen.horizontal_line_height), dimen(R.dimen.layout_height_28d))
            }
        }
        _menuBtnContainer = view as LinearLayout
        centralContainer!!.addView(_menuBtnContainer)
    }

    fun enableDisableButtons(enable: Boolean) {
        emotionsButton?.isEnabled = enable
        transferFunctional?.isEnabled = enable
        messageInput?.isEnabled = enable
        sendVoiceLayout?.isEnabled = enable
        galleryBtn?.isEnabled = enable
        takePhotoBtn?.isEnabled = enable
        locationBtn?.isEnabled = enable
    }


    fun createEditMessageLayout(context: Context) {
        val view: View = context.relativeLayout {
            layoutParams = RelativeLayout.LayoutParams(matchParent, dimen(R.dimen.layout_height_28d))
            this.id = R.id.edit_message_container

            this.textView {
                this.id = R.id.edit_message_text
                this.gravity = Gravity.CENTER_VERTICAL
                n.a(this, dimen(R.dimen.padding_20_dp))
                n.c(this, 0)
                this.textSize = 14f
                textColor = resources.getColor(R.color.app_main_color)

                text = resources.getString(R.string.edit)

            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = matchParent) {
                topMargin = dimen(R.dimen.message_edit_bottom_top_margin)
            }

            this.imageView {
                id = R.id.edit_cancel_image
                imageResource = R.drawable.close_actions
                n.c(this, dip(11))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                onClick(handler = ClearEditedMessageAction(this@ConversationBottomSheet))
            }.lparams(width = wrapContent, height = wrapContent) {
                topMargin = dimen(R.dimen.message_edit_bottom_top_margin)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                if (Build.VERSION.SDK_INT >= 17) {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }
        }

        _editMessageContainer = view as RelativeLayout
        centerContainerLayout!!.addView(_editMessageContainer!!, 0)
    }

}
