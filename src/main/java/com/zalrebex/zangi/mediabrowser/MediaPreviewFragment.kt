/*
 * Shows one message's image filling the page. create puts the message into the fragment's
 * arguments under a fixed key and keeps the image loader in a plain field. onCreateView builds a
 * RelativeLayout that holds one FIT_CENTER ImageView and asks the loader to fill it from that
 * message. A fragment rebuilt by the fragment manager comes back without the field, so the loader
 * is then taken from the pager container.
 */
package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalrebex.zangi.callbacks.ResultCallback
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.image.ImageLoader
import com.simusamobi.voip.R

/**
 * [Fragment] represents Image item on ImagePreview.
 * It has companion object which used to create instance of imagePreview.
 */
class MediaPreviewFragment : Fragment() {

    /**
     * Both view fields are set by createLayout, and the image view is the target that onCreateView
     * hands to the loader.
     */
    private var rootLayout: RelativeLayout? = null
    private var imageView: ImageView? = null

    /**
     * Set only through create or the container fallback; while it stays null, no load is
     * requested.
     */
    private var imageLoader: ImageLoader? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // activity!! throws if the fragment has no attached activity when its view is made.
        val root: View = createLayout(activity!!)
        if (imageLoader == null) { // made anew by the fragment manager: the pager's own loader
            // The safe cast yields null when the container is missing or of another type, which
            // leaves the loader null.
            imageLoader = (container as? ViewPagerWithTouchListener)?.imageLoader
        }
        // arguments!! relies on create having set the bundle; the callback ignores the result.
        imageLoader?.loadImage(arguments!!.getSerializable(readMessageKey()), imageView, R.drawable.deletet_file, object : ResultCallback{
            override fun onResult(result: Any) {
            }

        })
        imageView?.setImageResource(arguments!!.getInt(readMessageKey()))
        return root
    }

    private fun createLayout(context: Context): RelativeLayout {
        // Создаем основной макет
        val rootLayout = RelativeLayout(context)
        this.rootLayout = rootLayout
        rootLayout.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        )

        // Добавляем ImageView
        val imageView = ImageView(context)
        this.imageView = imageView
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        rootLayout.addView(imageView)
        imageView.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        )

        return rootLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {

        /**
         * Argument key of the zangiMessage in this class
         */
        private const val messageKey = "zangi_message"

        /**
         * Creates instance of the class with the given message and image loader.
         */
        fun create(zangiMessage: ZangiMessage, imageLoader: ImageLoader): MediaPreviewFragment {
            // The loader goes on the instance rather than into the Bundle, so it does not survive
            // recreation by the fragment manager.
            val mediaPreviewFragment = MediaPreviewFragment()
            val bundle = Bundle()
            bundle.putSerializable(readMessageKey(), zangiMessage)
            mediaPreviewFragment.arguments = bundle
            mediaPreviewFragment.imageLoader = imageLoader
            return mediaPreviewFragment
        }

        /**
         * The write in create and the read in onCreateView both go through this, so they share one
         * key.
         */
        private fun readMessageKey(): String = messageKey
    }
}
