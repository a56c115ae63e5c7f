/*
 * Offers two ways to get free stickers, each shown only when its preference flag equals 1. The
 * flags are applied in onCreateView and again in onResume, so changes made while the screen is
 * paused take effect. One option opens ShareGetFreeStickerPakActivity with userId as a string
 * extra. The other writes a screen state into the activity arguments and opens
 * StickerMarketActivity. onCreateContactRequested fills the avatar for userId from local files, or
 * asks the sticker service to download it.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.simusamobi.voip.R;

import java.io.File;

public class ShareFreeStickersFragment extends BaseScreenFragment {
	private static String TAG = ShareFreeStickersFragment.class
			.getCanonicalName();
	private RelativeLayout shareFacebookLayout;
	private RelativeLayout inviteLayout;
	private ImageView avatarView;
	private int userId;
	private View.OnClickListener shareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					ShareGetFreeStickerPakActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The id is sent as a String, not as an int extra.
			intent.putExtra(Constants.sharingStickerIdExtra,
					String.valueOf(userId));
			getActivity().startActivity(intent);
		}
	};
	private View.OnClickListener stickerMarketClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					StickerMarketActivity.class);
			// Written into the shared activity arguments before the market activity starts, so the
			// state is already in place when it opens.
			getActivityArguments().putInt("com.simusamobi.voip.STICKERS_SCREEN_STATE", 5);
			getActivity().startActivity(intent);
		}
	};

	/**
	 * Registers this screen as STICKER_SHARE and uses TAG as its pending number.
	 */
	public ShareFreeStickersFragment() {
		setCurrentScreen(ScreenType.STICKER_SHARE);
		setPendingNumber(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_and_invite_to_get_free_stickers, container, false);
		shareFacebookLayout = (RelativeLayout) view.findViewById(R.id.share_facefook_sticker);
		inviteLayout = (RelativeLayout) view.findViewById(R.id.send_invite_get_free);
		avatarView = (ImageView) view.findViewById(R.id.bucket_avatar_image_view);				
		// A missing flag defaults to 0, which hides the option.
		if(getPreferences().getInt(Constants.shareFacebookStickerEnabled, 0) == 1){
			shareFacebookLayout.setVisibility(View.VISIBLE);
		}else{
			shareFacebookLayout.setVisibility(View.GONE);
		}
		if(getPreferences().getInt(Constants.inviteGetFreeStickerEnabled, 0) == 1){
			inviteLayout.setVisibility(View.VISIBLE);
		}else{
			inviteLayout.setVisibility(View.GONE);
		}
		shareFacebookLayout.setOnClickListener(shareClickListener);
		inviteLayout.setOnClickListener(stickerMarketClickListener);

		// Must be read before onCreateContactRequested, which looks up the pack by this id.
		userId = getPreferences().getInt(Constants.stickersGroupIdExtra, 0);
		onCreateContactRequested();
		return view;
	}

	/**
	 * When the service knows a pack for userId, shows the file at its pack path if it exists.
	 * Otherwise it shows the local icon file, and if that is absent too, requests "avatar.png"
	 * into a folder named by userId followed by this screen's density folder. After a download
	 * request the avatar stays empty in this call.
	 */
	private void onCreateContactRequested() {
		if (ZangiEngine.getInstance().getStickerService().getStickerPack(userId) != null) {
			// userId + "" turns the id into the string key these path lookups take; for example, 7
			// becomes "7".
			File f = new File(ZangiEngine.getInstance().getStickerService().getStickerPackPath(userId + ""));
			if (f.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
				avatarView.setImageBitmap(myBitmap);
			}
		} else {
			File f = new File(ZangiEngine.getInstance().getStickerService().getStickerPackIcon(userId + ""));
			if (f.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
				avatarView.setImageBitmap(myBitmap);
			} else {
				ZangiEngine.getInstance().getStickerService().downloadStickerFile(
						userId + ImageUtils.getDensityFolder(getActivity()),
						"avatar.png", "", null, true);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies both flags on every resume, since they may have changed while another screen
		// was in front.
		if(getPreferences().getInt(Constants.shareFacebookStickerEnabled, 0) == 1){
			shareFacebookLayout.setVisibility(View.VISIBLE);
		}else{
			shareFacebookLayout.setVisibility(View.GONE);
		}
		if(getPreferences().getInt(Constants.inviteGetFreeStickerEnabled, 0) == 1){
			inviteLayout.setVisibility(View.VISIBLE);
		}else{
			inviteLayout.setVisibility(View.GONE);
		}
	}
}
