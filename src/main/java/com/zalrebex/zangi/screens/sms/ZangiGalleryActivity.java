/*
 * Pages through file messages full screen. From shared media it receives the message list and
 * start position in intent extras. Otherwise it loads a chat's messages by jid, keeps those whose
 * id contains the given id, and opens on the exact match. The screen stays on through a window
 * flag and a wake lock held from onResume to onPause. A message-update broadcast reloads the list
 * for the same chat.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.WindowManager;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.adapter.GalleryPagerAdapter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class ZangiGalleryActivity extends AppModeNotifierActivity {
	private static final String TAG = ZangiGalleryActivity.class.getCanonicalName();
	GalleryPagerAdapter mAdapter;
	private ViewPager mPager;

	private ImageLoader mFileImageLoader;

	private String jid;

	private List<ZangiMessage> files;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	@Override
	protected DatabaseService getStorageService() {
		return NotificationEngine.getInstance().getStorageService();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Created once here. onResume acquires it and onPause releases it, so each acquire is
		// paired.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.zangi_gallery_activity);
		boolean isFromSharedMedia = getIntent().getBooleanExtra(Constants.isFromSharedMediaExtra, false);
		// The empty default makes the length check below take the position path for shared media.
		String messageId = "";
		int position = 0;
		if (isFromSharedMedia) {
			this.files = (List<ZangiMessage>) getIntent().getExtras().getSerializable(Constants.zangiFileMessagesArrayExtra);
			position = getIntent().getIntExtra(Constants.pagerAdapterPositionKey, 0);
		} else {
			this.jid = getIntent().getStringExtra("message_jid");
			messageId = getIntent().getStringExtra("message_id");
			List<ZangiMessage> allImageFiles = getStorageService().getMessagesByDirection(jid, true);
			files = new ArrayList<ZangiMessage>();
			for (ZangiMessage zangiMessage : allImageFiles) {
				// contains keeps every message whose id includes messageId as a substring, not
				// only an exact match.
				if (zangiMessage.getMsgId().contains(messageId))
					files.add(zangiMessage);
			}
		}
		mPager = (ViewPager) findViewById(R.id.myfivepanelpager);
		mAdapter = new GalleryPagerAdapter(this, files, mPager);
		mPager.setAdapter(mAdapter);

		// During a live AV session fewer pages are kept and the drawing cache is off. ViewPager
		// treats a limit below 1 as 1.
		if(AvSession.hasLiveSession()){
			mPager.setOffscreenPageLimit(0);
			mPager.setDrawingCacheEnabled(false);
		} else {
			mPager.setOffscreenPageLimit(3);
			mPager.setDrawingCacheEnabled(true);
		}

		Logger.d(TAG,"!!!!!Page limit="+mPager.getOffscreenPageLimit());

		// A length over 1 means an id was passed. Without an exact match in files, the pager stays
		// on page 0.
		if(messageId.length()>1){
			for(ZangiMessage message : files){
				if(message.getMsgId().equals(messageId)) {
					int index = files.indexOf(message);
					mPager.setCurrentItem(index);
					break;
				}
			}
		}else{
			mPager.setCurrentItem(position);
		}

		// Decodes the file path handed in as data; if that throws, it falls back to a bundled
		// placeholder drawable.
		mFileImageLoader = new ImageLoader(getBaseContext(), true, true) {
			@Override
			protected Bitmap processBitmap(Object data) {
				try {
					Bitmap image = ImageUtils.loadScaledBitmap((String) data, 0);
					return image;
				} catch (Exception e) {
					Logger.error(TAG, e.getMessage(), e);
				}
				return BitmapFactory.decodeResource(ZangiApplication.getContext().getResources(), R.drawable.deletet_file);
			}
		};
		mAdapter.setImageLoader(mFileImageLoader);
		registerReceiver(updateImageReceiver, new IntentFilter("com.simusamobi.voip.XMPP_MESSAGES_UPDATE"));

	}

	private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The jid and id come from the activity's launching intent, not the broadcast. On the
			// shared-media path this.jid is null, so updates are ignored.
			String jid = getIntent().getStringExtra("message_jid");
			String messageId = getIntent().getStringExtra("message_id");
			if (ZangiGalleryActivity.this.jid != null && ZangiGalleryActivity.this.jid.equals(jid)) {
				int currentPosition = mPager.getCurrentItem();
				files = new ArrayList<ZangiMessage>();
				for (ZangiMessage zangiMessage : getStorageService().getMessagesByDirection(ZangiGalleryActivity.this.jid, true)) {
					if (zangiMessage.getMsgId().contains(messageId))
						files.add(zangiMessage);
				}
				// The filtered list is rebuilt and pushed into the adapter, then the pager is
				// forced to redraw.
				mAdapter.setFiles(files);
				mAdapter.startUpdate(mPager);
				mPager.destroyDrawingCache();
				mAdapter.notifyDataSetChanged();
				mPager.invalidate();
				mPager.refreshDrawableState();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Media in the adapter is paused before the wake lock is released.
		mAdapter.pause();
		wakeLock.release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdapter.release();
		if (mAdapter.isPlaying()) {
			mAdapter.pause();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Undoes the registration made in onCreate.
		unregisterReceiver(updateImageReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Both orientations just refresh the adapter so pages are laid out again for the new size.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mAdapter.notifyDataSetChanged();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
}
