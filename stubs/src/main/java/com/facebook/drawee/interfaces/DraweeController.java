// Stand-in for Fresco's drawee (not used from its AARs here): what loads an image into a SimpleDraweeView.
package com.facebook.drawee.interfaces;

import android.graphics.drawable.Animatable;

public interface DraweeController {
    /** The shown image when it animates (e.g. a GIF the framework decodes as animated), else null. */
    Animatable getAnimatable();
}
