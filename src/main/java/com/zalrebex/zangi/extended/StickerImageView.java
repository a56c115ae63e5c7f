/*
 * Image view that also holds a static lookup, shared by all instances, from pack sticker ids to
 * drawable resource ids.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.widget.ImageView;

import com.simusamobi.voip.R;

import java.util.HashMap;
import java.util.Map;

public class StickerImageView extends ImageView {

    private static final String TAG = StickerImageView.class.getCanonicalName();

    private static Map<String, Integer> stickersMap = new HashMap<String, Integer>();

    public StickerImageView(Context context) {
        super(context);
    }

    public static int getStickerResourceId(String packStickerId) {
        Integer stickerId = stickersMap.get(packStickerId);
        // Unknown ids fall back to the notfound drawable, so callers never receive null.
        return stickerId == null ? R.drawable.notfound : stickerId;
    }
}
