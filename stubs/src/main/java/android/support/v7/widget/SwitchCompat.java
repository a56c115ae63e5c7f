// Stand-in for the Android Support Library's SwitchCompat (not served by any registry here): the framework's android.widget.Switch.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library's SwitchCompat, this is an android.widget.Switch.
 */
public class SwitchCompat extends android.widget.Switch {

    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
