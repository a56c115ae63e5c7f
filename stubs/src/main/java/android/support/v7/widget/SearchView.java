// Stand-in for the Android Support Library's v7 SearchView (not served by any registry here): the framework's
// android.widget.SearchView. Its query field is made of the nested SearchAutoComplete type, and its field, edit
// frame and close button carry the app's ids R.id.search_src_text / search_edit_frame / search_close_btn.
package android.support.v7.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.simusamobi.voip.R;

public class SearchView extends android.widget.SearchView {

    public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
    }

    public static class SearchAutoComplete extends android.widget.SearchView.SearchAutoComplete {
        public SearchAutoComplete(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(new SupportInflaterContext(context), attrs);
        giveId("search_src_text", R.id.search_src_text);
        giveId("search_edit_frame", R.id.search_edit_frame);
        giveId("search_close_btn", R.id.search_close_btn);
    }

    private void giveId(String frameworkName, int appId) {
        View child = findViewById(getResources().getIdentifier(frameworkName, "id", "android"));
        if (child != null) {
            child.setId(appId);
        }
    }

    /** Hands the framework's SearchView an inflater that builds this class's SearchAutoComplete for its field. */
    private static final class SupportInflaterContext extends ContextWrapper {
        private LayoutInflater inflater;

        SupportInflaterContext(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
                return super.getSystemService(name);
            }
            if (inflater == null) {
                inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
                inflater.setFactory2(new LayoutInflater.Factory2() {
                    @Override
                    public View onCreateView(View parent, String tag, Context context, AttributeSet attrs) {
                        return onCreateView(tag, context, attrs);
                    }

                    @Override
                    public View onCreateView(String tag, Context context, AttributeSet attrs) {
                        return tag.equals("android.widget.SearchView$SearchAutoComplete")
                                ? new SearchAutoComplete(context, attrs) : null;
                    }
                });
            }
            return inflater;
        }
    }
}
