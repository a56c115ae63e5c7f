/*
 * BackgroundDownloadManager implements this: three download starts plus registering the result
 * listener.
 */
package com.zalrebex.zangi.core.services

interface BackgroundDownloader {
    fun downloadScreen(screenDestination: String)
    fun downloadThumbnails()
    fun downloadSettings()
    fun setDelegate(delegate: DownloadListener)
}
