package com.zalrebex.zangi.screens

import android.content.Context
import android.os.Build
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R
import java.io.IOException
import java.lang.ref.WeakReference
import org.jetbrains.anko.b.a.a
import org.jetbrains.anko.m

class ConversationBottomSheet(context: Context) : LinearLayout(context), ReplyView.BottomSheetCallback {
	private var _bottomSearchView: RelativeLayout? = null
	private var _clearGifButton: ImageView? = null
	private var _gifsLinearLayout: GifLinearLayout? = null
	private var centralContainer: RelativeLayout? = null
	private var emotionsButton: ImageView? = null
	private var messageInput: PasteEditText? = null
	private var micBackground: ImageView? = null
	private var sendButton: ImageView? = null

	lateinit var searchArrowUp: ImageView
		private set

	lateinit var searchArrowDown: ImageView
		private set

	private fun createSearchArrowUpImageView(context: Context) {
		searchArrowUp = ImageView(context)
		searchArrowUp.id = R.id.search_arrow_up_blue
		searchArrowUp.setImageResource(R.drawable.ic_arrow_up_blue)
		searchArrowUp.setPadding(DimenUtils.dpToPx(20), 0, DimenUtils.dpToPx(20), 0)
		searchArrowUp.a { delegate?.get()?.onSearchUpClicked() }
		val params = RelativeLayout.LayoutParams(m.b(), m.a())
		params.addRule(RelativeLayout.CENTER_VERTICAL)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.addRule(RelativeLayout.START_OF, R.id.search_arrow_down_blue)
		} else {
			params.addRule(RelativeLayout.LEFT_OF, R.id.search_arrow_down_blue)
		}
		searchArrowUp.layoutParams = params
		_bottomSearchView!!.addView(searchArrowUp)
	}

	private fun createSearchArrowDownImageView(context: Context) {
		searchArrowDown = ImageView(context)
		searchArrowDown.id = R.id.search_arrow_down_blue
		searchArrowDown.setImageResource(R.drawable.ic_arrow_down_blue)
		searchArrowDown.a { delegate?.get()?.onSearchDownClicked() }
		val params = RelativeLayout.LayoutParams(m.b(), m.a())
		params.addRule(RelativeLayout.CENTER_VERTICAL)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.addRule(RelativeLayout.ALIGN_PARENT_END)
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
		}
		searchArrowDown.layoutParams = params
		_bottomSearchView!!.addView(searchArrowDown)
	}
	enum class MenuButtonState {
		PLUS,
		CLOSE
	}

	var delegate: WeakReference<BottomSheetDelegate>? = null

	fun changeToGifState(`val`: Boolean) {
		if (`val`) {
			showGifPannel()
		} else if (!`val`) {
			removeGifPanel()
		}
	}

	enum class GifState {
		NONE, SHOW, HIDE, REVERTED
	}

	private var _gifState = GifState.NONE
	private var isLeftHanded = false

	fun showGifPannel() {
		if (gifState != GifState.SHOW) {
			gifState = GifState.SHOW
			showGifLayout()
		}
	}

	fun showGifLayout() {
		unsendedText = ""
		showHideSendButton(false)
		if (_gifsLinearLayout != null) {
			if (gifsLinearLayout.tag == 0) {
				changeGifLayoutVisability(View.GONE)
			} else {
				changeGifLayoutVisability(View.VISIBLE)
			}
		}

		delegate?.get()?.onGifPanelShown()

		messageInput?.hint = context?.resources?.getString(R.string.conversation_hint_text_for_gifs)
		val params = centralContainer!!.layoutParams as RelativeLayout.LayoutParams
		val margin_right = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_gif_right_margin)
		if (isLeftHanded) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.marginStart = margin_right
			} else {
				params.leftMargin = margin_right
			}
		} else {
			params.setEndMargin(margin_right)
		}
		centralContainer!!.layoutParams = params
	}

	fun revertGifPanel() {
		if (gifState != GifState.NONE) {
			gifsLinearLayout.tag = 0
			unsendedText = ""
			gifState = GifState.REVERTED
			hideGifLayout()
			// reset the stored state directly, without going through the gifState setter
			_gifState = GifState.NONE
		}
	}

	fun removeGifPanel() {
		if (gifState != GifState.NONE) {
			unsendedText = ""
			gifState = GifState.NONE
			hideGifLayout()
		}
	}

	fun hideGifPanel() {
		if (gifState != GifState.HIDE) {
			gifState = GifState.HIDE
			hideGifLayout()
		}
	}

	private fun hideGifLayout() {
		showHideSendButton(true)
		changeGifLayoutVisability(View.GONE)
		removeView(gifsLinearLayout)
		messageInput?.hint = context?.resources?.getString(R.string.conversation_hint_text)
		val params = centralContainer!!.layoutParams as RelativeLayout.LayoutParams
		val margin_right = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
		if (isLeftHanded) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.marginStart = margin_right
			} else {
				params.leftMargin = margin_right
			}
		} else {
			params.setEndMargin(margin_right)
		}
		emotionsButton?.visibility = View.VISIBLE
		_clearGifButton?.visibility = View.GONE
		centralContainer!!.layoutParams = params

	}

	fun showHideSendButton(show: Boolean) {
		if (show) {
			fantasticGroup.visibility = View.VISIBLE
			val text = messageInput!!.text
			if (text.length > 0) {
				sendButton?.visibility = View.VISIBLE
				return
			} else {
				micBackground?.visibility = View.VISIBLE
			}
		} else {
			sendButton?.visibility = View.GONE
			micBackground?.visibility = View.GONE
			fantasticGroup.visibility = View.GONE
		}

	}


	enum class InputMode {
		SMILEY, KEYBOARD
	}

	fun changeSmileyButtonState(state: InputMode) {
		if (state == InputMode.KEYBOARD) {
			emotionsButton!!.setImageResource(R.drawable.chat_keyboard)
		} else {
			emotionsButton!!.setImageResource(R.drawable.ic_stickerpanel_emoji)
		}
		emotionsButton?.tag = state
	}

	val rotateLeftAnim: Animation by lazy {
		AnimationUtils.loadAnimation(context, R.anim.fab_close)
	}

	val rotateRightAnim: Animation by lazy {
		AnimationUtils.loadAnimation(context, R.anim.fab_open)
	}

	val translateLeftAnim: Animation by lazy {
		AnimationUtils.loadAnimation(context, R.anim.fab_translate_left)
	}

	val translateRightAnim: Animation by lazy {
		AnimationUtils.loadAnimation(context, R.anim.fab_translate_right)
	}

	val alphaAnimHide: Animation by lazy {
		AnimationUtils.loadAnimation(context, R.anim.fab_alpha_hide)
	}

	val alphaAnimShow: Animation by lazy {
		AnimationUtils.loadAnimation(context, R.anim.fab_alpha_show)
	}

	lateinit var fantasticGroup: CustomViewGroup

	interface BottomSheetDelegate {
		val count2: Int

		val gifLayout: GifLinearLayout

		fun onGifPanelShown()

		fun onGifPanelHidden()

		fun onInputFocused()

		fun onKeyboardShown()

		fun onAttachmentOpened()

		fun onAttachmentClosed()

		fun onAttachClicked()

		fun onAttachmentMenuOpened()

		fun onGifHidden()

		fun onEmotionsClicked()

		fun onAttachPressed()

		fun onEditStarted()

		fun onGifClicked()

		fun onContactClicked()

		fun onSearchUpClicked()

		fun onSearchDownClicked()

		fun onEditModeChanged(isEditMode: Boolean)

		@Throws(IOException::class)
		fun onAudioWaveStart(mAudioWaveView: AudioWaveView)

		fun cancelRecording(mAudioWaveView: AudioWaveView?)

		fun onAudioWaveUpdate(mAudioWaveView: AudioWaveView)
	}

	companion object {
		private val TAG = ConversationBottomSheet::class.java.simpleName
		private val OPEN_MENU_BUTTON_CORRECTION_ANGLE = 45f
	}
}
