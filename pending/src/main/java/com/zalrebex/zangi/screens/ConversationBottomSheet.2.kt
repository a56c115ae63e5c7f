package com.zalrebex.zangi.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.utils.ViewUtils
import com.simusamobi.voip.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.wrapContent
import java.io.IOException
import java.lang.ref.WeakReference

class ConversationBottomSheet : LinearLayout, ReplyView.BottomSheetCallback {
    private var messageInput: PasteEditText? = null
    private var sendTextContainer: RelativeLayout? = null
    private var centralContainer: RelativeLayout? = null
    var contactButton: ImageView? = null
    var locationBtn: ImageView? = null
    var transferFunctional: ImageView? = null
    var takePhotoBtn: ImageView? = null
    var sendButton: ImageView? = null
    private var emotionsButton: ImageView? = null
    var openMenuContainerBtn: ImageView? = null
    var openMenuContainerBtnBackground: ImageView? = null
    var micBackground: ImageView? = null
    var delegate: WeakReference<BottomSheetDelegate>? = null
    var _voiceRecordVisualizerContainer: LinearLayout? = null
    var isLeftHanded: Boolean = false
    private var isRtl: Boolean = false
    var deleteVoice: ImageView? = null
    var audioWaveView: AudioWaveView? = null
    var playVoiceFile: ImageView? = null
    var voiceTimeText: TextView? = null
    var sendImageVoice: ImageView? = null
    var recordCancel: RelativeLayout? = null
    var recordCancelText: TextView? = null
    var sendVoiceLayout: RelativeLayout? = null

    fun getVoiceRecordVisualizerContainer(): LinearLayout {
        if (_voiceRecordVisualizerContainer == null) {
            createVoiceRecordVisualizerContainer(context!!)
        }
        return _voiceRecordVisualizerContainer!!
    }

    fun createVoiceRecordVisualizerContainer(context: Context) {
        _voiceRecordVisualizerContainer = LinearLayout(context)
        _voiceRecordVisualizerContainer!!.orientation = LinearLayout.HORIZONTAL
        _voiceRecordVisualizerContainer!!.id = R.id.visualizer_container
        _voiceRecordVisualizerContainer!!.visibility = View.GONE
        _voiceRecordVisualizerContainer!!.setPadding(
            DimenUtils.dpToPx(15), DimenUtils.dpToPx(2),
            DimenUtils.dpToPx(15), DimenUtils.dpToPx(2)
        )
        _voiceRecordVisualizerContainer!!.isClickable = true
        val layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(36))
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        _voiceRecordVisualizerContainer!!.layoutParams = layoutParams

        createPlayVoiceView(context)

        createAudioWaveView(context)

        createVoiceTimeView(context)

        sendTextContainer!!.addView(_voiceRecordVisualizerContainer)
    }

    fun getAudioWaveViewWidth(): Int {
        return sendTextContainer!!.width - playVoiceFile!!.width - DimenUtils.dpToPx(100)
    }

    fun createPlayVoiceView(context: Context) {
        playVoiceFile = ImageView(context)
        playVoiceFile!!.id = R.id.play_voice_view
        playVoiceFile!!.setImageResource(R.drawable.play_voice)
        if (isRtl) {
            playVoiceFile!!.setPadding(DimenUtils.dpToPx(10), DimenUtils.dpToPx(8), 0, DimenUtils.dpToPx(8))
        } else {
            playVoiceFile!!.setPadding(DimenUtils.dpToPx(0), DimenUtils.dpToPx(8), DimenUtils.dpToPx(10), DimenUtils.dpToPx(8))
        }
        playVoiceFile!!.onClick(handler = ShowPauseVoiceAction(this, context))
        val layoutParams = LinearLayout.LayoutParams(DimenUtils.dpToPx(30), LayoutParams.MATCH_PARENT)
        layoutParams.weight = 1f
        playVoiceFile!!.layoutParams = layoutParams
        _voiceRecordVisualizerContainer!!.addView(this.playVoiceFile)
    }

    fun createAudioWaveView(context: Context) {
        audioWaveView = AudioWaveView(context)
        audioWaveView!!.id = R.id.visualizer_audio_wave_view
        audioWaveView!!.setBackgroundColor(context.resources.getColor(R.color.color_white))
        audioWaveView!!.setChunkHeight(DimenUtils.dpToPx(20))
        audioWaveView!!.setChunkWidth(DimenUtils.dpToPx(2))
        audioWaveView!!.setMinChunkHeight(DimenUtils.dpToPx(2))
        audioWaveView!!.setChunkSpacing(DimenUtils.dpToPx(1))
        audioWaveView!!.onClick(handler = AudioWaveUpdateCoroutine(this, context))
        audioWaveView!!.setOnProgressListener(object : AudioWaveView.OnProgressListener {
            override fun onProgressChanged(f1: Float, b1: Boolean) {

            }

            override fun onProgressStart(f1: Float) {
                playVoiceFile!!.setImageResource(R.drawable.play_voice)
            }

            override fun onProgressEnd(f1: Float) {
                delegate?.get()?.onAudioWaveUpdate(audioWaveView!!)
            }

        })
        val layoutParams = LinearLayout.LayoutParams(getAudioWaveViewWidth(), context.dip(30))
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.weight = 5f
        audioWaveView!!.layoutParams = layoutParams
        _voiceRecordVisualizerContainer!!.addView(this.audioWaveView)
    }

    fun createVoiceTimeView(context: Context) {
        voiceTimeText = TextView(context)
        voiceTimeText!!.id = R.id.visualizer_audio_time
        voiceTimeText!!.text = "00:00"
        voiceTimeText!!.gravity = Gravity.CENTER_VERTICAL
        voiceTimeText!!.maxLines = 1
        voiceTimeText!!.textSize = 15f
        voiceTimeText!!.setTextColor(context.resources.getColor(R.color.color_black))
        if (isRtl) {
            voiceTimeText!!.setPadding(0, DimenUtils.dpToPx(5), DimenUtils.dpToPx(10), DimenUtils.dpToPx(5))
        } else {
            voiceTimeText!!.setPadding(DimenUtils.dpToPx(10), DimenUtils.dpToPx(5), 0, DimenUtils.dpToPx(5))
        }
        val layoutParams = LinearLayout.LayoutParams(wrapContent, matchParent)
        voiceTimeText!!.layoutParams = layoutParams
        _voiceRecordVisualizerContainer!!.addView(voiceTimeText)
    }

    fun fadeInView(view: View?) {
        if (view == null) return
        ViewUtils.createAlphaAnimator(view, view.alpha, 1f, 200L).start()

    }

    private fun fadeOutView(view: View?) {
        if (view == null) return
        ViewUtils.createAlphaAnimator(view, view.alpha, 0f, 200L).start()
    }

    fun showRecordBottomView() {
        recordBottomView.alpha = 1f
        recordBottomView.visibility = View.VISIBLE
        recordCancelText!!.post {
            // Slides the cancel hint in from the side the user's hand is on
            if (isLeftHanded) {
                val x = ViewUtils.createTranslationXAnimator(recordCancelText, -500f, 0f, 100L)
                x.interpolator = AccelerateDecelerateInterpolator()
                x.start()
            } else {
                val width = recordCancelText!!.width.toFloat()
                val x = ViewUtils.createTranslationXAnimator(recordCancelText, width, 0f, 100L)
                x.interpolator = AccelerateDecelerateInterpolator()
                x.start()
            }
        }
        fadeOutView(menuBtnContainer)
        fadeOutView(openMenuContainerBtn)
        fadeOutView(centralContainer)
    }

    fun showMenuBottomView() {
        recordBottomView.visibility = View.GONE
        getVoiceRecordVisualizerContainer().visibility = View.GONE
        fadeInView(menuBtnContainer)
        fadeInView(openMenuContainerBtn)
        fadeInView(centralContainer)
    }

    fun showMenuBtnContainer() {
        menuBtnContainer.visibility = View.VISIBLE
    }

    fun hideMenuBtnContainer() {
        menuBtnContainer.visibility = View.GONE
    }

    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        recordBottomView.visibility = View.GONE
        getVoiceRecordVisualizerContainer().visibility = View.VISIBLE
        audioWaveView!!.setRawData(amplitudes)
        messageInput!!.visibility = View.GONE
        emotionsButton!!.visibility = View.GONE
        openMenuContainerBtn!!.visibility = View.GONE
        deleteVoice!!.visibility = View.VISIBLE
        voiceTimeText!!.text = totalTime
    }

    interface BottomSheetDelegate {

        @Throws(IOException::class)
        fun onAudioWaveStart(audioWaveView: AudioWaveView)

        fun onAttachmentMenuOpened()

        fun onAttachmentClosed()
        fun onEditModeChanged(isEdit: Boolean)
        fun onKeyboardShown()
        fun onGifPanelShown()
        fun onGifPanelHidden()
        fun onMenuAnimationEnd()
        fun getGifLayout(): GifLinearLayout
        fun onAudioWaveUpdate(audioWaveView: AudioWaveView)
        fun getCount(): Int

        fun cancelRecording(audioWaveView: AudioWaveView)
        fun onTakePhotoClick()
        fun onLocationClick()
        fun onTransferClick()
        fun onContactClick()
        fun onSendClick()
        fun onEmotionsClick()
        fun onOpenMenuClick()
        fun onDeleteVoiceClick()
        fun onSendVoiceClick()
        fun onRecordCancel()
    }

    enum class InputMode {
        SMILEY,
        KEYBOARD
    }
}
