package com.zalrebex.zangi.screens

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.simusamobi.voip.R

import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk15.coroutines.onClick
import org.jetbrains.anko.wrapContent

class ConversationBottomSheet constructor(context: Context?) : LinearLayout(context), ReplyView.BottomSheetCallback {

    private var messageInput: PasteEditText? = null
    private var emotionsButton: ImageView? = null
    private var deleteVoice: ImageView? = null
    private lateinit var sendButton: ImageView
    private lateinit var sendImageVoice: ImageView
    private lateinit var micBackground: ImageView
    private var openMenuContainerBtn: ImageView? = null
    lateinit var fantasticGroup: CustomViewGroup
    private lateinit var sendVoiceLayout: RelativeLayout
    private lateinit var centralContainer: RelativeLayout
    private lateinit var centerContainerLayout: LinearLayout
    private var generalView: RelativeLayout? = null
    private var isLeftHanded = false
    private lateinit var sendTextContainer: RelativeLayout
    private lateinit var openMenuContainerBtnBackground: ImageView
    private val GENERAL_LAYOUT_HEIGHT: Int
    private val SEND_TEXT_CONTAINER_HEIGHT: Int

    fun hideVoicePlayView() {
        voiceRecordVisualizerContainer.visibility = View.GONE
        openMenuContainerBtn!!.visibility = View.VISIBLE
        messageInput!!.visibility = View.VISIBLE
        emotionsButton!!.visibility = View.VISIBLE
        deleteVoice!!.visibility = View.GONE
    }

    fun createBottomSheet(context: Context): RelativeLayout {
        generalView = context.relativeLayout {
            minimumHeight = dip(GENERAL_LAYOUT_HEIGHT)
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
            clipChildren = false

            centralContainer = relativeLayout {
                id = R.id.central_container
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    val sheetLeftMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
                    val sheetRightMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
                    // Left-handed layouts mirror the side margins
                    if (isLeftHanded) {
                        startMargin = sheetRightMargin
                        endMargin = sheetLeftMargin
                    } else {
                        endMargin = sheetRightMargin
                        startMargin = sheetLeftMargin
                    }
                }
                centerContainerLayout = linearLayout {
                    orientation = LinearLayout.VERTICAL
                    sendTextContainer = relativeLayout {
                        setBackgroundResource(R.drawable.conversation_edit_text_input_background)
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = dip(SEND_TEXT_CONTAINER_HEIGHT)
                        padding = dip(1)
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(8)
                        bottomMargin = dip(8)
                    }
                }.lparams(matchParent, wrapContent)
            }

            micBackground = imageView {
                id = R.id.mic_background
                backgroundColor = resources.getColor(R.color.color_white)
                minimumHeight = dip(44) // tap area
                minimumWidth = dip(44)
            }.lparams {
                if (isLeftHanded) {
                    alignParentEnd()
                    startMargin = dip(1)
                    endMargin = dip(-2)
                } else {
                    alignParentStart()
                    startMargin = dip(-2)
                    endMargin = dip(1)
                }
            }

            if (isLeftHanded) {
                openMenuContainerBtnBackground = imageView {
                    id = R.id.open_menu_container_background
                }.lparams(wrapContent, wrapContent) {
                    alignParentEnd()
                    minimumWidth = dip(40)
                    minimumHeight = dip(40)
                }
            }

            openMenuContainerBtn = imageView {
                id = R.id.open_menu_container_btn
                rotation = OPEN_MENU_BUTTON_CORRECTION_ANGLE
                scaleType = ImageView.ScaleType.CENTER
                setImageResource(R.drawable.close_actions)

                onClick(handler = ReplyRefreshCoroutine(this@ConversationBottomSheet, context))
            }.lparams(dip(44), dip(44)) {
                if (!isLeftHanded) {
                    alignParentStart()
                    startMargin = dip(3)
                } else {
                    alignParentEnd()
                    endMargin = dip(3)
                }
            }

            deleteVoice = imageView {
                id = R.id.open_menu_container_btn
                backgroundColor = resources.getColor(R.color.color_white)
                scaleType = ImageView.ScaleType.CENTER
                minimumWidth = dip(24)
                minimumHeight = dip(44)
                visibility = View.GONE
                setImageResource(R.drawable.delete_voice)

                isClickable = true
                isEnabled = true
                onClick(handler = DelegateNotifyCoroutine(this@ConversationBottomSheet, context))
            }.lparams(dip(24), dip(44)) {
                if (!isLeftHanded) {
                    alignParentStart()
                    startMargin = dip(14)
                } else {
                    alignParentEnd()
                    endMargin = dip(14)
                }
                centerVertically()
            }

            fantasticGroup = ankoView({ CustomViewGroup(it) }, theme = 0) {
                clipChildren = false
                sendVoiceLayout = relativeLayout {
                    id = R.id.send_voice
                    backgroundResource = R.drawable.mic_icon_background
                    onClick(handler = DelegateRefreshCoroutine(this@ConversationBottomSheet, context))
                }

                sendImageVoice = imageView {
                    id = R.id.send_voice
                    scaleType = ImageView.ScaleType.CENTER
                    setImageResource(R.drawable.mic_icon)
                }
            }.lparams(dip(36), dip(36)) {
                if (isLeftHanded) {
                    alignParentStart()
                    if (Build.VERSION.SDK_INT >= 17) {
                        this.addRule(RelativeLayout.START_OF, R.id.center_container)
                    } else {
                        this.addRule(RelativeLayout.LEFT_OF, R.id.center_container)
                    }
                    startMargin = dip(11)
                } else {
                    alignParentEnd()
                    endMargin = dip(11)
                    if (Build.VERSION.SDK_INT >= 17) {
                        this.addRule(RelativeLayout.END_OF, R.id.center_container)
                    } else {
                        this.addRule(RelativeLayout.RIGHT_OF, R.id.center_container)
                    }
                }
            }

            sendButton = imageView {
                id = R.id.send_button
                scaleType = ImageView.ScaleType.CENTER
                setImageResource(R.drawable.send)
                onClick(handler = ReplyClearCoroutine(this@ConversationBottomSheet, context))
                visibility = View.GONE
            }.lparams(dip(36), dip(36)) {
                if (isLeftHanded) {
                    alignParentStart()
                    if (Build.VERSION.SDK_INT >= 17) {
                        this.addRule(RelativeLayout.START_OF, R.id.center_container)
                    } else {
                        this.addRule(RelativeLayout.LEFT_OF, R.id.center_container)
                    }
                    startMargin = dip(11)
                } else {
                    alignParentEnd()
                    endMargin = dip(11)
                    if (Build.VERSION.SDK_INT >= 17) {
                        this.addRule(RelativeLayout.END_OF, R.id.center_container)
                    } else {
                        this.addRule(RelativeLayout.RIGHT_OF, R.id.center_container)
                    }
                }
            }
        }

        val layoutRoot = generalView!!
        layoutRoot.viewTreeObserver.addOnGlobalLayoutListener(CentralContainerLayoutListener(layoutRoot, this, context))

        return generalView!!
    }
}
