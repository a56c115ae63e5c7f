package com.zalrebex.zangi.extended.dragview;

import android.view.View;

import java.util.List;

/** What a drag of a list row carries: the row's view, its item, and the list the item comes from. */
public class DragState extends DragPayload {
    public DragState(View view, DragItem item, List<DragItem> list) {
        super(view, item, list);
    }

    public List<DragItem> getList() {
        return getItems();
    }
}
