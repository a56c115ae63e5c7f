/*
 * Callback fired once a camera preview surface is ready.
 */
package com.zalrebex.zangi.core.media;

public interface PreviewListener {
	void onPreviewAvailable();
}
