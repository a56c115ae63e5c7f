// Stand-in for Fresco's image pipeline (not used from its AARs here): a request for the image a Uri names.
package com.facebook.imagepipeline.request;

import android.net.Uri;

import java.io.File;

public class ImageRequest {
    private final Uri sourceUri;

    private ImageRequest(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public static ImageRequest fromFile(File file) {
        return file == null ? null : fromUri(Uri.fromFile(file));
    }

    public static ImageRequest fromUri(String uri) {
        return uri == null || uri.length() == 0 ? null : fromUri(Uri.parse(uri));
    }

    public static ImageRequest fromUri(Uri uri) {
        return uri == null ? null : new ImageRequest(uri);
    }

    public Uri getSourceUri() {
        return sourceUri;
    }
}
