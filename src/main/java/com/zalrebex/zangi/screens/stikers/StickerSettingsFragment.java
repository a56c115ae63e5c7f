/*
 * Lists the sticker packs that are downloaded but not purchased, lets the user mark or unmark each
 * one as a favorite by tapping it, and lets rows be dragged by long press. onCreateView first
 * fills stickerItems through getCount2, then wraps that list in the adapter and attaches the
 * listeners. A long press starts a drag that carries a DragState. The drag listener on the list
 * panel reads that state on drop and moves the item between the source and target adapters' lists.
 * A tap looks up the matching StickerPack through the sticker service, flips its favorite flag and
 * saves it.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.extended.dragview.DragItem;
import com.zalrebex.zangi.extended.dragview.DragState;
import com.zalrebex.zangi.extended.dragview.LinearLayoutListView;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.simusamobi.voip.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerSettingsFragment extends BaseScreenFragment{
	private static String TAG = StickerSettingsFragment.class.getCanonicalName();
	private LinearLayoutListView dragListPanel;
	/**
	 * Rebuilt by getCount2. The click listener indexes it by list position, so a tap only reaches
	 * the right pack while the adapter shows these items in this same order.
	 */
	private List<DragItem> stickerItems;
	private StickerSettingsListAdapter adapter;
	private ListView listView;
	
	public StickerSettingsFragment() {
		setCurrentScreen(BaseScreenFragment.ScreenType.STICKERS_PREVIEW);
        setPendingNumber(TAG);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stickers_settings_fragment, container, false);
		
		dragListPanel = (LinearLayoutListView) view.findViewById(R.id.list_panel);
		listView = (ListView) view.findViewById(R.id.drag_list_view);
        
	    dragListPanel.setOnDragListener(dragListener);
	    dragListPanel.setListView(listView);
       
	    // Must run before the adapter is built, because getCount2 assigns a new list to
	    // stickerItems; an adapter created first would keep the older reference.
	    getCount2();
	    adapter = new StickerSettingsListAdapter(getActivity(), stickerItems);
	    listView.setAdapter(adapter);
	    listView.setOnItemLongClickListener(itemLongClickListener);
	    listView.setOnItemClickListener(itemClickListener);
		return view;
	}
	
	/**
	 * Returns true for every action, including the drag start, so that under Android's drag rules
	 * this view keeps receiving events and its ACTION_DROP case can run.
	 */
	View.OnDragListener dragListener = new View.OnDragListener() {
		 @Override
		 public boolean onDrag(View v, DragEvent e) {
			 final int dragEvent = e.getAction();
	            switch (dragEvent) {
	                case DragEvent.ACTION_DRAG_ENTERED:
	               	break;
	                case DragEvent.ACTION_DROP:
	                	final DragState s = (DragState) e.getLocalState();
	                    
	                	View startView = s.getView();
	                	DragItem item = s.getItem();
	                	List<DragItem> startList = s.getList();
	                	
	                	// Assumes the dragged row sits directly inside a ListView whose adapter is
	                	// a StickerSettingsListAdapter; any other parent makes these casts throw.
	                	ListView startListView = (ListView) startView.getParent();
	                	final StickerSettingsListAdapter startAdapter = (StickerSettingsListAdapter) startListView.getAdapter();
	                	
	                	LinearLayoutListView myView = (LinearLayoutListView) v;
	                	ListView mListView = myView.getListView();
	                	
	                	final StickerSettingsListAdapter targetAdapter = (StickerSettingsListAdapter) mListView.getAdapter();
	                	List<DragItem> targetList = targetAdapter.getList();
	                	 // Moves the item from the source list to the target list.
	                    if(removeItem(startList, item)){
	                    	addItem(targetList, item);
	                    }
	                    startAdapter.notifyDataSetChanged();
	                    targetAdapter.notifyDataSetChanged();
	                    // The moved item is always appended, so the last position is where it now
	                    // appears.
	                    mListView.smoothScrollToPosition(targetAdapter.getCount() - 1);
	                    break;
	                default:
	                    break;
	            	}
	            return true;
	        }
	};
	
    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
    	@Override
    	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
    		DragItem item = (DragItem) parent.getItemAtPosition(pos);
    		StickerSettingsListAdapter adapter = (StickerSettingsListAdapter) parent.getAdapter();
	    	 // The row view, its item and the source list travel with the drag as local state,
	    	 // which the drop handler reads back.
	    	 DragState s = new DragState(view, item, adapter.getList());

	    	 // Starts the drag
	    	 view.startDrag(ClipData.newPlainText("", ""), 
					    	 new View.DragShadowBuilder(view), 
					    	 s,
					    	 0 
	    	 );
	    	 return true;
    		}
    	};
    	
    	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	// The item's index holds the pack's sort order set in getCount2, and that sort
            	// order is the key passed to getStickerPack.
            	StickerPack item = getZangiApp().getStickerService().getStickerPack(stickerItems.get(position).getIndex());
            	boolean currentIsFavourite = item.isFavorite();
            	if (currentIsFavourite) {
					item.setFavorite(false);
					getZangiApp().getStickerService().updateStickerPack(item);
				} else {
					item.setFavorite(true);
					getZangiApp().getStickerService().updateStickerPack(item);
				}
            	// Keeps the row's selected mark equal to the new favorite flag; for example, a
            	// pack that was a favorite becomes unselected.
            	stickerItems.get(position).setSelected(!currentIsFavourite);
            	adapter.notifyDataSetChanged();
            	
            }
        };	
    	
		private boolean removeItem(List<DragItem> list, DragItem object) {
			return list.remove(object);
		}
		
		private boolean addItem(List<DragItem> list, DragItem object) {
			return list.add(object);
		}	
    	
	private void getCount2() {
		stickerItems = new ArrayList<DragItem>();
		List<StickerPack> packs = getZangiApp().getStickerService().getStickerPacks();
		for(int i =  0; i < packs.size(); i++){
			// Only packs that are not purchased and are downloaded are listed.
			if ( packs.get(i).isPurchased() == false && packs.get(i).isDownloaded()) {
				 long sPos = packs.get(i).getSortOrder();
		    	 // For sort order 5 the path is STICKERS_DIR, then "5", then the density folder
		    	 // for this screen, then "/other/avatar.png". Packs without that file are skipped.
		    	 File mFile = new File(ZangiServiceImpl.STICKERS_DIR + sPos + ImageUtils.getDensityFolder(getActivity()) + "/other/avatar.png");
			    	if(mFile.exists()){
			    	 Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
			    	 DragItem item = new DragItem(bitmap,"" + sPos);
			    	 // Only non-favorites are explicitly unselected. Favorites keep whatever
			    	 // selected state the DragItem constructor gives them.
			    	 if(packs.get(i).isFavorite() == false)
			    	item.setSelected(false);
			    	 // Stored so a tap can find the pack again from the item.
			    	 item.setIndex(packs.get(i).getSortOrder());
			    	 stickerItems.add(item);
			    	}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
