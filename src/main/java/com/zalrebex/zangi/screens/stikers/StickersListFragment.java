/*
 * Shows the sticker packs of one store tab, fetched over HTTP. onCreateView reads the tab name
 * from its arguments, starts loadStickers and registers three broadcast receivers. A
 * download-complete broadcast only refreshes the adapter, while the bucket-ready and
 * bucket-purchased broadcasts reload the whole list. loadStickers shows a progress overlay and
 * fetches and sorts the packs in the background. It then replaces stickerItems and, on success,
 * pushes the list to the adapter. onDestroyView unregisters all three receivers, pairing each
 * registration done in onCreateView. Tapping a row saves its package id in preferences and opens
 * StickerMarketActivity.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StickersListFragment extends BaseScreenFragment{
	private static String TAG = StickersListFragment.class.getCanonicalName();
	private ListView listView;
	private StickersListAdapter adapter;
	private FrameLayout progressLayout;
	/**
	 * Shared by the adapter, the background load and the click listener. It is refilled in place,
	 * never reassigned, so all three keep seeing the same list.
	 */
	private ArrayList<StickerListItem> stickerItems;
	private BroadcastReceiver downloadReceiver,stickersUpdateReceiver,stickerOrderReceiver;
	private String selectedTab;
	
	public StickersListFragment() {
		setCurrentScreen(BaseScreenFragment.ScreenType.STICKERS_LIST);
        setPendingNumber(TAG);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stickers_list_fragment, container, false);
		Bundle arg = getArguments();
		stickerItems = new ArrayList<StickerListItem>();
		
		progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout_id);
		
		listView = (ListView) view.findViewById(R.id.stickers_list_view);
		
		adapter = new StickersListAdapter(ZangiMainApplication.getContext(), getActivity(), stickerItems);
		 listView.setAdapter(adapter);
		 
		 // The fragment must be created with arguments holding this key, as
		 // StickersPagerAdapter.getItem does. With no arguments, arg is null and this call throws.
		 selectedTab = arg.getString("SELECTION_TAB_LIST");

		 loadStickers(selectedTab);
		 
		 downloadReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	               // Only an intent carrying this flag as true refreshes the list. A missing extra
	               // reads as false and is ignored.
	               boolean serviceFinish = intent.getBooleanExtra("download_complite", false);
	              
	                if(serviceFinish == true){
					 onMenuAnimationEnd();
	                }
	            }
	        };
	        getActivity().registerReceiver(downloadReceiver, new IntentFilter(Constants.stickerDownloadBroadcastAction));
		 
	        stickersUpdateReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	loadStickers(selectedTab);
	            }
	        };
	        getActivity().registerReceiver(stickersUpdateReceiver, new IntentFilter(Constants.stickerBucketReadyAction));
	        
	        stickerOrderReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	 loadStickers(selectedTab);
	            }
	        };
	        getActivity().registerReceiver(stickerOrderReceiver, new IntentFilter(Constants.stickerBucketPurchasedAction));
	        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	 long packageId = stickerItems.get(position).getStickerPackageId();
            	 // The narrowing cast keeps only the low 32 bits of the package id before it is
            	 // stored.
            	 getPreferences().putInt(Constants.stickersGroupIdExtra, (int) packageId);
            	Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
				 // The screen-state value is written before the activity starts so that it is
				 // already in place when StickerMarketActivity opens.
				 getActivityArguments().putInt("com.simusamobi.voip.STICKERS_SCREEN_STATE", 3);
            	getActivity().startActivity(intent);
            }
        });
       
		return view;
	}
	
	private void loadStickers(final String ftab) {
		progressLayout.setVisibility(View.VISIBLE);
		AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>> asyncTask = new AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>>() {

			@Override
			protected ServiceResult<StickersServiceResultItem> doInBackground(Void... voids) {
				// "default" marks that no language was chosen, in which case the device locale's
				// language, normalized, is sent instead.
				String ac = getPreferences().getString(Constants.languageCodeAction, "default");
				String cc = getPreferences().getString(Constants.stickerCountryCodeExtra, "");
				if (ac.equals("default")) {
					ac = PhoneNumbers.normalizeLanguage(Locale.getDefault().getLanguage());
				}
				ServiceResult<StickersServiceResultItem> result = ZangiHttpService.getInstance().getPackageByCountryVirus(ftab,"android",ac,cc,false);
				if(result != null){
					List<StickerListItem> items = result.getBody().getStickers();
	            	// Sorts ascending by position through subtraction. For example, positions 3
	            	// and 1 give 2, so the item at 1 comes first.
	            	if (items.size()>0)  {
	            		Collections.sort(items, new Comparator<StickerListItem>() {
							@Override
							public int compare(StickerListItem lhs, StickerListItem rhs) {
								return comparePosition(lhs,rhs);
							}
							public int comparePosition (StickerListItem lhs, StickerListItem rhs) {
	            			return lhs.getPosition() - rhs.getPosition();
	            		};
	            	});
	            	}
					// Runs only when a result arrived, so a failed request leaves the previous
					// list untouched.
					stickerItems.clear();
					stickerItems.addAll(items);
				}
				return result;
			}
			@Override
			protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
				super.onPostExecute(result);
				// The overlay is hidden on both success and failure, but the adapter is refreshed
				// only when a result came back.
				progressLayout.setVisibility(View.GONE);
				if (result != null) {
					onMenuAnimationEnd();
				}
			}
		};
		// Runs on the application's shared executor instead of AsyncTask's default serial one.
		asyncTask.executeOnExecutor(ZangiApplication.getAppExecutor(), new Void[0]);
	}
	
	private void onMenuAnimationEnd() {
       adapter.update(stickerItems);
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		 // Unregistering here matches registering in onCreateView, so each recreated view starts
		 // with a fresh set of receivers.
		 getActivity().unregisterReceiver(downloadReceiver);
		 getActivity().unregisterReceiver(stickersUpdateReceiver);
		 getActivity().unregisterReceiver(stickerOrderReceiver);
	}
}
