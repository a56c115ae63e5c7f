/*
 * Keeps contact profiles and the user's own profile in step with the server and with local picture
 * files. It fetches profiles through the HTTP service, stores them through user storage, moves
 * picture files through a transfer manager whose callbacks set each profile's integer state, and
 * announces changes with broadcast intents. Changing the user's own picture is a chain: the image
 * is cropped into a 250-pixel square avatar in a temp folder and the full image is handed to the
 * transfer manager (state 3). That completion hands over the avatar; its completion (state 4)
 * sends names and the image key to the server, whose reply sets 5, or leaves 4 on failure. The
 * loader thread started by isActive resumes pending work from each stored state, while executor
 * threads and AsyncTask callbacks share the in-memory map and the lists of loading numbers and
 * transfer codes.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.Refreshable;
import com.zalrebex.zangi.core.services.transfer.ProfileTransfer;
import com.zalrebex.zangi.core.services.transfer.TransferManager;
import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reached as a singleton through getInstance, but the public constructor also allows separate
 * instances, each with its own map and transfer manager.
 */
public class ProfileServiceImpl extends BaseService implements ProfileService {

    /**
     * Outcome put in the type extra of picture broadcasts: offline when the server gave no reply
     * body, result_ok or result_nok for the profile edit reply, upload_ok after an avatar transfer
     * completes.
     */
    public enum ProfileResult {
        offline,
        result_nok,
        result_ok,
        upload_ok,
        upload_nok
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final ProfileServiceImpl INSTANCE = new ProfileServiceImpl();
    }

    /**
     * Side in pixels of the square avatar; also used as the sampling bound when decoding a picked
     * image.
     */
    private final int maxImageSize;
    private final String tag = ProfileServiceImpl.class.getCanonicalName();
    /**
     * In-memory profiles keyed by number; every access synchronizes on the map itself because
     * HashMap is not thread-safe.
     */
    private final Map<String, Profile> profileMap;
    /**
     * Transfer manager for picture files; its callbacks drive the state changes further down.
     */
    private TransferManager<Profile, String> profileCache;

    /**
     * Set by isActive and cleared by isConnected; the loader thread checks it to stop early.
     */
    private boolean started = false;
    private Thread loadThread;
    /**
     * Codes reported through onCode by downloads started in updateProfile(profile, number, type);
     * a code is removed when its completion callback runs, so the size is the number still
     * pending.
     */
    private CopyOnWriteArrayList<Integer> activeUploadIds = new CopyOnWriteArrayList<>();
    /**
     * Maps a number to the code of its latest transfer from updateProfileWithImage; a completion
     * is acted on only while its code is still among the values.
     */
    private Map<String, Integer> uploadIdsByNumber = new ConcurrentHashMap<>();
    /**
     * Numbers whose server fetch is running; removeProfile and removeProfileImage skip a number
     * already listed so the same profile is not fetched twice at once.
     */
    private CopyOnWriteArrayList<String> loadingNumbers = new CopyOnWriteArrayList<>();

    public static ProfileServiceImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public ProfileServiceImpl() {
        maxImageSize = 250;
        profileMap = new HashMap();
        profileCache = new ProfileTransfer();
    }

    @Override
    public void putProfile(String number, Profile profile) {
        synchronized (profileMap) {
            profileMap.put(number, profile);
        }
    }

    /**
     * Returns the in-memory profile, or null when the number was never put; only putProfile fills
     * this map, and storage is not consulted.
     */
    @Override
    public Profile getProfileByJid(String number) {
        synchronized (profileMap) {
            return profileMap.containsKey(number) ? profileMap.get(number) : null;
        }
    }

    /**
     * Empties the in-memory map; logs only when there was something to clear.
     */
    @Override
    public void clearProfile() {
        synchronized (profileMap) {
            if (profileMap.size() > 0) {
                Logger.info(tag, "PROF_ILE clearProfileMap");
                profileMap.clear();
            }
        }
    }

    /**
     * Writes the bitmap as a full-quality PNG into the temp folder under PROFILE_PICTURE_DIR, then
     * recycles it, so callers must not touch the bitmap afterwards. Returns the bitmap's hashCode
     * as a string, which callers store as the image key, or null for a null bitmap or an IO
     * failure. Only the name avatar.png triggers a picture-update broadcast for the user's own
     * number with the file path and that key.
     */
    private String saveAvatarToTemp(Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return null;
        }
        String md5;
        try {
            File file = new File(ZangiServiceImpl.PROFILE_PICTURE_DIR + "/temp");
            if (!file.exists()) {
                file.mkdirs();
            }
            File mediaFile = new File(file, fileName);
            // An existing file is replaced so the new PNG starts from an empty file.
            if (mediaFile.exists()) {
                mediaFile.delete();
                mediaFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(mediaFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            // The key is taken before the bitmap is recycled.
            md5 = String.valueOf(bitmap.hashCode());
            recycleBitmap(bitmap);
            if (fileName.equals("avatar.png")) {
                sendProfilePictureUpdateBroadcast(PhoneNumbers.getDisplayName(), mediaFile.getAbsolutePath(), md5, null, false);
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            md5 = null;
        }
        return md5;
    }

    /**
     * Same temp-folder PNG write as saveAvatarToTemp, but without recycling or broadcasting, so
     * the caller keeps the bitmap; IO failures are only logged, and the elapsed milliseconds are
     * logged.
     */
    private void saveLargeImageToStorage(Bitmap bitmap, String fileName) {
        Logger.info(tag, "saveLargeImageToStorage");
        long startTime = System.currentTimeMillis();
        if (bitmap == null) {
            return;
        }

        try {
            File file = new File(ZangiServiceImpl.PROFILE_PICTURE_DIR + "/temp");
            if (!file.exists()) {
                file.mkdirs();
            }
            File mediaFile = new File(file, fileName);
            if (mediaFile.exists()) {
                mediaFile.delete();
                mediaFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(mediaFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        long duration = System.currentTimeMillis() - startTime;
        Logger.info(tag, "saveLargeImageToStorage DURATION = " + duration);
    }

    /**
     * Sends the user's names and image key to the server on the main executor, then on the UI
     * thread stores the outcome in the own profile's state and broadcasts it. Success sets 5 (7
     * when isDeleted), a non-true body sets 4 (6 when deleted), and a missing reply does the same
     * as the non-true body but reports offline. The loader in isActive retries states 4 and 6 by
     * calling this method again.
     */
    @Override
    public void updateContactInfo(final String firstName, final String lastName, final String img, final boolean isDeleted) {
        // Raw AsyncTask: doInBackground and onPostExecute only cast and forward to the typed
        // helpers below.
        new AsyncTask() {
            ServiceResult<Boolean> response;

            @Override
            protected Object doInBackground(Object[] params) {
                return runUpdate((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyResult((ServiceResult<Boolean>) result);
            }

            protected ServiceResult<Boolean> runUpdate(final Void... params) {
                Logger.info(tag, "PROF_ILE editOrAddProfile fName = " + firstName + " lName = " + lastName + " img = " + img);
                response = ZangiHttpService.getInstance().editProfile(firstName, lastName, img, false);
                return response;
            }

            protected void applyResult(final ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                Profile profile = new Profile(PhoneNumbers.getDisplayName());
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(img);
                if ((result != null) && (result.getBody() != null)) {
                    // The body is compared as text in any case, so a Boolean true and the string
                    // "TRUE" both count as success.
                    if (result.getBody().toString().equalsIgnoreCase("true")) {
                        if (!isDeleted) {
                            profile.setState(5);
                        } else {
                            profile.setState(7);
                        }
                        sendProfilePictureIntent(PhoneNumbers.getDisplayName(), ProfileResult.result_ok, isDeleted);
                    } else {
                        if (!isDeleted) {
                            profile.setState(4);
                        } else {
                            profile.setState(6);
                        }
                        sendProfilePictureIntent(PhoneNumbers.getDisplayName(), ProfileResult.result_nok, isDeleted);
                    }
                } else {
                    if (!isDeleted) {
                        profile.setState(4);
                    } else {
                        profile.setState(6);
                    }
                    sendProfilePictureIntent(PhoneNumbers.getDisplayName(), ProfileResult.offline, isDeleted);
                }
                // Persists the rebuilt profile under the user's own number; isProfileComplete
                // chooses between insert and overwrite.
                isProfileComplete(profile);
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
    }

    /**
     * Before broadcasting, asks the hub's profile service to run removeProfile for the number,
     * which re-fetches that profile from the server in the background; the broadcast then carries
     * the number, the result and the deleted flag.
     */
    private void sendProfilePictureIntent(String number, ProfileResult profileResult, boolean isDeleted) {
        ZangiEngine.getServiceHub().getProfileService().removeProfile(number);
        Logger.info(tag, "PROF_ILE  sendBroadcast " + profileResult);
        Intent intent = new Intent("com.simusamobi.voip.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_TYPE", profileResult);
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_IS_DELETEED", isDeleted);
        context.sendBroadcast(intent);
    }

    /**
     * Announces a profile's first load with number, avatar path and names; extraData is only
     * logged and result is not put in the intent.
     */
    private void sendLoadProfileAtFirstBroadcast(String number, String imagePath, String extraData, ProfileResult result, String fName, String lName) {
        Logger.info(tag, "PROF_ILE  sendBroadcast " + extraData);
        Intent intent = new Intent("com.simusamobi.voip.LOAD_PROFILE_AT_FIRST");
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_URI", imagePath);
        intent.putExtra("com.simusamobi.voip.LOAD_PROFILE_AT_FIRST_NAME ", fName);
        intent.putExtra("com.simusamobi.voip.LOAD_PROFILE_AT_FIRST_LAST_NAME", lName);
        context.sendBroadcast(intent);
    }

    /**
     * Tells receivers to drop the number's avatar from their cache; isDeleted goes out as the
     * remove-from-map flag.
     */
    private void sendRemoveAvatarBroadcast(String number, boolean isDeleted) {
        Logger.info(tag, "PROF_ILE  sendBroadcastUpdateSingleItem " + number);
        Intent intent = new Intent("com.simusamobi.voip.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_IS_REMOVE_FROM_MAP", isDeleted);
        context.sendBroadcast(intent);
    }

    /**
     * General picture-update broadcast; the result and hash extras are added only when non-null,
     * so receivers must allow either to be absent.
     */
    private void sendProfilePictureUpdateBroadcast(String number, String imagePath, String extraData, ProfileResult result, boolean isDeleted) {
        Logger.info(tag, "PROF_ILE  sendBroadcast " + extraData);
        Intent intent = new Intent("com.simusamobi.voip.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_IS_REMOVE_FROM_MAP", isDeleted);
        intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_URI", imagePath);
        if (result != null) {
            intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_TYPE", result);
        }
        if (extraData != null) {
            intent.putExtra("com.simusamobi.voip.PROFILE_PICTURE_HASH", extraData);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Fetches one contact's profile in the background, then calls the callback on the UI thread.
     * It always works on the singleton, marks the number as loading while it runs, and merges
     * server fields into the stored profile. When the resulting state is 1 it requests both the
     * full image and the avatar.
     */
    public static class ProfileLoadTask extends AsyncTask {
        private String number;
        private Refreshable callback;

        public ProfileLoadTask(String number, Refreshable callback) {
            this.number = number;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            ProfileServiceImpl service = ProfileServiceImpl.getInstance();
            service.loadingNumbers.add(number);
            Logger.info(service.tag, "PROF_ILE getUserProfile from Server" + number);
            ServiceResult serverResult = ZangiHttpService.getInstance().getUserProfile(number, false);
            if ((serverResult != null) && (serverResult.getBody() != null)) {
                UserProfileObject user = (UserProfileObject) serverResult.getBody();
                Profile profile = service.getProfileByNumber(number);
                // True when name or image changed, so receivers are told to drop the cached
                // avatar.
                Boolean update = false;
                // First sighting: everything comes from the server and state 1 makes both pictures
                // download below.
                if (profile == null) {
                    profile = new Profile(number);
                    profile.setFirstName(user.getFirstName());
                    profile.setLastName(user.getLastName());
                    profile.setImg(user.getImg());
                    profile.setState(1);
                    service.saveUserProfileValues(profile, number);
                    update = true;
                } else {
                    String oldImg = profile.getImg();
                    // State is 2 when no image was known locally, 1 when the server key differs or
                    // avatar.png is missing, and 2 when the key matches and the file exists.
                    // Example: stored k1 and server k1 with the file present gives 2; server k2
                    // gives 1.
                    if ((oldImg == null) || oldImg.isEmpty()) {
                        profile.setState(2);
                    } else {
                        if (oldImg.equals(user.getImg())) {
                            if (service.setOnline(number, true)) {
                                profile.setState(2);
                            } else {
                                profile.setState(1);
                            }
                        } else {
                            profile.setState(1);
                        }
                    }
                    // Computed before the fields are overwritten; a null local field never counts
                    // as a change, so a local first name of null against a server value leaves
                    // that term false.
                    update = (profile.getFirstName() != null) && !profile.getFirstName().equals(user.getFirstName());
                    update = update || (profile.getLastName() != null) && !profile.getLastName().equals(user.getLastName());
                    update = update || (profile.getImg() != null) && !profile.getImg().equals(user.getImg());
                    profile.setFirstName(user.getFirstName());
                    profile.setLastName(user.getLastName());
                    profile.setImg(user.getImg());
                    service.updateProfile(profile, number);
                }
                Logger.info(service.tag, "PROF_ILE  profile.getState() = " + profile.getState());
                if (profile.getState() == 1) {
                    service.updateProfile(profile, number, "image");
                    service.updateProfile(profile, number, "avatar");
                }
                if (update) {
                    service.sendRemoveAvatarBroadcast(number, false);
                }
            } else {
                Logger.info(service.tag, "PROF_ILE serverresult = " + serverResult);
            }
            // Cleared only after all the work, so other loaders skip the number until this point.
            service.loadingNumbers.remove(number);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs even when the fetch failed; the callback must not be null.
            callback.refresh();
        }

    }

    /**
     * Re-fetches the number's profile from the server on the main executor and refreshes the
     * stored record; nothing is deleted here. It is skipped while a fetch for the number is
     * already running. Unlike ProfileLoadTask, a new profile gets names and state 1 but no image
     * key, and an empty server image sets state 2 and flags a change.
     */
    @Override
    public void removeProfile(final String number) {
        if (!loadingNumbers.contains(number)) {
            ZangiApplication.getMainExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    loadingNumbers.add(number);
                    Logger.info(tag, "PROF_ILE getUserProfile from Server" + number);
                    ServiceResult serverResult = ZangiHttpService.getInstance().getUserProfile(number, false);
                    if ((serverResult != null) && (serverResult.getBody() != null)) {
                        UserProfileObject user = (UserProfileObject) serverResult.getBody();
                        Profile profile = getProfileByNumber(number);
                        boolean update = false;
                        if (profile == null) {
                            profile = new Profile(number);
                            profile.setFirstName(user.getFirstName());
                            profile.setLastName(user.getLastName());
                            profile.setState(1);
                            saveUserProfileValues(profile, number);
                            update = true;
                        } else {
                            String oldImg = profile.getImg();
                            // Decision order: an empty server image gives 2; no local image gives
                            // 1; a matching key gives 2 if avatar.png exists, else 1; a different
                            // key gives 1. Every case except a matching key with the file present
                            // sets update.
                            if ((user.getImg() == null) || user.getImg().isEmpty()) {
                                profile.setState(2);
                                update = true;
                            } else {
                                if ((oldImg == null) || oldImg.isEmpty()) {
                                    profile.setState(1);
                                    update = true;
                                } else {
                                    if (oldImg.equals(user.getImg())) {
                                        if (setOnline(number, true)) {
                                            profile.setState(2);
                                        } else {
                                            profile.setState(1);
                                            update = true;
                                        }
                                    } else {
                                        profile.setState(1);
                                        update = true;
                                    }
                                }
                            }
                            profile.setFirstName(user.getFirstName());
                            profile.setLastName(user.getLastName());
                            updateProfile(profile, number);
                        }
                        Logger.info(tag, "PROF_ILE  profile.getState() = " + profile.getState());
                        // State 1 downloads the avatar, whose completion broadcasts; otherwise the
                        // existing avatar path is broadcast now, with update as the
                        // remove-from-map flag.
                        if (profile.getState() == 1) {
                            updateProfile(profile, number, "avatar");
                        } else {
                            String imgPath = ZangiServiceImpl.PROFILE_PICTURE_DIR + number + "/avatar.png";
                            sendProfilePictureUpdateBroadcast(number, imgPath, null, null, update);
                        }
                    } else {
                        Logger.info(tag, "PROF_ILE serverresult = " + serverResult);
                    }
                    loadingNumbers.remove(number);
                }
            });
        } else {
            Logger.info(tag, "PROF_ILE servergetlist.contains" + number);
        }
    }

    /**
     * Same guarded server fetch as removeProfile, but only for numbers already in storage and
     * aimed at the full image: setOnline with false checks image.png, and state 1 starts an image
     * download. For an unknown number only the loading mark is set and cleared.
     */
    @Override
    public void removeProfileImage(final String number) {
        if (!loadingNumbers.contains(number)) {
            ZangiApplication.getMainExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    loadingNumbers.add(number);
                    Logger.info(tag, "PROF_ILE getUserProfile from Server" + number);
                    ServiceResult serverResult = ZangiHttpService.getInstance().getUserProfile(number, false);
                    if ((serverResult != null) && (serverResult.getBody() != null)) {
                        UserProfileObject user = (UserProfileObject) serverResult.getBody();
                        Profile profile = getProfileByNumber(number);
                        if (profile != null) {
                            String oldImg = profile.getImg();
                            if ((oldImg == null) || oldImg.isEmpty()) {
                                profile.setState(2);
                            } else {
                                if (oldImg.equals(user.getImg())) {
                                    if (setOnline(number, false)) {
                                        profile.setState(2);
                                    } else {
                                        profile.setState(1);
                                    }
                                } else {
                                    profile.setState(1);
                                }
                            }
                            profile.setFirstName(user.getFirstName());
                            profile.setLastName(user.getLastName());
                            updateProfile(profile, number);
                            Logger.info(tag, "PROF_ILE  profile.getState() = " + profile.getState());
                            if (profile.getState() == 1) {
                                updateProfile(profile, number, "image");
                            }
                        }
                    } else {
                        Logger.info(tag, "PROF_ILE serverresult = " + serverResult);
                    }
                    loadingNumbers.remove(number);
                }
            });
        } else {
            Logger.info(tag, "PROF_ILE servergetlist.contains" + number);
        }
    }

    /**
     * Fetches a large picture for the given id from a public picture endpoint and decodes it;
     * BitmapFactory returns null when the bytes are not an image, and network errors surface as
     * IOException.
     */
    public Bitmap downloadFacebookPicture(String facebookID) throws IOException {
        URL imageURL = new URL("https://graph.facebook.com/" + facebookID + "/picture?type=large&width=9999");
        return BitmapFactory.decodeStream(imageURL.openConnection().getInputStream());
    }

    /**
     * The argument is used as a local image path. The file goes to copyFileToPng with the temp
     * folder and the name image, is decoded with 250 as both bounds, turned upright from its EXIF
     * tag, center-cropped to 250x250, and saved as the temp avatar, which broadcasts an update for
     * the user's own number. Runs on the main executor and returns at once.
     */
    @Override
    public void requestProfile(final String number) {
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                ImageUtils.copyFileToPng(number, ZangiServiceImpl.PROFILE_PICTURE_DIR + "temp", "image");
                Bitmap bitmap = ImageUtils.decodeSampledBitmap(number, maxImageSize, maxImageSize);
                // A missing tag comes back as "0", which rotateBitmap treats as no change.
                int orientation = Integer.parseInt(getExifOrientation(number));
                bitmap = rotateBitmap(bitmap, orientation);
                // OPTIONS_RECYCLE_INPUT recycles the rotated bitmap, so only the returned
                // thumbnail may be used.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, maxImageSize, maxImageSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                saveAvatarToTemp(bitmap, "avatar.png");
            }
        });
    }

    /**
     * Returns the raw EXIF orientation as a string, or "0" when the file can't be read or has no
     * orientation tag.
     */
    public static String getExifOrientation(String imagePath) {
        String angle = "0";
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            angle = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // images without an orientation tag report no attribute
        if (angle == null) {
            angle = "0";
        }
        return angle;
    }

    /**
     * Maps an EXIF orientation code to the matrix that turns the image upright, builds a filtered
     * copy and recycles the source. NORMAL and every unlisted code, including 0, return the source
     * untouched. On OutOfMemoryError the source comes back unrotated and not recycled, so the
     * caller still gets a usable bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap src, int angle) {

        Bitmap dest;
        Matrix stmx = new Matrix();
        switch (angle) {
            case ExifInterface.ORIENTATION_NORMAL:
                return src;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                stmx.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                stmx.setRotate(180f);
                break;
            // A 180-degree turn followed by a horizontal mirror gives the same pixels as a
            // vertical flip.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                stmx.setRotate(180f);
                stmx.postScale(-1f, 1f);
                break;
            // Transpose is a quarter turn plus a mirror; transverse below uses the opposite turn
            // with the same mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                stmx.setRotate(90f);
                stmx.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                stmx.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                stmx.setRotate(-90f);
                stmx.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                stmx.setRotate(-90f);
                break;
            default:
                return src;
        }

        try {
            // createBitmap sizes the result to the transformed bounds, so a 90-degree turn of a
            // 400x300 source gives 300x400; filter true smooths the resampling.
            dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                    src.getHeight(), stmx, true);
            // Recycled only after the copy succeeded.
            src.recycle();
        } catch (OutOfMemoryError e) {
            ThrowableExtension.printStackTrace(e);
            dest = src;
        }

        return dest;
    }

    /**
     * Shorter side, used as the square crop size; 800x600 gives 600.
     */
    public int getMinDimension(Bitmap bitmap) {
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return min;
    }

    /**
     * Does nothing for null or already recycled bitmaps, so repeated calls are harmless.
     */
    void recycleBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    /**
     * Fetches the picture for facebookId, saves it full size as temp image.png and a square avatar
     * as temp avatar.png. It then stores the user's names and avatar key with state 3 and starts
     * the full-image transfer that begins the upload chain. The lock is held only while
     * scheduling; the work runs later on the main executor, and a null picture ends it quietly.
     */
    @Override
    public synchronized void updateContactName(final String facebookId, final String firstName, final String lastName) {
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = downloadFacebookPicture(facebookId);
                    if (bitmap == null) {
                        return;
                    }

                    int minDim = getMinDimension(bitmap);
                    Bitmap largeBitmap = bitmap;
                    // Must come before the thumbnails, because extractThumbnail with
                    // OPTIONS_RECYCLE_INPUT recycles this same bitmap.
                    saveLargeImageToStorage(largeBitmap, "image.png");
                    // First a center crop to the shorter side, then a scale to 250: 800x600
                    // becomes 600x600 and then 250x250.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, minDim, minDim, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, maxImageSize, maxImageSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    String key = saveAvatarToTemp(bitmap, "avatar.png");
                    Profile profile = new Profile(PhoneNumbers.getDisplayName());
                    profile.setFirstName(firstName);
                    profile.setLastName(lastName);
                    // The key is null when writing the avatar failed.
                    profile.setImg(key);
                    profile.setState(3);
                    isProfileComplete(profile);
                    updateProfileWithImage(profile, ZangiServiceImpl.PROFILE_PICTURE_DIR + "temp/image.png", PhoneNumbers.getDisplayName(), "image");
                } catch (IOException ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
            }
        });
    }

    /**
     * Starts fetching one picture of a contact through the transfer manager. Type avatar sets only
     * the small remote path number/avatar, type image only the original path number/image, and any
     * other type leaves both paths as they were; a null profile is ignored. Completion sets state
     * 2, saves the profile and sends the broadcasts below; progress is only logged.
     */
    @Override
    public synchronized void updateProfile(final Profile profile, final String number, final String type) {
        if (profile == null) {
            return;
        }
        profile.setNumber(number);
        if ("avatar".equalsIgnoreCase(type)) {
            profile.setSmallImageAwsRemotePath(number + "/" + type);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(type)) {
            profile.setOriginalImageAwsRemotePath(number + "/" + type);
            profile.setSmallImageAwsRemotePath(null);
        }

        Logger.info(tag, "PROF_ILE downloadProfileImageFromAmazon " + number);
        final String filePath = ZangiServiceImpl.PROFILE_PICTURE_DIR + number + "/" + type + ".png";
        // The callbacks run whenever the transfer manager reports, which may be on another thread,
        // so they touch only the concurrent list and storage.
        profileCache.blockContact(profile, new BlockCallback() {
            @Override
            public void onCode(int code) {
                activeUploadIds.add(code);
            }

            @Override
            public void onCodeWithValue(int code, long value) {
                Logger.debug(tag, "PROF_ILE onProgressChanged ========== " + value + " and  id  =========  " + code);
                Logger.debug(tag, "PROF_ILE onProgressChanged   =========  " + value);
            }

            @Override
            public void onCodeWithMessage(int code, String message) {
                Logger.info(tag, "PROF_ILE onStateChanged COMPLETED " + number + " id = " + code);
                profile.setState(2);
                updateProfile(profile, number);
                boolean isAvatar = "avatar".equalsIgnoreCase(type);
                if ("image".equalsIgnoreCase(type)) {
                    sendFullImageUpdateBroadcast(number);
                }
                // Caches and the contact list are refreshed only for the last pending avatar: with
                // two pending, the first completion sees size 2 and skips, and the second sees 1
                // and refreshes.
                if (isAvatar && activeUploadIds.size() <= 1) {
                    updateImageCacheAndContactList(number, filePath, null);
                }
                // After a new avatar arrives, the number's stored image.png is deleted, since
                // setVisible with false targets the full image file.
                if (isAvatar) {
                    setVisible(number, false);
                }
                sendRemoveAvatarBroadcast(number, true);
                sendLoadProfileAtFirstBroadcast(number, ZangiServiceImpl.PROFILE_PICTURE_DIR + number + "/avatar.png", null, null, profile.getFirstName(), profile.getLastName());
                // Removed last so the size check above still counts this transfer; the cast to
                // Integer selects remove(Object) instead of removal by index.
                activeUploadIds.remove((Integer) code);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    @Override
    public void refreshProfile(String number) {
        Logger.info(tag, "PROF_ILE stopupload num = " + number);
        Integer callId = uploadIdsByNumber.get(number);
    }

    /**
     * Three broadcasts in order: image-cache refresh, picture update for the number, contact-list
     * refresh.
     */
    private void updateImageCacheAndContactList(String number, String filePath, ProfileResult result) {
        ZangiApplication.getContext().sendBroadcast(new Intent("com.simusamobi.voip.updateImageCache"));
        sendProfilePictureUpdateBroadcast(number, filePath, null, result, false);
        ZangiApplication.getContext().sendBroadcast(new Intent("com.simusamobi.voip.updateContactListUI"));
    }

    /**
     * Tells receivers the full image for a number changed; the extra carries the number.
     */
    private void sendFullImageUpdateBroadcast(String destination) {
        Intent intent = new Intent("com.simusamobi.voip.UPDATE_PROFILE_FULL_IMAGE");
        intent.putExtra("com.simusamobi.voip.PROFILE_FULL_IMAGE_KEY", destination);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Copies the temp avatar and the given file into the number's picture folder, sets storage and
     * remote paths for the type, and hands the profile to the transfer manager. Completion of type
     * image sets state 3 and calls this method again with the temp avatar as type avatar.
     * Completion of avatar sets state 4, refreshes caches with upload_ok and calls
     * updateContactInfo, which moves the state on to 5 if the server accepts it. Returns early
     * only when ensureDirectories fails.
     */
    @Override
    public void updateProfileWithImage(final Profile profile, String _filePath, final String number, final String type) {
        if (!ImageUtils.ensureDirectories()) {
            return;
        }

        File fileImage = new File(_filePath);
        if (!fileImage.exists()) {
            Logger.warn(tag, "file in  _filePath is not exist");
            profile.setState(5);
            isProfileComplete(profile);
        }

        // The copies finish before the transfer starts, so the number's folder holds both pictures
        // while it runs.
        ImageUtils.copyFileToPng(ZangiServiceImpl.PROFILE_PICTURE_DIR + "temp/avatar.png", ZangiServiceImpl.PROFILE_PICTURE_DIR + number, "avatar");
        ImageUtils.copyFileToPng(_filePath, ZangiServiceImpl.PROFILE_PICTURE_DIR + number, type);

        final String filePath = _filePath;
        Logger.info(tag, "PROF_ILE uploadProfileImage filePath = " + filePath + " userNumber = " + number + " fileName = " + type);
        profile.setNumber(number);

        if ("avatar".equalsIgnoreCase(type)) {
            profile.setSmallFilePathInStorage(filePath);
            profile.setOriginalFilePathInStorage(null);
            profile.setSmallImageAwsRemotePath(profile.getNumber() + "/" + type);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(type)) {
            profile.setOriginalFilePathInStorage(filePath);
            profile.setSmallFilePathInStorage(null);
            profile.setOriginalImageAwsRemotePath(profile.getNumber() + "/" + type);
            profile.setSmallImageAwsRemotePath(null);
        }

        profileCache.blockContactWithType(profile, new BlockCallback() {
            @Override
            public void onCode(int code) {
                // A later transfer for the same number overwrites the stored code, so only the
                // latest one's completion is acted on.
                uploadIdsByNumber.put(profile.getNumber(), code);
            }

            @Override
            public void onCodeWithMessage(int code, String destination) {
                if (uploadIdsByNumber.values().contains(code)) {
                    // Removed before the state change, so a repeated completion with the same code
                    // is ignored.
                    uploadIdsByNumber.remove(profile.getNumber());
                    if ("avatar".equalsIgnoreCase(type)) {
                        if (profile != null) {
                            profile.setState(4);
                            updateProfile(profile, profile.getNumber());
                            String fileName = type + ".png";
                            if (fileName.equalsIgnoreCase("avatar.png")) {
                                updateImageCacheAndContactList(profile.getNumber(), destination, ProfileResult.upload_ok);
                                updateContactInfo(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                            }
                        }
                    } else if ("image".equalsIgnoreCase(type)) {
                        profile.setState(3);
                        updateProfile(profile, profile.getNumber());
                        String filePath = ZangiServiceImpl.PROFILE_PICTURE_DIR + "temp/avatar.png";
                        // Chains the avatar transfer after the full image; the avatar file is the
                        // one saveAvatarToTemp wrote to the temp folder.
                        updateProfileWithImage(profile, filePath, profile.getNumber(), "avatar");
                    }
                }
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onCodeWithValue(int code, long value) {
            }

            @Override
            public void onError(int code) {
            }
        }, 0);
    }

    /**
     * Deletes the number's local picture folder, tells the server the image was removed (deleted
     * flag, null key), and asks the transfer manager to delete the remote object number/type.
     */
    @Override
    public void saveProfile(Profile profile, String userNumber, String type) {
        File path = new File(ZangiServiceImpl.PROFILE_PICTURE_DIR + userNumber);
        ImageUtils.deleteRecursive(path);
        Logger.info(tag, "PROF_ILE deleteProfileImage userNumber = " + userNumber + " fileName = " + type);
        updateContactInfo(profile.getFirstName(), profile.getLastName(), null, true);
        profileCache.deleteRemote("sim usa VoIPprofile", userNumber + "/" + type);
    }

    /**
     * Reads from user storage, not from the in-memory map behind getProfileByJid.
     */
    @Override
    public Profile getProfileByNumber(String userNumber) {
        Profile profile = getUserStorage().getProfileByKey(userNumber);
        return profile;
    }

    /**
     * Calls storage saveProfile, while saveUserProfileValues calls storage updateProfile, the call
     * isProfileComplete uses when no record exists yet.
     */
    public void updateProfile(Profile profile, String userNumber) {
        Logger.debug(tag, "PROF_ILE updateProfile " + userNumber);
        getUserStorage().saveProfile(profile, userNumber);
    }

    public void saveUserProfileValues(Profile profile, String userNumber) {
        Logger.debug(tag, "PROF_ILE saveUserProfileValues " + userNumber);
        getUserStorage().updateProfile(profile, userNumber);
    }

    public List<Profile> getAllProfiles() {
        return getUserStorage().getAllProfiles();
    }

    /**
     * The user's own profile, keyed by PhoneNumbers.getDisplayName().
     */
    @Override
    public Profile getProfile() {
        return getUserStorage().getProfileByKey(PhoneNumbers.getDisplayName());
    }

    /**
     * Stores the profile as the user's own: storage updateProfile when none exists yet,
     * saveProfile otherwise. Always returns true; the local profileCache hides the
     * transfer-manager field of the same name.
     */
    @Override
    public boolean isProfileComplete(Profile profile) {
        Profile profileCache = getProfile();
        if (profileCache == null) {
            getUserStorage().updateProfile(profile, PhoneNumbers.getDisplayName());
        } else {
            getUserStorage().saveProfile(profile, PhoneNumbers.getDisplayName());
        }
        return true;
    }

    /**
     * Only checks whether avatar.png (isSmall true) or image.png exists in the number's picture
     * folder.
     */
    @Override
    public boolean setOnline(String userNumber, boolean isSmall) {
        String type = isSmall ? "avatar" : "image";
        String filePath = ZangiServiceImpl.PROFILE_PICTURE_DIR + userNumber + "/" + type + ".png";
        File file = new File(filePath);
        boolean isExist = file.exists();
        return isExist;
    }

    /**
     * Deletes the number's avatar.png or image.png if present and returns whether it existed.
     */
    @Override
    public boolean setVisible(String userNumber, boolean isSmall) {
        String type = isSmall ? "avatar" : "image";
        String filePath = ZangiServiceImpl.PROFILE_PICTURE_DIR + userNumber + "/" + type + ".png";
        File file = new File(filePath);
        boolean isExist = file.exists();
        if (isExist) {
            file.delete();
        }
        return isExist;
    }

    /**
     * Runs setPrimaryNumber for every number of every non-null contact with that contact's
     * external id, then logs the elapsed time; each call takes the instance lock, so numbers are
     * processed one at a time.
     */
    @Override
    public void updateContacts(List<ZangiContact> list) {
        Logger.info(tag, "PROF_ILE profileFromServer ");
        long start = System.currentTimeMillis();

        List<String> slist = new ArrayList<String>();
        for (ZangiContact contact : list) {
            if (contact == null) {
                continue;
            }

            Long extId = contact.getExtId();
            List<ZangiNumber> zangiNumbers = contact.getNumbers();
            for (ZangiNumber zangiNumber : zangiNumbers) {
                setPrimaryNumber(zangiNumber, extId);
            }
        }
        long end = System.currentTimeMillis();
        long resultEnd = end - start;
        Logger.info(tag, "PROF_ILE  TIME = " + resultEnd);
    }

    /**
     * Reconciles one contact number's profile with storage and decides whether its avatar is
     * fetched, dropped, or just refreshed in receivers' caches. Numbers that are null or begin
     * with 87 are skipped. A number without a profile has its local picture folder deleted, and
     * errors there are logged with the external id.
     */
    @Override
    public synchronized void setPrimaryNumber(ZangiNumber number, Long extId) {
        String fullNumber = number.getFullNumber();
        if (fullNumber == null) {
            return;
        }
        if (fullNumber.startsWith("87")) {
            return;

        }
        Logger.info(tag, "PROF_ILE  ok = " + fullNumber);

        Profile profile = number.getProfile();
        if (profile == null) {
            try {
                // The count is only logged.
                int result = getUserStorage().getMessageRowCount(fullNumber);
                ImageUtils.deleteRecursive(new File(ZangiServiceImpl.PROFILE_PICTURE_DIR + fullNumber));
                Logger.info(tag, "PROF_ILE  deleteProfileById IF_EXIST = " + fullNumber + " result = " + result);
            } catch (Exception ex) {
                Logger.info(tag, "PROF_ILE  profileFromServer ex = " + extId.toString());
            }
        } else {
            profile.setContExtId(extId);
            Boolean download = false;

            Profile localProfile = getUserStorage().getProfileByKey(fullNumber);
            boolean delete = false;
            // New number: state 1, and an avatar fetch only when it has a non-empty image key.
            if (localProfile == null) {
                profile.setState(1);
                String imgCache = profile.getImg();
                if ((imgCache != null) && !imgCache.isEmpty()) {
                    download = true;
                }
                getUserStorage().updateProfile(profile, fullNumber);
            } else {
                // A known number keeps its stored state. Stored null with a new non-empty key
                // fetches; a new empty key with a stored non-empty one deletes; a new key
                // differing from the stored one fetches; a new null with any stored key deletes.
                // Example: stored k1 and new k2 fetches; stored k1 and new empty deletes; stored
                // null and new empty does nothing.
                int state = localProfile.getState();
                profile.setState(state);
                String imgCache = localProfile.getImg();
                String newImg = profile.getImg();
                if (newImg != null) {
                    if ((imgCache == null) && !newImg.isEmpty()) {
                        download = true;
                    } else {
                        if (newImg.isEmpty()) {
                            if ((imgCache != null) && !imgCache.isEmpty()) {
                                delete = true;
                            }
                        } else {
                            if (!newImg.equals(imgCache)) {
                                download = true;
                            }
                        }
                    }
                } else {
                    if (imgCache != null) {
                        delete = true;
                    }
                }
                if (delete) {
                    Logger.info(tag, "PROF_ILE  delete =  " + delete);
                }
                getUserStorage().saveProfile(profile, fullNumber);
            }
            // A fetch wins and its completion broadcasts; otherwise receivers drop the cached
            // avatar, with the remove-from-map flag set only when the folder was deleted.
            if (download) {
                Logger.info(tag, "PROF_ILE  downloading  number = " + fullNumber);
                updateProfile(profile, fullNumber, "avatar");
            } else {
                if (delete) {
                    Logger.info(tag, "PROF_ILE  delete  =  number = " + fullNumber);
                    ImageUtils.deleteRecursive(new File(ZangiServiceImpl.PROFILE_PICTURE_DIR + fullNumber));
                    sendRemoveAvatarBroadcast(fullNumber, true);
                } else {
                    sendRemoveAvatarBroadcast(fullNumber, false);
                }
            }
        }
    }

    /**
     * A null profile yields defaultValue; otherwise getDisplayName decides.
     */
    public static String getDisplayNameOrDefault(Profile profile, String defaultValue) {
        String name = profile != null ? getDisplayName(profile, defaultValue) : defaultValue;
        return name;
    }

    /**
     * Joins the non-empty first and last names with one space and falls back to defaultValue when
     * nothing but spaces remains. Examples: Ann and Lee give "Ann Lee"; null and Lee give "Lee"; a
     * single space and null give the default. The profile must not be null.
     */
    public static String getDisplayName(Profile profile, String defaultValue) {
        String firstName = profile.getFirstName();
        String lastName = profile.getLastName();
        String name = "";
        if (firstName != null && !firstName.isEmpty()) {
            name = firstName;
        }
        if (lastName != null && !lastName.isEmpty()) {
            if (!name.isEmpty()) {
                name = name + " " + lastName;
            } else {
                name = lastName;
            }
        }
        if (name.replaceAll(" ", "").isEmpty()) {
            name = defaultValue;
        }
        return name;
    }

    /**
     * The first call sets started and launches a low-priority loader thread; later calls return
     * true at once. The thread waits five seconds, then walks every stored profile and resumes
     * work by state. State 0 re-fetches through removeProfile, 3 restarts the full-image transfer
     * from the temp folder, 4 and 6 resend names to the server, and 1 fetches the avatar when an
     * image key exists; other states are left alone.
     */
    @Override
    public boolean isActive() {
        if (started) {
            return true;
        }
        Logger.debug(tag, "PROF_ILE  !!!!!Start");
        started = true;
        if ((loadThread == null) || !loadThread.isAlive()) {
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // An interrupt only cuts the wait short; the walk still runs if started is
                        // set.
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }

                    // Checked after the wait and before each profile so isConnected can stop the
                    // walk.
                    if(!started){
                        Logger.info(tag, "PROF_ILE profile service is not started");
                        return;
                    }

                    List<Profile> list = getAllProfiles();
                    if (list == null) {
                        return;
                    }

                    // resume pending profile work according to the stored state
                    for (Profile profile : list) {
                        if (!started) {
                            return;
                        }
                        int state = profile.getState();
                        switch (state) {
                            case 0:
                                removeProfile(profile.getNumber());
                                break;
                            case 3:
                                String filePath = ZangiServiceImpl.PROFILE_PICTURE_DIR + "temp/image.png";
                                updateProfileWithImage(profile, filePath, profile.getNumber(), "image");
                                break;
                            case 4:
                                updateContactInfo(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                                break;
                            case 6:
                                updateContactInfo(profile.getFirstName(), profile.getLastName(), null, true);
                                break;
                            case 1:
                                String img = profile.getImg();
                                if (img != null && !img.isEmpty()) {
                                    updateProfile(profile, profile.getNumber(), "avatar");
                                }
                                break;
                        }

                    }

                }
            });
            loadThread.setPriority(Thread.MIN_PRIORITY);
            loadThread.start();
        }
        return true;
    }

    /**
     * Clears started, so a running loader returns at its next check; the next isActive call starts
     * a new loader unless the old thread is still alive, in which case that thread carries on.
     */
    @Override
    public boolean isConnected() {
        Logger.debug(tag, "PROF_ILE  Stop");
        started = false;
        return true;
    }
}
