/*
 * A LinearLayout that only adds a slot for one ListView reference; its constructors just forward
 * to LinearLayout so it can be created in code or inflated from XML.
 */
package com.zalrebex.zangi.extended.dragview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

public class LinearLayoutListView extends LinearLayout {

    public LinearLayoutListView(Context context) {
        super(context);
    }

    public LinearLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * No constructor sets it; it stays null until setListView is called.
     */
    ListView listView;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public ListView getListView() {
        return listView;
    }
}
