// Stand-in for the Android Support Library's CompoundButtonCompat (support-v4 r7 lacks it); hands on to CompoundButton.
package android.support.v4.widget;

import android.content.res.ColorStateList;
import android.widget.CompoundButton;

public class CompoundButtonCompat {

    public static void setButtonTintList(CompoundButton button, ColorStateList tint) {
        button.setButtonTintList(tint);
    }
}
