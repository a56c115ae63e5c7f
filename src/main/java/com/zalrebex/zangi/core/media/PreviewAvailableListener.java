package com.zalrebex.zangi.core.media;

/** Told when the camera preview surface is ready (MyProxyVideoProducerPreview.prevAvail). */
public abstract class PreviewAvailableListener implements PreviewListener {
    @Override
    public abstract void onPreviewAvailable();
}
