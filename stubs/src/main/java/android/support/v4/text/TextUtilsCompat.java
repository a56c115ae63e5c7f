// Stand-in for the Android Support Library's TextUtilsCompat (support-v4 r7 lacks it); hands on to TextUtils.
package android.support.v4.text;

import android.text.TextUtils;
import java.util.Locale;

public class TextUtilsCompat {

    public static int getLayoutDirectionFromLocale(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
