/*
 * Declares sticker operations on top of ServiceState: requesting pack data from a URL with a
 * version, resolving local sticker and thumbnail files through a Context, keeping the pack list
 * and recent stickers, downloading, enabling and removing packs, and sending stickers.
 * downloadPack and sendStickerToChat take a BlockCallback, while the other methods give their
 * results as return values.
 */
package com.zalrebex.zangi.core.services;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.S3DownloadTask;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface StickerService extends ServiceState {

    ServiceResult<StickersServiceResultItem> requestStickerPack(String url, String version);

    File getStickerFile(String fileName, Context context);

    File getStickerThumbnailFile(String stickerId, Context context);

    int getPackVersion(String packId);

    /**
     * The list elements are S3DownloadTask objects.
     */
    ArrayList<S3DownloadTask> getStickerCategories();

    StickerPack getStickerPack(int packId);

    void addStickerPack(StickerPack stickerPack);

    List<StickerPack> getStickerPacks();

    List<StickerGroup> getStickerItems(int categoryId);

    void updateRecentSticker(RecentStickersItem item, boolean add);

    ArrayList<RecentStickersItem> getRecentStickers();

    void downloadPack(int categoryId, BlockCallback callback);

    void removeStickerPack(StickerPack category);

    boolean isStickerPackDownloaded(String pack);

    void setPackEnabled(int categoryId, boolean enabled);

    boolean hasSticker(String name);

    /**
     * Returns a type nested in StickerServiceImpl, so callers of this interface depend on that
     * implementation class.
     */
    StickerServiceImpl.StickerFileInfo getDownloadState(String url);

    void deleteRecentSticker(long id);

    void clearCache();

    String getStickerPackPath(String stickerPackName);

    String getStickerPackName(String stickerPackName);

    String getStickerPackIcon(String stickerPackName);

    String getStickerPackUrl(String stickerPackName);

    void sendSticker(String valueOf, String id, String icon);

    void sendStickerToChat(String target, String value, String url, int type, Activity activity, BlockCallback blockCallback);

}
