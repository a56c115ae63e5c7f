// Stand-in for Fresco's image pipeline (not used from its AARs here): what is known of a loaded image.
package com.facebook.imagepipeline.image;

public interface ImageInfo {
    int getWidth();

    int getHeight();
}
