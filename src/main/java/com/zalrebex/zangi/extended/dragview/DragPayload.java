/*
 * Bundles the dragged row's view, its DragItem and the list holding it, so the drop handler can
 * read them back from the drag's local state.
 */
package com.zalrebex.zangi.extended.dragview;

import android.view.View;

import java.util.List;

public class DragPayload {
    View view;
    DragItem item;
    List<DragItem> items;

    public DragPayload(View view, DragItem item, List<DragItem> items) {
        this.view = view;
        this.item = item;
        this.items = items;
    }

    public View getView() {
        return view;
    }

    public DragItem getItem() {
        return item;
    }

    public List<DragItem> getItems() {
        return items;
    }
}
