/*
 * Builds the transfer list for a profile's two pictures, a small image and the original, keyed by
 * the profile's number. fetchTransferInfo runs on AsyncTask's thread pool and posts the list to
 * the callback through the main handler. An entry exists only for a picture whose remote path is
 * set; that path serves as both URL and remote path. Download entries point at a file
 * createLocalFile prepares under PROFILE_PICTURE_DIR, upload entries at the profile's own stored
 * file paths.
 */
package com.zalrebex.zangi.core.services.transfer;

import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.services.block.BlockService;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileTransfer extends TransferManager<Profile, String> {

    @Override
    public String getTransferKey(Profile obj) {
        // The profile number is the transfer key, passed to download tasks and written into logs.
        return obj.getNumber();
    }

    @Override
    public void fetchTransferInfo(final Profile profile, final boolean download, final BlockListCallback callback) {
        // This catch covers only handing the task to the executor, such as a
        // RejectedExecutionException; it ignores the exception, so no callback is made then.
        try {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final List<FileTransferInfo> fileList = new ArrayList<>();

                    if (download) {
                        // One try covers both entries: if createLocalFile throws for the small
                        // image, the original is skipped too, the failure is logged, and the
                        // callback still receives whatever was added before the throw.
                        try {
                            if (profile.getSmallImageAwsRemotePath() != null) {
                                // May be null when storage is unavailable; the entry is then added
                                // with a null file, which TransferManager answers with onSuccess
                                // instead of starting a task.
                                File file = createLocalFile(profile.getSmallImageAwsRemotePath(), profile.getNumber());

                                FileTransferInfo fileTransferInfoAvatar = new FileTransferInfo();
                                fileTransferInfoAvatar.setBucket("sim usa VoIPprofile");
                                fileTransferInfoAvatar.setKey("sim usa VoIPprofile");
                                fileTransferInfoAvatar.setRemotePath(profile.getSmallImageAwsRemotePath());
                                fileTransferInfoAvatar.setFile(file);
                                fileTransferInfoAvatar.setOverwrite(false);
                                fileTransferInfoAvatar.setUrl(profile.getSmallImageAwsRemotePath());
                                fileList.add(fileTransferInfoAvatar);
                            }

                            if (profile.getOriginalImageAwsRemotePath() != null) {
                                File mainFile = createLocalFile(profile.getOriginalImageAwsRemotePath(), profile.getNumber());

                                FileTransferInfo fileTransferInfoImage = new FileTransferInfo();
                                fileTransferInfoImage.setBucket("sim usa VoIPprofile");
                                fileTransferInfoImage.setKey("sim usa VoIPprofile");
                                fileTransferInfoImage.setRemotePath(profile.getOriginalImageAwsRemotePath());
                                fileTransferInfoImage.setUrl(profile.getOriginalImageAwsRemotePath());
                                fileTransferInfoImage.setFile(mainFile);
                                fileTransferInfoImage.setOverwrite(false);
                                fileList.add(fileTransferInfoImage);
                            }

                        } catch (Exception e) {
                            Logger.e(BlockService.CANONICAL_NAME, "fetchTransferInfo Exception = " + e.toString()
                                    + " getNumber = " + profile.getNumber()
                                    + " getSmallImageAwsRemotePath = " + profile.getSmallImageAwsRemotePath()
                                    + " getOriginalImageAwsRemotePath = " + profile.getOriginalImageAwsRemotePath()
                            );
                        }
                    } else {
                        if (profile.getSmallImageAwsRemotePath() != null) {
                            // Uses the profile's stored path for the small picture; no existence
                            // check is made here.
                            File file = new File(profile.getSmallFilePathInStorage());
                            FileTransferInfo fileTransferInfoImage = new FileTransferInfo();
                            fileTransferInfoImage.setBucket("sim usa VoIPprofile");
                            fileTransferInfoImage.setKey("sim usa VoIPprofile");
                            fileTransferInfoImage.setRemotePath(profile.getSmallImageAwsRemotePath());
                            fileTransferInfoImage.setFile(file);
                            fileTransferInfoImage.setUrl(profile.getSmallImageAwsRemotePath());
                            fileTransferInfoImage.setOverwrite(false);
                            fileList.add(fileTransferInfoImage);
                        }

                        if (profile.getOriginalImageAwsRemotePath() != null) {
                            File file = new File(profile.getOriginalFilePathInStorage());
                            FileTransferInfo fileTransferInfoImage = new FileTransferInfo();
                            fileTransferInfoImage.setBucket("sim usa VoIPprofile");
                            fileTransferInfoImage.setKey("sim usa VoIPprofile");
                            fileTransferInfoImage.setRemotePath(profile.getOriginalImageAwsRemotePath());
                            fileTransferInfoImage.setUrl(profile.getOriginalImageAwsRemotePath());
                            fileTransferInfoImage.setFile(file);
                            fileTransferInfoImage.setOverwrite(false);
                            fileList.add(fileTransferInfoImage);
                        }
                    }

                    // With a null callback the list is built and then dropped.
                    if (callback != null) {
                        ZangiApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBlockListLoaded(fileList);
                            }
                        });
                    }
                }
            });


        } catch (Exception e) {

        }
    }


    /**
     * Prepares the local download target: once ensureDirectories succeeds it checks the target
     * stays inside PROFILE_PICTURE_DIR, creates a folder named by the number, and creates the file
     * or, if it exists, opens and closes it; it returns the File, or null after logging when
     * storage cannot be accessed.
     */
    private File createLocalFile(String fName, String userNumber) throws IOException {
        if (ImageUtils.ensureDirectories()) {
            OutputStream out = null;
            // The remote path plus .png becomes a path under PROFILE_PICTURE_DIR, so a remote path
            // a/b yields PROFILE_PICTURE_DIR + a/b.png.
            String fileNamePng = fName + ".png";

            String filepath = ZangiServiceImpl.PROFILE_PICTURE_DIR + fileNamePng;
            // The folder created below is PROFILE_PICTURE_DIR + number + /, built independently of
            // filepath.
            String pathh = ZangiServiceImpl.PROFILE_PICTURE_DIR + userNumber + "/";

            File file = new File(filepath);
            // Rejects a remote path whose canonical form leaves PROFILE_PICTURE_DIR, such as one
            // with .. segments; the IOException reaches the catch in fetchTransferInfo.
            if (!isInsideDirectory(new File(ZangiServiceImpl.PROFILE_PICTURE_DIR), file)) {
                throw new IOException("Invalid profile image path: " + fName);
            }
            File dir = new File(pathh);
            if (!dir.exists()) {
                boolean isdirectorycreated = dir.mkdirs();
                Logger.i(BlockService.CANONICAL_NAME, "createAndGetFileAndDirs isdirectorycreated = " + isdirectorycreated);
            }

            // an already existing file is opened for writing, which empties it
            if (!file.createNewFile()) {
                try {
                    out = new BufferedOutputStream(new FileOutputStream(file));
                } catch (Exception e) {
                    Logger.e(BlockService.CANONICAL_NAME, "downloadProfileImageFromAmazon Exception = " + e.toString());
                    return file;
                }
                out.close();
            }
            return file;
        }

        Logger.e(BlockService.CANONICAL_NAME, "CAN NOT ACCESS STORAGE");

        return null;
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first; the trailing
     * separator makes base /p/pics accept /p/pics/x.png but reject /p/pics2/x.png, whose text
     * merely starts with /p/pics.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
}
