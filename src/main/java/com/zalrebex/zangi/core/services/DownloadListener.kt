/*
 * Receives BackgroundDownloadManager results: thumbnail archive unpacked, or text of a non-zip
 * download.
 */
package com.zalrebex.zangi.core.services

interface DownloadListener {
    fun downloadCompeted()
    fun versionCheckFinished(result: String)
}
