/*
 * Serves one pager page per message in the list: getCount is the list size, getItem builds a new
 * MediaPreviewFragment for the message at that position with the shared image loader, and getFile
 * returns that same message by position.
 */
package com.zalrebex.zangi.mediabrowser

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.image.ImageLoader

/**
 * Adapts [ZangiMessage] items to pages of [MediaPreviewFragment].
 *
 * @property zangiFiles Message list to adapt to.
 */
class MediaPagerAdapter(fm: FragmentManager, private val zangiFiles: ArrayList<ZangiMessage>, private val imageLoader: ImageLoader) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        return zangiFiles.size
    }

    override fun getItem(position: Int): Fragment {
        return MediaPreviewFragment.create(zangiFiles[position], imageLoader)
    }

    fun getFile(position: Int): ZangiMessage {
        return zangiFiles[position]
    }
}
