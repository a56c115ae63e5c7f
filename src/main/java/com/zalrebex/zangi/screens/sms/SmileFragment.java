/*
 * Shows a seven-column grid of smileys from a SmileyProvider in a RecyclerView built in code. When
 * an item is tapped, its text is turned into smiley spans and handed to OnSmileSelectedListener.
 */
package com.zalrebex.zangi.screens.sms;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrebex.zangi.adapter.SmileAdapter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.EmoticonHelper;
import com.zalrebex.zangi.utils.SmileyProvider;
import com.simusamobi.voip.R;

public class SmileFragment extends BaseScreenFragment implements SmileAdapter.OnItemClickListener {

    public interface OnSmileSelectedListener {
        void onSmileSelected(SpannableStringBuilder smile);
    }

    private static final String TAG = "ac";
    private SmileAdapter adapter;
    public OnSmileSelectedListener listener;

    /**
     * The tag and screen type are registered with the base fragment at construction, before any
     * view exists.
     */
    public SmileFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SMILE_GRID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new SmileAdapter(getActivity(), new SmileyProvider());

        // The grid view is created in code, not inflated from a layout, and is returned as the
        // fragment's whole view.
        RecyclerView rvSmilies = onCreateContactRequested();
        rvSmilies.setLayoutManager(new GridLayoutManager(getContext(), 7));
        adapter.setOnItemClickListener(this);
        rvSmilies.setAdapter(adapter);

        return rvSmilies;
    }

    @Override
    public void onItemClick(int position) {
        // Adapter items are Pairs whose second element holds the smiley text. EmoticonHelper turns
        // that text into spans inside an empty builder.
        Pair item = (Pair) adapter.getItem(position);
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        EmoticonHelper.appendSmileySpans((String) item.second, sBuilder, getResources());
        // listener is a public field. While it is null, taps build the spans and drop them.
        if (listener != null) {
            listener.onSmileSelected(sBuilder);
        }
    }

    public RecyclerView onCreateContactRequested() {
        RecyclerView smilyRcView = new RecyclerView(getContext());
        smilyRcView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // From API 23 the colour is read through Context.getColor. Older releases use
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= 23) {
            smilyRcView.setBackgroundColor(getContext().getColor(R.color.color_white));
        } else {
            smilyRcView.setBackgroundColor(getResources().getColor(R.color.color_white));

        }

        return smilyRcView;
    }

}
