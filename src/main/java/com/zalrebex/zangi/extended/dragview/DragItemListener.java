/*
 * Handles drag events on one sticker settings row, bound to the DragItem that row shows. Entering
 * and leaving tint the row, and a drop moves the dragged item into this row's list at this item's
 * position, refreshes both adapters, then stores each item's position on its sticker pack.
 */
package com.zalrebex.zangi.extended.dragview;

import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.screens.stikers.StickerSettingsListAdapter;

import java.util.List;

public class DragItemListener implements View.OnDragListener {
    /**
     * Restores the row's normal look after the drag highlight.
     */
    int backgroundColor = ZangiMainApplication.getContext().getResources().getColor(android.R.color.background_light);
    DragItem item;

    public DragItemListener(DragItem item) {
        this.item = item;
    }

    private boolean removeItem(List<DragItem> items, DragItem item) {
        return items.remove(item);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:

                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                // Semi-transparent black marks the row under the drag.
                v.setBackgroundColor(0x30000000);
                break;
            case DragEvent.ACTION_DRAG_LOCATION:

                break;
            case DragEvent.ACTION_DRAG_EXITED:
                v.setBackgroundColor(backgroundColor);
                break;
            case DragEvent.ACTION_DROP:
                // The drag must have been started with a DragPayload as local state, or this cast
                // throws.
                DragPayload payload = (DragPayload) event.getLocalState();
                View view = payload.getView();
                DragItem dragItem = payload.getItem();

                List<DragItem> dragItems = payload.getItems();

                // Both the dragged row and this row must sit directly in a ListView backed by a
                // StickerSettingsListAdapter.
                StickerSettingsListAdapter fromAdapter = (StickerSettingsListAdapter) ((ListView) view.getParent()).getAdapter();
                StickerSettingsListAdapter toAdapter = (StickerSettingsListAdapter) ((ListView) v.getParent()).getAdapter();

                List<DragItem> toAdapterItems = toAdapter.getList();
                int oldIndex = dragItems.indexOf(dragItem);
                int newIndex = toAdapterItems.indexOf(this.item);

                // Dropping an item on itself moves nothing. Removing first shifts later indices:
                // in [A,B,C], dropping A on C gives old 0, new 2, leaving [B,C], then [B,C,A];
                // dropping C on A gives [C,A,B].
                if (dragItems != toAdapterItems || oldIndex != newIndex) {
                    boolean removed = removeItem(dragItems, dragItem);
                    if (removed) {
                        toAdapterItems.add(newIndex, dragItem);
                    }

                    fromAdapter.notifyDataSetChanged();
                    toAdapter.notifyDataSetChanged();
                }

                // persist the new order of every sticker pack in the target list
                for (int i = 0; i < toAdapterItems.size(); i++) {
                    // Runs even when nothing moved; each item's index selects its pack and
                    // position i becomes its stored order.
                    StickerPack stickerPack = NotificationEngine.getInstance().getStickerService().getStickerPack(toAdapterItems.get(i).getIndex());
                    stickerPack.setExpireTime((long) i); // the pack's sort_id
                    NotificationEngine.getInstance().getStickerService().updateStickerPack(stickerPack);
                }
                v.setBackgroundColor(backgroundColor);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                v.setBackgroundColor(backgroundColor);
                break;
            default:
                break;
        }
        // Returning true on ACTION_DRAG_STARTED keeps this row receiving the rest of the drag's
        // events.
        return true;
    }

}
