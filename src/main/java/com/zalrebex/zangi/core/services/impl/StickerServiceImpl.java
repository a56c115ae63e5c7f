/*
 * Keeps sticker packs on the device. Pack records live in a StickerStore. Featured packs for the
 * user's country and language are fetched at most once every three days unless the static flag
 * forces a reload. Pack archives and single sticker files are downloaded through a
 * TransferManager, and an archive is unzipped so the pack's stickers and groups can be rebuilt
 * from the extracted folder. Downloads started by startStickerDownload enter downloadQueue once
 * the transfer reports its id and feed one shared progress notification, while completion and
 * failure go out as broadcasts. Recently used stickers are kept as a JSON map in shared
 * preferences.
 */
package com.zalrebex.zangi.core.services.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.app.Notification;
import android.text.TextUtils;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.database2.StickerStore;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.S3DownloadTask;
import com.zalrebex.zangi.core.model.sticker.Sticker;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerPlacement;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.transfer.FileTransferInfo;
import com.zalrebex.zangi.core.services.transfer.TransferManager;
import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.services.block.BlockService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached as a singleton through getInstance, but the constructor is public too, so any separately
 * built instance holds its own queue, marks and notification state.
 */
public class StickerServiceImpl extends BaseService implements StickerService {

    private static final String TAG = StickerService.class.getSimpleName();

    /**
     * Pack downloads from startStickerDownload: an entry is added when the transfer reports its
     * id, its progress is updated on each progress event, and it is removed on completion or
     * error. getPackVersion reads the list under its monitor.
     */
    private final ArrayList<S3DownloadTask> downloadQueue;
    /**
     * Transfer manager for both pack archives and single sticker files; each transfer is
     * identified by its local zip file path.
     */
    private TransferManager<StickerDownloadItem, String> zipDownloader;
    /**
     * Names of files being fetched; values are always empty strings and only the keys are checked,
     * by isStickerPackDownloaded.
     */
    private HashMap<String, String> downloadingFiles;
    private StickerStore stickerRepository = null;

    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * One fixed id, so every pack download updates the same notification instead of posting a new
     * one.
     */
    private int notificationId = 19833900;
    private int pendingCount = 0;

    private ObjectMapper jsonMapper;
    /**
     * Last list built by getRecentStickers; it is returned again when the stored map cannot be
     * loaded.
     */
    private ArrayList<RecentStickersItem> recentStickers;

    /**
     * Guards the featured refresh in clearCache, so refreshes from several threads run one after
     * another.
     */
    private final Object syncLock = new Object();
    private Handler mainHandler;
    /**
     * When true, clearCache skips the three-day freshness check and reloads at once; the refresh
     * sets it back to false before fetching.
     */
    public static boolean featuredLoaded;
    /**
     * Body of the last response from requestStickerPack whose status was not FAILED, written under
     * the instance monitor.
     */
    private StickersServiceResultItem featuredResult;

    /**
     * Preference key for the time of the last usable featured response: written as a string of
     * milliseconds and read back with getLong, -1 when absent.
     */
    private final String syncTimeKey = "LAST_SYNC_TIME_FEATURED_STICKERS_FOR_INFO";

    public static StickerServiceImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final StickerServiceImpl INSTANCE = new StickerServiceImpl();
    }

    /**
     * Builds the queue, the store and the transfer manager whose fetchTransferInfo prepares the
     * local target file for each download.
     */
    public StickerServiceImpl() {
        this.downloadQueue = new ArrayList<S3DownloadTask>();
        // Capacity 3 is only the starting size; the list grows as needed.
        this.recentStickers = new ArrayList<RecentStickersItem>(3);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.featuredResult = new StickersServiceResultItem();
        this.stickerRepository = new StickerStore(context);

        this.downloadingFiles = new HashMap<String, String>();
        // getTransferKey returns the zip path, so two items with the same folder and file name map
        // to the same key.
        this.zipDownloader = new TransferManager<StickerDownloadItem, String>() {
            @Override
            public String getTransferKey(StickerDownloadItem transferable) {
                return transferable.getZipFilePath();
            }

            @Override
            public void fetchTransferInfo(final StickerDownloadItem item, boolean restore, final BlockService.BlockListCallback callback) {
                // Runs on the AsyncTask thread pool so file creation stays off the main thread;
                // the callback is always posted back to the main handler.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<FileTransferInfo> infoList = new ArrayList<FileTransferInfo>();

                        // Without storage the callback still runs, with an empty list and no file
                        // created.
                        if (!ImageUtils.ensureDirectories()) {
                            Logger.error(BlockService.CANONICAL_NAME, "CAN NOT ACCESS STORAGE");
                            ZangiApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onBlockListLoaded(infoList);
                                }
                            });
                            return;
                        }

                        FileTransferInfo fileTransferInfo = new FileTransferInfo();

                        File file = new File(item.getZipFilePath());
                        // The package folder is created first, because createNewFile fails when
                        // the parent directory is missing.
                        File packageDir = new File(ZangiServiceImpl.STICKERS_DIR + item.getFolder());
                        if (!packageDir.exists()) {
                            packageDir.mkdirs();
                        }

                        try {
                            // createNewFile returns false when the file already exists; opening a
                            // FileOutputStream on it and closing it cuts the old content to zero
                            // bytes, so the download starts from an empty file.
                            if (!file.createNewFile()) {
                                OutputStream fos = null;
                                try {
                                    fos = new BufferedOutputStream(new FileOutputStream(file));
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (Exception ex) {
                                    Logger.error(BlockService.CANONICAL_NAME, ex.toString());
                                }
                            }
                        } catch (IOException ex) {
                            Logger.error(BlockService.CANONICAL_NAME, ex.toString());
                        }
                        item.setDownloadingFile(file);

                        // Bucket, remote path and URL come from the item; the key is
                        // "android/<folder>/<fileName>", for example "android/12/12.zip".
                        fileTransferInfo.setBucket(item.getBucket());
                        fileTransferInfo.setKey(item.getBucket());
                        fileTransferInfo.setRemotePath(item.getKey());
                        fileTransferInfo.setFile(item.getDownloadingFile());
                        fileTransferInfo.setKey(item.getBucket());
                        fileTransferInfo.setUrl(item.getKey());
                        infoList.add(fileTransferInfo);
                        // Exactly one info entry is delivered on this path, on the main thread.
                        ZangiApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBlockListLoaded(infoList);
                            }
                        });
                    }
                });
            }
        };

        this.jsonMapper = new ObjectMapper();
    }

    /**
     * Makes sure the default pack record exists. When it is missing, a favorite,
     * already-downloaded record is created and its groups are filled from the assets. Always
     * returns true.
     */
    @Override
    public boolean isActive() {
        StickerPack defaultPack = this.getStickerPack(Constants.DEFAULT_STICKER_PACK_ID);
        if (defaultPack == null) {
            defaultPack = new StickerPack();
            defaultPack.setName("Defailt");
            defaultPack.setSortOrder(Constants.DEFAULT_STICKER_PACK_ID);
            defaultPack.setFavorite(true);
            defaultPack.setDownloaded(true);
            this.addStickerPack(defaultPack);
            // Must follow addStickerPack: loadDefaultStickersFromAssets reads the pack back by id
            // and saves nothing if it is absent.
            loadDefaultStickersFromAssets();
        }

        return true;
    }

    @Override
    public void clearCache() {
        // Each call starts a new thread for the featured refresh. The whole refresh, including the
        // blocking HTTP calls, runs under syncLock.
        Runnable featuredRunnable =  new Runnable() {
            @Override
            public void run() {
                synchronized(syncLock) {
                    if (featuredLoaded == false) {
                        boolean isneedload = true;

                        // -1 means the featured list was never loaded.
                        long lastSyncInMilisec = ZangiEngine.getInstance().getStorageService().getLong(syncTimeKey, -1);

                        // Three days is 259,200,000 ms; a load two days ago gives a difference of
                        // 172,800,000, which is within the limit, so nothing is fetched.
                        long tegha = TimeUnit.DAYS.toMillis(3);

                        // reload only when never synced or the last sync is older than three days
                        if (lastSyncInMilisec != -1 && ((System.currentTimeMillis() - lastSyncInMilisec) <= tegha)) {
                            isneedload = false;
                        }
                        Logger.debug(TAG, " _loadFeaturedStickers_ isneedload = " + isneedload);
                        if (!isneedload) {
                            return;
                        }
                    }

                    // Cleared before the network call, so a forced reload forces only this one
                    // refresh.
                    featuredLoaded = false;

                    // Blocking call, safe here because this runs on the worker thread; the body is
                    // the list of country names that have featured stickers.
                    ServiceResult<List<String>> result = ZangiHttpService.getInstance().getStickersCountries(false);
                    if (result != null && result.isOk()) {
                        try {
                            // Any exception from building or loading is logged, and the thread
                            // ends without retrying.
                            buildStickerCountries(result.getBody());
                        } catch (Exception e) {
                            Logger.error(TAG, "buildStickerCountries e = " + e.toString());
                        }
                    } else {
                        Logger.debug(TAG, " _loadFeaturedStickers_ getStickersCountry NOK ");
                    }
                }
            }
        };

        Thread vervosThread = new Thread(featuredRunnable);
        vervosThread.start();

    }

    /**
     * Picks the server country that equals the user's identity country ignoring case, else "WORLD
     * WIDE", and loads featured packs for it in upper case. For example, the list
     * ["Armenia","France"] with identity "france" loads "FRANCE". If several entries match, the
     * last one wins because the loop does not break.
     */
    private void buildStickerCountries(List<String> senderCountries) {
        if (senderCountries == null) {
            return;
        }

        String defailtCountryName = "WORLD WIDE";
        String currentcountry = ZangiEngine.getInstance().getConfigService().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");
        for (String senderCountryName : senderCountries) {
            if (senderCountryName.toLowerCase().equals(currentcountry.toLowerCase())) {
                defailtCountryName = senderCountryName;
            }
        }

        boolean exists = false;
        for (String countryName : senderCountries) {
            if (countryName.toLowerCase().equals(defailtCountryName.toLowerCase())) {
                exists = true;
                break;
            }
        }

        loadFeaturedForCountry(defailtCountryName.toUpperCase());
    }

    /**
     * Resolves the language, fetches the featured list and, when it has stickers, records the sync
     * time and drops entries for packs already finished locally. It then inserts or renames the
     * remaining packs, starts downloads of any missing or unreadable icon, avatar or preview, and
     * broadcasts completion.
     */
    private void loadFeaturedForCountry(String defailtCountryName) {

        String language = ZangiEngine.getInstance().getConfigService().getString(Constants.languageCodeAction, "default");

        // A stored "default" means follow the device locale, normalised through
        // PhoneNumbers.normalizeLanguage.
        language = language.equals("default") ? PhoneNumbers.normalizeLanguage(Locale.getDefault().getLanguage()) : language;

        String countryName = defailtCountryName == null ? "" : defailtCountryName;

        ServiceResult<StickersServiceResultItem> result = requestStickerPack(language, countryName);
        if (result != null && result.getBody() != null && result.getBody().getStickers() != null) {
            // The sync time is stored as soon as a usable body arrives, before any pack is
            // processed, so a later failure in this method still counts as a sync.
            ZangiEngine.getInstance().getStorageService().putString(syncTimeKey, String.valueOf(System.currentTimeMillis()));

            // Copied so entries can be removed through the iterator without touching the response
            // body.
            List<StickerListItem> featuredStickers = new ArrayList<StickerListItem>(result.getBody().getStickers());

            List<StickerPack> stickerPacks = getStickerPacks();

            if (stickerPacks != null && !stickerPacks.isEmpty()) {
                for (StickerPack item : stickerPacks) {
                    Iterator<StickerListItem> it = featuredStickers.iterator();

                    while (it.hasNext()) {
                        StickerListItem featured = it.next();
                        // A featured entry is dropped when a stored pack with that id has selected
                        // set to false, which loadStickerPackFromFolder and
                        // loadDefaultStickersFromAssets set after filling a pack; those packs are
                        // neither renamed nor re-fetched.
                        if (featured.getStickerPackageId() == item.getSortOrder() && !item.isSelected()) {
                            it.remove();
                        }
                    }
                }
            }

            String destination = ImageUtils.getDensityFolder(context);
            for (StickerListItem featured : featuredStickers) {
                StickerPack pack = getStickerPack(featured.getStickerPackageId());
                // An existing pack only gets its name refreshed; its download and selection flags
                // stay as stored.
                if (pack != null) {
                    pack.setName(featured.getName());
                    updateStickerPack(pack);
                } else {
                    pack = new StickerPack();
                    pack.setName(featured.getName());
                    pack.setSortOrder(featured.getStickerPackageId());
                    pack.setDownloaded(false);
                    pack.setPurchased(false);
                    pack.setFavorite(true);
                    pack.setSelected(true);
                    // Title is the id, the density folder and the id again joined without
                    // separators.
                    pack.setTitle(featured.getStickerPackageId() + destination + featured.getStickerPackageId());
                    addStickerPack(pack);
                }

                // Three images per pack under its density folder; decodeFile returning null means
                // the file is present but not a readable bitmap, and that also triggers a new
                // download.
                File logo = new File(ZangiServiceImpl.STICKERS_DIR + pack.getSortOrder() + destination + "/icon.png");
                File icon = new File(getStickerPackIcon(pack.getSortOrder() + ""));
                File baner = new File(ZangiServiceImpl.STICKERS_DIR + pack.getSortOrder() + destination + "/preview.jpg");
                if (!logo.exists() || BitmapFactory.decodeFile(logo.getAbsolutePath()) == null) {
                    // Empty message id, no callback and notifyMessReq false, so no message is
                    // touched and no download broadcast is sent for these files.
                    downloadStickerFile(pack.getSortOrder() + destination, "icon.png", "", null, false);
                }
                if (!icon.exists() || BitmapFactory.decodeFile(icon.getAbsolutePath()) == null) {
                    downloadStickerFile(pack.getSortOrder() + destination, "avatar.png", "", null, false);
                }
                if (!baner.exists() || BitmapFactory.decodeFile(baner.getAbsolutePath()) == null) {
                    downloadStickerFile(pack.getSortOrder() + destination, "preview.jpg", "", null, false);
                }
            }

            // Sent once after all packs are handled; the image downloads started above may still
            // be running on their own threads.
            Intent intent = new Intent(Constants.stickerFeaturedBucketCompleteAction);
            ZangiApplication.getContext().sendBroadcast(intent);

        } else {
            Logger.debug(TAG, " _loadFeaturedStickers_ downloadMarketList NOK ");
        }
    }

    @Override
    public void addStickerPack(StickerPack pack) {
        stickerRepository.insertBucket(pack);
    }

    public void updateStickerPack(StickerPack pack) {
        stickerRepository.updateBucket(pack);
    }

    /**
     * Writes the pack through saveBucket; this is how loadStickerPackFromFolder and
     * loadDefaultStickersFromAssets store a pack's filled stickers and groups.
     */
    @Override
    public void removeStickerPack(StickerPack pack) {
        stickerRepository.saveBucket(pack);
    }

    @Override
    public StickerPack getStickerPack(int id) {
        return stickerRepository.getBucketByKey(id);
    }

    /**
     * Delegates to setBucketSeenByKey with the given flag.
     */
    @Override
    public void setPackEnabled(int id, boolean enabled) {
        stickerRepository.setBucketSeenByKey(id, enabled);
    }

    @Override
    public List<StickerPack> getStickerPacks() {
        return stickerRepository.getBuckets();
    }

    /**
     * Removes the pack record with this id through deleteBucketByKey.
     */
    @Override
    public void deleteRecentSticker(long id) {
        stickerRepository.deleteBucketByKey(id);
    }

    @Override
    public List<StickerGroup> getStickerItems(int id) {
        return stickerRepository.getBoxesByBucketId(id);
    }

    /**
     * Rebuilds a pack from an extracted folder. Each top-level .png becomes a sticker labelled
     * with its absolute path, each .txt in "boxes" becomes a group, and "name.txt" gives the pack
     * name. The pack is then saved as downloaded, unselected and invisible, and a ready broadcast
     * goes out. The pack must already be stored, since getStickerPack's result is used without a
     * null check.
     */
    public void loadStickerPackFromFolder(int bucketId, String directoryPath) {
        List<Sticker> stickers = new ArrayList<Sticker>();
        List<StickerGroup> boxList = new ArrayList<StickerGroup>();
        StickerPack pack = getStickerPack(bucketId);
        pack.setExpireTime(-System.currentTimeMillis());
        List<File> files = ImageUtils.listFiles2(directoryPath);
        String stickerPackName = null;
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getName().toLowerCase().endsWith(".png")) {
                    Sticker sticker = new Sticker();
                    sticker.setLabel(files.get(i).getAbsolutePath());
                    stickers.add(sticker);
                }
                // Box files are sorted by name so group order is stable and index j can serve as
                // the sticker id; for a.txt and b.txt the ids are 0 and 1.
                if (files.get(i).getName().equals("boxes")) {
                    List<File> boxes = ImageUtils.listFiles2(files.get(i).getAbsolutePath());
                    Collections.sort(boxes);
                    for (int j = 0; j < boxes.size(); j++) {
                        if (boxes.get(j).getName().toLowerCase().endsWith(".txt")) {
                            // The file name itself, extension included, is the JSON key, so
                            // "1.txt" must hold an object like {"1.txt":[...]}.
                            List<StickerPlacement> stickerPlacements = parseStickerBoxJson(ImageUtils.readTextFile(boxes.get(j).getPath()),
                                    boxes.get(j).getName());
                            for (int k = 0; k < stickerPlacements.size(); k++) {
                                Sticker sticker = new Sticker();
                                // Placement names become full paths: directoryPath ends with "/"
                                // when called after an unzip, so "…/12/" plus "cat" gives
                                // "…/12/cat.png".
                                sticker.setLabel(directoryPath
                                        + stickerPlacements.get(k).getPath() + ".png");
                                sticker.setStickerId(j);
                                stickerPlacements.get(k).setPath(directoryPath
                                        + stickerPlacements.get(k).getPath() + ".png");
                                stickerPlacements.get(k).setSticker(sticker);
                            }
                            StickerGroup stickerGroup = new StickerGroup();
                            stickerGroup.setItems(stickerPlacements);
                            boxList.add(stickerGroup);
                        } else {
                            // Any file in "boxes" that is not .txt aborts the whole load: no name,
                            // no save, no broadcast, and the boxes folder stays.
                            return;
                        }
                    }
                    // The boxes folder is removed once every box file is parsed.
                    ImageUtils.deleteRecursive(files.get(i));
                }
                // Lines of name.txt are joined without separators; a read failure aborts the load
                // before the pack is saved.
                if (files.get(i).getName().equals("name.txt")) {
                    FileInputStream fis;
                    try {
                        fis = new FileInputStream(files.get(i).getAbsolutePath());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        stickerPackName = sb.toString();
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage());
                        return;
                    }
                }
            }
            // Without name.txt the stored name becomes null.
            if (stickerPackName != null) {
                pack.setName(stickerPackName);
            } else {
                pack.setName(null);
            }
            pack.setDownloaded(true);
            pack.setSelected(false);
            pack.setVisible(false);
            pack.setStickers(stickers);
            pack.setGroups(boxList);
            removeStickerPack(pack);
            Intent intent = new Intent(Constants.stickerBucketReadyAction);
            // The bucket id goes out as a string extra here.
            intent.putExtra(Constants.downloadedBucketIdExtra, String.valueOf(bucketId));
            intent.putExtra(Constants.updateViewAfterDownloadAction, true);
            ZangiApplication.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Expects an object whose key juzoName maps to an array of objects with name, startX, startY,
     * xCount and yCount, copied into path, rotation, scale, width and height. Null text gives an
     * empty list, and a JSON error partway returns the placements parsed before it.
     */
    public List<StickerPlacement> parseStickerBoxJson(String text, String juzoName) {
        List<StickerPlacement> stickerPlacements = new ArrayList<StickerPlacement>();
        JSONObject jsonObject = null;
        JSONArray messages = null;
        if (text != null) {
            try {
                jsonObject = new JSONObject(text);
                messages = jsonObject.getJSONArray(juzoName);
                for (int i = 0; i < messages.length(); ++i) {
                    JSONObject jsonObject2 = messages.getJSONObject(i);
                    StickerPlacement stickerPlacement = new StickerPlacement();
                    stickerPlacement.setPath(jsonObject2.getString("name"));
                    stickerPlacement.setRotation(jsonObject2.getInt("startX"));
                    stickerPlacement.setScale(jsonObject2.getInt("startY"));
                    stickerPlacement.setWidth(jsonObject2.getInt("xCount"));
                    stickerPlacement.setHeight(jsonObject2.getInt("yCount"));
                    stickerPlacements.add(stickerPlacement);
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return stickerPlacements;
    }

    /**
     * Only starts the pack download; no chat message is sent here.
     */
    @Override
    public void sendStickerToChat(String folder, String fileName, String fileKey, int id, Activity activity, BlockCallback callback) {
        startStickerDownload(folder, fileName, fileKey, id, activity, callback);
    }

    /**
     * Returns the transfer id of the queued task whose key equals the given key ignoring case, or
     * -1 for a null or empty key or no match. Keys have the form "android/<folder>/<fileName>".
     */
    @Override
    public int getPackVersion(String key) {
        int result = -1;

        if (key == null || key.isEmpty()) {
            return result;
        }

        synchronized (downloadQueue) {
            for (S3DownloadTask s3DownloadTask : downloadQueue) {
                if (s3DownloadTask != null && key.equalsIgnoreCase(s3DownloadTask.getKey())) {
                    result = s3DownloadTask.getId();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Registers a pack download and relays each transfer event to the caller on the main thread,
     * updating the queue and the shared notification. notificationBuilder is assigned only at the
     * end of this method, after blockContact; the callbacks that use it need that assignment to
     * have happened first.
     */
    private void startStickerDownload(final String folder, final String fileName, String fileKey, int id, Activity currentActivity, final BlockCallback currentcallback) {
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // For folder "12" and file "12.zip" the download goes to STICKERS_DIR + "12/12.zip" and
        // unzips into STICKERS_DIR + "12/".
        String file = ZangiServiceImpl.STICKERS_DIR + folder + "/" + fileName;
        String filepath = ZangiServiceImpl.STICKERS_DIR + folder + "/";

        final StickerDownloadItem item = new StickerDownloadItem();

        item.setBucket("zangistickersnew");
        item.setKey("android" + "/" + folder + "/" + fileName);
        item.setZipFilePath(file);
        item.setOutputUnzipFile(filepath);
        item.setGroupId(id);
        item.setFileName(fileName);
        item.setFolder(folder);

        this.zipDownloader.blockContact(item, new BlockCallback() {
            @Override
            public void onCode(final int id) {
                item.setId(id);
                downloadQueue.add(item);
                if (currentcallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentcallback.onCode(id);
                        }
                    });
                }
            }

            @Override
            public void onCodeWithValue(final int id, final long value) {
                if (currentcallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentcallback.onCodeWithValue(id, value);
                        }
                    });
                }
                // Every queued entry with this id takes the value, which
                // updateNotificationProgress treats as a percentage.
                for (int i = 0; i < downloadQueue.size(); i++) {
                    S3DownloadTask downloadItem = downloadQueue.get(i);
                    if (downloadItem.getId() == id) {
                        downloadItem.setProgress((int) value);
                    }
                }
                updateNotificationProgress();
            }

            @Override
            public void onCodeWithMessage(final int id, final String value) {
                if (currentcallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentcallback.onCodeWithMessage(id, value);
                        }
                    });
                }
                // Completion: the task leaves the queue, and a .zip is unzipped into its folder.
                // The loop breaks right after the removal, so the shrinking list is not indexed
                // further. Other file types only leave the queue.
                int qSize = downloadQueue.size();
                for (int i = 0; i < qSize; i++) {
                    S3DownloadTask s3DownloadTask = downloadQueue.get(i);
                    if (id == s3DownloadTask.getId()) {
                        downloadQueue.remove(s3DownloadTask);
                        if (s3DownloadTask.getFileName().toLowerCase().endsWith(".zip")) {
                            if (ImageUtils.unzip(s3DownloadTask.getZipFilePath(), s3DownloadTask.getOutputUnzipFile())) {
                                // Output folder plus file name is the zip's own path, so this
                                // checks that the archive is still there before rebuilding the
                                // pack and then deletes it.
                                File fileForName = new File(s3DownloadTask.getOutputUnzipFile() + s3DownloadTask.getFileName());
                                if (fileForName.exists()) {
                                    loadStickerPackFromFolder(s3DownloadTask.getGroupId(), s3DownloadTask.getOutputUnzipFile());
                                    fileForName.delete();
                                }
                            } else {
                                // A failed unzip deletes the downloaded archive, and the pack
                                // stays as it was.
                                s3DownloadTask.getDownloadingFile().delete();
                            }
                        }
                        break;
                    }
                }
                updateNotificationProgress();
            }

            @Override
            public void onError(final int id) {
                if (currentcallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentcallback.onError(id);
                        }
                    });
                }
                // The shared notification switches to the failure text, even while other downloads
                // are in the queue.
                notificationBuilder.setContentText(context.getText(R.string.download_failed));
                notificationManager.notify(notificationId, notificationBuilder.build());
                // Stays 0 when no queued task has this id, and the failure broadcast then carries
                // 0.
                int id2 = 0;
                int qSize = downloadQueue.size();
                for (int i = 0; i < qSize; i++) {
                    S3DownloadTask s3DownloadTask = downloadQueue.get(i);
                    if (s3DownloadTask != null && id == s3DownloadTask.getId()) {
                        id2 = s3DownloadTask.getGroupId();
                        downloadQueue.remove(s3DownloadTask);
                        break;
                    }
                }
                Intent intent = new Intent(Constants.stickerBucketFailedAction);
                // Here the bucket id is an int extra, while the ready broadcast sends it as a
                // string.
                intent.putExtra(Constants.downloadedBucketIdExtra, id2);
                intent.putExtra(Constants.updateViewAfterDownloadAction, true);
                ZangiApplication.getContext().sendBroadcast(intent);
            }

            @Override
            public void onSuccess() {
                if (currentcallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentcallback.onSuccess();
                        }
                    });
                }
            }
        });

        // Tapping the notification reopens the current activity's class as single top over a
        // cleared stack; FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code
        // 0.
        Intent intent = new Intent(context, currentActivity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setAutoCancel(true);
        int mColor = 0x1976d1;
        notificationBuilder.setColor(mColor);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(context.getText(R.string.downloading_sticker))
                .setSmallIcon(R.drawable.sticker_download_icn_notification);
    }

    /**
     * Marks the message as needing a download, marks the file name and fetches it on a
     * low-priority thread; this path always notifies the message on completion or failure.
     */
    @Override
    public void sendSticker(final String folder, final String fileName, String fName) {
        ZangiMessage msg = getUserStorage().getMessageById(fName);
        if (msg != null && !msg.isNeedToDownload()) {
            msg.setNeedToDownload(true);
            getUserStorage().updateMessage(msg);
        }
        markDownloading(fileName);
        Thread t = new Thread(new FileDownloadTask(folder, fileName, fName), "FileDownloadThread");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Same flow as sendSticker, but the caller supplies the callback that receives transfer events
     * and decides whether the message is notified.
     */
    public void downloadStickerFile(final String folder, final String fileName, String fName, BlockCallback callback, boolean notifyMessReq) {

        ZangiMessage msg = getUserStorage().getMessageById(fName);
        if (msg != null && !msg.isNeedToDownload()) {
            msg.setNeedToDownload(true);
            getUserStorage().updateMessage(msg);
        }
        markDownloading(fileName);
        Thread t = new Thread(new FileDownloadTask(folder, fileName, fName, callback, notifyMessReq), "FileDownloadThread");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Attaches the callback to the transfer with this id through blockByCode.
     */
    @Override
    public void downloadPack(int id, BlockCallback currentcallback) {
        this.zipDownloader.blockByCode(id, currentcallback);
    }

    /**
     * Adds the name only when it is not already present. The inner synchronized block locks the
     * same monitor again, which Java allows, so it adds no extra exclusion.
     */
    private void markDownloading(String fileName) {
        synchronized (downloadingFiles) {

            synchronized (downloadingFiles) {
                if (!isStickerPackDownloaded(fileName)) {
                    downloadingFiles.put(fileName, "");
                }
            }
        }
    }

    /**
     * Removes the name only when it is present.
     */
    private void unmarkDownloading(String fileName) {
        synchronized (downloadingFiles) {
            if (isStickerPackDownloaded(fileName)) {
                downloadingFiles.remove(fileName);
            }
        }
    }

    /**
     * True while a name is marked in downloadingFiles, meaning between markDownloading and
     * unmarkDownloading, not whether the file exists on disk.
     */
    @Override
    public boolean isStickerPackDownloaded(String fileName) {
        if (downloadingFiles.containsKey(fileName)) {
            return true;
        }

        return false;
    }

    /**
     * Takes the last path segment. When its first character is a digit above 0, the text before
     * the first "_" becomes the package id: "stickers/12_cat.png" gives "12_cat.png", its first
     * digit 1, and package "12". A name starting with 0 or a non-digit, or an empty last segment,
     * gives null.
     */
    @Override
    public StickerFileInfo getDownloadState(String stickerName) {
        String[] arr = stickerName.split("/");
        String fileName = arr[arr.length - 1];
        if (!TextUtils.isEmpty(fileName)) {
            String s = fileName.substring(0, 1);
            int temp = 0;
            try {
                temp = Integer.valueOf(s);
            } catch (NumberFormatException e) {
            }
            if (temp > 0) {
                String[] arr2 = fileName.split("_");
                return new StickerFileInfo(arr2[0], fileName);
            }

            return null;
        }

        return null;
    }

    /**
     * Same prefix test, but names whose first digit is below 2 give null: "25_dog.png" maps to
     * STICKERS_DIR + "25" + density folder + "/25_dog.png". An empty last segment makes substring
     * throw.
     */
    @Override
    public File getStickerFile(String stickerName, Context context) {
        String[] arr = stickerName.split("/");
        String fileName = arr[arr.length - 1];
        File sticker = null;
        if (fileName != null) {
            String s = fileName.substring(0, 1);
            int temp = 0;
            try {
                temp = Integer.valueOf(s);
            } catch (NumberFormatException e) {
            }
            if (temp >= 2) {
                String[] arr2 = fileName.split("_");
                sticker = new File(ZangiServiceImpl.STICKERS_DIR + arr2[0] + ImageUtils.getDensityFolder(context) + "/" + fileName);
            }
        }
        return sticker;
    }

    /**
     * Every name maps into the "missdefaultstickers" density folder, whatever its prefix.
     */
    @Override
    public File getStickerThumbnailFile(String stickerName, Context context) {
        String[] arr = stickerName.split("/");
        String fileName = arr[arr.length - 1];
        File sticker = null;
        if (fileName != null) {
            String[] arr2 = fileName.split("_");
            sticker = new File(ZangiServiceImpl.STICKERS_DIR + "missdefaultstickers" + ImageUtils.getDensityFolder(context) + "/" + fileName);
        }
        return sticker;
    }

    /**
     * The text before the first "_" must parse as an int or Integer.valueOf throws. The result is
     * true only for a stored pack with selected false, which is the state after a pack has been
     * filled.
     */
    @Override
    public boolean hasSticker(String splitFileName) {
        String[] arr2 = splitFileName.split("_");
        StickerPack pack = null;
        String strId = arr2[0];
        if (strId != null) {
            pack = getStickerPack(Integer.valueOf(strId).intValue());
        }
        if (pack != null && !pack.isSelected()) {
            return true;
        }
        return false;
    }

    /**
     * Shows the integer average of queued progress values: 40 and 100 give 140/2 = 70, and 199/2
     * gives 99. An average of exactly 100, or an empty queue, shows the complete text and removes
     * the bar.
     */
    public void updateNotificationProgress() {
        int s = downloadQueue.size();
        if (s > 0) {
            int progressSum = 0;
            for (int i = 0; i < downloadQueue.size(); i++) {
                progressSum += downloadQueue.get(i).getProgress();
            }

            int progress = progressSum / s;
            if (progress == 100) {
                notificationBuilder.setContentText(context.getText(R.string.download_complete)).setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                notificationBuilder.setProgress(100, progress, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        } else {
            notificationBuilder.setContentText(context.getText(R.string.download_complete)).setProgress(0, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Avatar image inside the pack's density folder; loadFeaturedForCountry checks this same path
     * for its avatar download.
     */
    @Override
    public String getStickerPackIcon(String packageId) {
        return ZangiServiceImpl.STICKERS_DIR + packageId + ImageUtils.getDensityFolder(context) + "/avatar.png";
    }

    /**
     * Despite its name this returns a file path, icon.png under the density folder's "other"
     * folder.
     */
    @Override
    public String getStickerPackName(String packageId) {
        return ZangiServiceImpl.STICKERS_DIR + packageId + ImageUtils.getDensityFolder(context) + "/other" + "/icon.png";
    }

    /**
     * Path to avatar.png under the density folder's "other" folder.
     */
    @Override
    public String getStickerPackPath(String packageId) {
        return ZangiServiceImpl.STICKERS_DIR + packageId + ImageUtils.getDensityFolder(context) + "/other" + "/avatar.png";
    }

    /**
     * Banner path, where the density folder sits under "baners" instead of directly under the
     * pack.
     */
    @Override
    public String getStickerPackUrl(String packageId) {
        return ZangiServiceImpl.STICKERS_DIR + packageId + "/baners" + ImageUtils.getDensityFolder(context) + "/baner.png";
    }

    /**
     * Orders entries newest lastUsedTime first. Each sorted value is paired with the first
     * remaining key, in alphabetical order, whose value has the same toString. Matched entries are
     * removed from the passed map, so the caller's map is emptied of them.
     */
    public LinkedHashMap sortRecentStickers(HashMap<String, RecentStickersItem> unsortedAppTotals) {

        //Copy all the keys and values to different lists
        //This is so that we can sort them and then join them
        List<String> mapKeys = new ArrayList<String>(unsortedAppTotals.keySet());
        List<RecentStickersItem> mapValues = new ArrayList<RecentStickersItem>(unsortedAppTotals.values());

        // Descending time: an item last used at 2000 comes before one at 1000, and equal times
        // keep their relative order because Collections.sort is stable.
        Collections.sort(mapValues, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                RecentStickersItem i = (RecentStickersItem) first;
                RecentStickersItem i1 = (RecentStickersItem) second;
                return compareByTime(i, i1);
            }

            int compareByTime(RecentStickersItem i1, RecentStickersItem i2) {
                if (i1.getLastUsedTime() > i2.getLastUsedTime()) {
                    return -1;
                } else if (i1.getLastUsedTime() < i2.getLastUsedTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        Collections.sort(mapKeys);

        //Copy the data into a sorted LinkedHashMap
        LinkedHashMap<String, RecentStickersItem> sortedMap = new LinkedHashMap<String, RecentStickersItem>();

        for (Iterator iterator = mapValues.iterator(); iterator.hasNext(); ) {
            RecentStickersItem val = (RecentStickersItem) iterator.next();
            for (Iterator keyIterator = mapKeys.iterator(); keyIterator.hasNext(); ) {
                Object key = keyIterator.next();
                if (unsortedAppTotals.get(key).toString().equals(val.toString())) {
                    //We got a match
                    unsortedAppTotals.remove(key);
                    mapKeys.remove(key);
                    sortedMap.put((String) key, (RecentStickersItem) val);
                    break;
                }
            }
        }

        return sortedMap;
    }

    /**
     * Loads the stored map, then increments the count and refreshes the time of the entry with the
     * same file name, or inserts the new item with count 1. The broadcast goes out before
     * saveRecentStickers writes the map.
     */
    @Override
    public void updateRecentSticker(RecentStickersItem stickerItem, boolean type) {

        HashMap<String, RecentStickersItem> stickersItemsMap = loadRecentStickers();
        if (stickersItemsMap == null) {
            stickersItemsMap = new HashMap<String, RecentStickersItem>();
        }
        // Entries are keyed by file name, so using a sticker again updates its entry and never
        // adds a duplicate.
        if (stickersItemsMap.get(stickerItem.getFileName()) != null) {
            RecentStickersItem item = stickersItemsMap.get(stickerItem.getFileName());
            item.setCount(item.getCount() + 1);
            item.setLastUsedTime(System.currentTimeMillis());
            stickersItemsMap.put(item.getFileName(), item);
        } else {
            stickerItem.setCount(1);
            stickerItem.setLastUsedTime(System.currentTimeMillis());
            stickersItemsMap.put(stickerItem.getFileName(), stickerItem);
        }

        sendRecentBroadcast(Constants.addNewRecentStickerAction);
        saveRecentStickers(stickersItemsMap);
    }

    /**
     * The action type is sent as a boolean extra key on the shared update action.
     */
    private void sendRecentBroadcast(String actiontype) {
        Intent intent = new Intent(Constants.updateRecentStickerListAction);
        intent.putExtra(actiontype, true);

        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * The whole map is stored as one JSON string; apply writes in the background, and a
     * serialisation error leaves the previous value in place.
     */
    private void saveRecentStickers(HashMap<String, RecentStickersItem> stickers) {
        String hashMapString = null;
        try {
            hashMapString = jsonMapper.writeValueAsString(stickers);
            context.getSharedPreferences(Constants.hashMapFromPrefKey, Context.MODE_PRIVATE).edit().putString(Constants.hashMapInPrefKey, hashMapString).apply();
        } catch (JsonProcessingException e) {
            Logger.error(TAG, "Cannot save as json", e);
        }
    }

    @Override
    public ArrayList<RecentStickersItem> getRecentStickers() {
        HashMap<String, RecentStickersItem> stickersItemsMap = loadRecentStickers();
        if (stickersItemsMap != null) {
            stickersItemsMap = sortRecentStickers(stickersItemsMap);
            recentStickers = new ArrayList<RecentStickersItem>(stickersItemsMap.values());
        }
        List<RecentStickersItem> temp = new ArrayList<RecentStickersItem>();
        if (recentStickers.size() > 30) {
            for (int i = 0; i < 30; i++) {
                temp.add(recentStickers.get(i));
            }
        } else {
            temp.addAll(recentStickers);
        }

        ArrayList<RecentStickersItem> stickerItemList = new ArrayList<RecentStickersItem>(temp);

        return stickerItemList;
    }

    /**
     * The length check skips the empty default and "{}", which is two characters, and returns null
     * for them as for unparsable JSON.
     */
    private HashMap<String, RecentStickersItem> loadRecentStickers() {
        String hashMapString = context.getSharedPreferences(Constants.hashMapFromPrefKey, Context.MODE_PRIVATE).getString(Constants.hashMapInPrefKey, "");
        if (hashMapString.length() > 2) {
            TypeReference<HashMap<String, RecentStickersItem>> typeRef = new TypeReference<HashMap<String, RecentStickersItem>>() {
            };
            try {
                HashMap<String, RecentStickersItem> result = jsonMapper.readValue(hashMapString, typeRef);
                return result;
            } catch (IOException e) {
                Logger.error(TAG, "Cannot parse json:" + hashMapString, e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Blocking HTTP request. Any response whose status is not FAILED replaces featuredResult, even
     * one with a null body, and the response is returned whatever its status.
     */
    @Override
    public ServiceResult<StickersServiceResultItem> requestStickerPack(String language, String countryName) {

        ServiceResult<StickersServiceResultItem> response = ZangiHttpService.getInstance().getPackageByCountry(language, countryName,
                "android", false);

        if (response != null && response.getStatus() != ServiceResultEnum.FAILED) {
            synchronized (this) {
                featuredResult = response.getBody();
            }
        }

        return response;
    }

    /**
     * Returns the live queue itself, so callers see and can change the same list the download
     * callbacks use.
     */
    @Override
    public ArrayList<S3DownloadTask> getStickerCategories() {
        return downloadQueue;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Reads every file in the assets folder "boxes" and parses it with its file name as the JSON
     * key. Placement paths are kept as written and each sticker gets the default pack id. The
     * groups, with an empty sticker list, are saved into the default pack if it exists. An
     * IOException from any file aborts the whole load.
     */
    private void loadDefaultStickersFromAssets() {
        AssetManager mg = ZangiApplication.getInstance().getAssets();
        ArrayList<Sticker> stickers = new ArrayList<Sticker>();
        ArrayList<int[]> dimensionsList = new ArrayList<int[]>();
        List<StickerGroup> boxList = new ArrayList<StickerGroup>();
        List<String> boxFilesList;
        try {
            boxFilesList = Arrays.asList(mg.list("boxes"));
            for (int i = 0; i < boxFilesList.size(); i++) {
                InputStream is = mg.open("boxes/" + boxFilesList.get(i));
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                List<StickerPlacement> stickerPlacements = parseStickerBoxJson(new String(buffer), "" + boxFilesList.get(i));
                for (int j = 0; j < stickerPlacements.size(); j++) {
                    Sticker sticker = new Sticker();
                    sticker.setLabel(stickerPlacements.get(j).getPath());
                    sticker.setStickerId(Constants.DEFAULT_STICKER_PACK_ID);
                    stickerPlacements.get(j).setPath(stickerPlacements.get(j).getPath());
                    stickerPlacements.get(j).setSticker(sticker);
                }
                StickerGroup stickerGroup = new StickerGroup();
                stickerGroup.setItems(stickerPlacements);
                boxList.add(stickerGroup);
            }
            StickerPack pack = getStickerPack(Constants.DEFAULT_STICKER_PACK_ID);

            if (pack != null) {
                pack.setDownloaded(true);
                pack.setSelected(false);
                pack.setStickers(stickers);
                pack.setGroups(boxList);
                removeStickerPack(pack);
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Download task that also carries the pack folder, which fetchTransferInfo uses to create the
     * target directory.
     */
    private class StickerDownloadItem extends S3DownloadTask {
        private String folder;

        public StickerDownloadItem() {
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }
    }

    /**
     * Downloads one sticker file on its own thread. It creates the local file, registers the
     * transfer and, on completion, can mark the linked message sent and broadcast the file. When
     * setting up fails, the file is deleted and the message is reset.
     */
    private class FileDownloadTask implements Runnable {

        private String fileName;
        private String folder;
        private String messageId;
        private boolean notifyMessage;
        private BlockCallback callback;

        /**
         * Used by sendSticker: no callback, and the message is always notified.
         */
        private FileDownloadTask(String folder, String fileName, String messageId) {
            this.folder = folder;
            this.fileName = fileName;
            this.messageId = messageId;
            notifyMessage = true;
        }

        private FileDownloadTask(String folder, String fileName, String messageId, BlockCallback linstener, boolean notifyMessReq) {
            this.folder = folder;
            this.fileName = fileName;
            this.messageId = messageId;
            this.callback = linstener;
            this.notifyMessage = notifyMessReq;
        }

        public void run() {
            if (!ImageUtils.ensureDirectories()) {
                Logger.error(TAG, "CAN NOT ACCESS STORAGE");
                return;
            }

            final File file = new File(ZangiServiceImpl.STICKERS_DIR + folder + "/" + fileName);
            File dirFile = new File(ZangiServiceImpl.STICKERS_DIR + folder);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            try {
                // A failure creating the file jumps to the catch below, where the partial file is
                // deleted and the message marked failed.
                file.createNewFile();

                String file_1 = ZangiServiceImpl.STICKERS_DIR + folder + "/" + fileName;
                String filepath = ZangiServiceImpl.STICKERS_DIR + folder + "/";

                final StickerDownloadItem item = new StickerDownloadItem();

                item.setBucket("zangistickersnew");
                item.setKey("android" + "/" + folder + "/" + fileName);
                item.setZipFilePath(file_1);
                item.setOutputUnzipFile(filepath);
                item.setFileName(fileName);
                item.setFolder(folder);

                zipDownloader.blockContact(item, new BlockCallback() {
                    @Override
                    public void onCode(int id) {
                        item.setId(id);
                        if (callback != null) {
                            // With a callback, transfer events are forwarded to it through
                            // downloadPack using the new transfer id.
                            downloadPack(id, callback);
                        }
                    }

                    @Override
                    public void onCodeWithValue(int id, long value) {

                    }

                    @Override
                    public void onCodeWithMessage(int id, String value) {
                        // On completion the message is marked sent and a broadcast carries its id,
                        // the file's path and name, and the text of folder before the first "/" as
                        // bucket id; folder "12/x" gives "12".
                        if (notifyMessage) {
                            ZangiMessage msg = getUserStorage().getMessageById(messageId);
                            ZangiEngine.getInstance().getMessagingService().setMessageSent(true, msg);

                            Intent intent = new Intent(Constants.stickerDownloadBroadcastAction);
                            intent.putExtra("download_complite", true);
                            intent.putExtra("msg_id", messageId);
                            intent.putExtra("file_path", file.getAbsolutePath());
                            intent.putExtra("fileName", file.getName());
                            intent.putExtra("bucket_id", folder.split("/")[0]);
                            ZangiApplication.getContext().sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int id) {

                    }
                });

                // The file name is unmarked as soon as the transfer is registered, not when it
                // finishes, so isStickerPackDownloaded covers only this setup time.
                unmarkDownloading(fileName);
            } catch (Exception e) {
                unmarkDownloading(fileName);
                ThrowableExtension.printStackTrace(e);
                file.delete();
                // The message is reset so it will not be treated as downloading, marked not sent,
                // and a failure broadcast goes out.
                if (notifyMessage) {
                    ZangiMessage msg = getUserStorage().getMessageById(messageId);
                    if (msg != null) {
                        msg.setNeedToDownload(false);
                        getUserStorage().updateMessage(msg);
                        ZangiEngine.getInstance().getMessagingService().setMessageSent(false, msg);
                        Intent intent = new Intent(Constants.stickerDownloadBroadcastAction);
                        intent.putExtra("download_complite", false);
                        intent.putExtra("msg_id", messageId);
                        ZangiApplication.getContext().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Package id and file name split out of a sticker name by getDownloadState.
     */
    public class StickerFileInfo {
        String packageId;
        String fileName;

        public StickerFileInfo(String packageId, String fileName) {
            this.packageId = packageId;
            this.fileName = fileName;
        }

        public String getPackageId() {
            return packageId;
        }

        /**
         * With true, returns the name with its extension, adding ".png" when it has none; with
         * false, returns the text before the first dot. "12_cat.png" gives "12_cat.png" or
         * "12_cat", and "12_cat" with true gives "12_cat.png".
         */
        public String resolveFileName(boolean fullPathRequired) {
            if (fullPathRequired) {
                if (fileName.contains(".")) {
                    return fileName;
                } else {
                    return this.fileName + ".png";
                }
            } else {
                if (fileName.contains(".")) {
                    return fileName.split("\\.")[0];
                } else {
                    return this.fileName;
                }
            }
        }
    }
}
