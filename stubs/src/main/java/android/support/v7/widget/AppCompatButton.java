// Stand-in for the Android Support Library's AppCompatButton (not served by any registry here): the framework's android.widget.Button.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * There is no defStyleAttr constructor, unlike the library's.
 */
public class AppCompatButton extends android.widget.Button {

    public AppCompatButton(Context context) {
        super(context);
    }

    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
