// Stand-in for the Android Support Library's NestedScrollView (support-v4 r7 lacks it): the framework's
// ScrollView, which scrolls its one child and takes part in nested scrolling.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView {

    public NestedScrollView(Context context) {
        this(context, null);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This needs API 21, unlike the library's NestedScrollView.
        setNestedScrollingEnabled(true);
    }
}
