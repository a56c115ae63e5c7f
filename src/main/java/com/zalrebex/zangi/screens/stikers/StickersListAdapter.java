/*
 * Binds sticker pack entries to market rows that show an avatar, a name, a price, a downloaded
 * mark and a free-offer label. Avatar images come from local files through StickerService, and a
 * missing or unreadable icon triggers a download request instead. The free-offer label depends on
 * Constants.optionD and on two preference flags set by the invite and share flows. Tapping the
 * label saves the pack id to preferences and opens StickerMarketActivity.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.simusamobi.voip.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickersListAdapter extends BaseAdapter {

    private ArrayList<StickerListItem> mStickersList;
    private Context mContext;
    private FragmentActivity mActivity;
    /**
     * Density folder name that is appended to the pack id to form the download uid for avatar
     * icons.
     */
    private String screenDensity;

    public StickersListAdapter(Context context, FragmentActivity activity, ArrayList<StickerListItem> list) {
        this.mContext = context;
        this.mActivity = activity;
        this.mStickersList = list;
        screenDensity = ImageUtils.getDensityFolder(context);
    }

    @Override
    public int getCount() {
        return mStickersList.size();
    }

    @Override
    public Object getItem(int i) {
        return mStickersList.get(i);
    }

    public void update(List<StickerListItem> list) {
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View row = view;
        StickerViewHolder holder = null;

        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (row == null) {
            row = inflater.inflate(R.layout.stickers_resualt_list_item, viewGroup, false);
            holder = new StickerViewHolder();
            holder.avatar = (ImageView) row.findViewById(R.id.sticker_avatar);
            holder.groupName = (TextView) row.findViewById(R.id.sticker_group_name);
            holder.price = (TextView) row.findViewById(R.id.sticker_group_priice);
            holder.freeLabel = (TextView) row.findViewById(R.id.get_free_stickers);
            holder.purchasedIcon = (ImageView) row.findViewById(R.id.sticker_group_purchased_status);
            row.setTag(holder);
        } else {
            holder = (StickerViewHolder) row.getTag();
        }

        StickerListItem itemData = mStickersList.get(position);

        long packageId = itemData.getStickerPackageId();
        StickerPack sticPac = getZangiStickerService().getStickerPack((int) packageId);
        // Cleared first so a recycled row does not keep the previous pack's image while this
        // pack's image is missing or still downloading.
        holder.avatar.setImageBitmap(null);
        // Downloaded packs use the image at getStickerPackPath, and other packs use the separate
        // icon file. If a downloaded pack's file is absent, the avatar stays empty.
        if (sticPac != null && sticPac.isDownloaded()) {
            File file = new File(getZangiStickerService().getStickerPackPath("" + itemData.getStickerPackageId()));
            if (file.exists()) {
                Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.avatar.setImageBitmap(b);
            }
        } else {
            File file = new File(getZangiStickerService().getStickerPackIcon("" + itemData.getStickerPackageId()));
            if (file.exists()) {
                Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                // decodeFile returns null for a file it cannot decode, and that case is
                // re-requested like a missing icon. For example, pack id 12 with density string d
                // requests "avatar.png" under the uid "12" followed by d.
                if (b == null) {
                    String uid = itemData.getStickerPackageId() + screenDensity;
                    NotificationEngine.getInstance().getStickerService().downloadStickerFile(uid, "avatar.png", "", null, true);
                } else {
                    holder.avatar.setImageBitmap(b);
                }
            } else {
                String uid = itemData.getStickerPackageId() + screenDensity;
                NotificationEngine.getInstance().getStickerService().downloadStickerFile(uid, "avatar.png", "", null, true);
            }

        }

        holder.groupName.setText(itemData.getName());
        // The check mark shows only for free or purchased packs that are also downloaded. A pack
        // that StickerService does not know is treated as not downloaded.
        if (itemData.getFree()) {
            holder.price.setText(mContext.getText(R.string.free_title));
            StickerPack deleteRecentSticker = getZangiStickerService().getStickerPack(itemData.getStickerPackageId());
            if (deleteRecentSticker != null) {
                if (deleteRecentSticker.isDownloaded()) {
                    holder.purchasedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.purchasedIcon.setVisibility(View.GONE);
                }
            } else {
                holder.purchasedIcon.setVisibility(View.GONE);
            }
        } else {
            holder.price.setText(itemData.getPrice());
            if (itemData.getPurchased()) {

                StickerPack deleteRecentSticker = getZangiStickerService().getStickerPack(itemData.getStickerPackageId());
                if (deleteRecentSticker != null) {
                    if (deleteRecentSticker.isDownloaded()) {
                        holder.purchasedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.purchasedIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.purchasedIcon.setVisibility(View.GONE);
                }
            }
        }
        // With optionD on, the label appears for packs that are neither free nor purchased when
        // the invite flag or the share flag equals 1, and it then hides the check mark.
        // ShareGetFreeStickerPakActivity sets the share flag to 0 after a reported share. With
        // optionD off, the label is always hidden.
        if (Constants.optionD) {
            if (itemData.getFree() || itemData.getPurchased()) {
                holder.freeLabel.setVisibility(View.GONE);
            } else {
                int value = NotificationEngine.getInstance().getPreferencesService().getInt(Constants.stickerInviteAvailableAction, 0);
                int value2 = NotificationEngine.getInstance().getPreferencesService().getInt(Constants.stickerShareAvailableAction, 0);
                if (value == 1 || value2 == 1) {
                    holder.freeLabel.setVisibility(View.VISIBLE);
                    holder.purchasedIcon.setVisibility(View.GONE);
                } else {
                    holder.freeLabel.setVisibility(View.GONE);
                }
            }
        } else {
            holder.freeLabel.setVisibility(View.GONE);
        }
        // The listener is set on every bind and reads the pack at the position captured here.
        // NEW_TASK lets startActivity work when mContext is not an Activity. The pack id and the
        // screen state argument 4 are stored before the start.
        holder.freeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationEngine.getInstance().getPreferencesService().putInt(Constants.stickersGroupIdExtra, mStickersList.get(position).getStickerPackageId());
                Intent intent = new Intent(mContext, StickerMarketActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainZangiActivity.getArguments().putInt("com.simusamobi.voip.STICKERS_SCREEN_STATE", 4);
                mContext.startActivity(intent);
            }
        });
        return row;
    }

    protected static StickerService getZangiStickerService() {
        return NotificationEngine.getInstance().getStickerService();
    }

    private class StickerViewHolder {
        public ImageView avatar;
        public TextView groupName;
        public TextView price;
        public TextView freeLabel;
        public ImageView purchasedIcon;
    }
}
