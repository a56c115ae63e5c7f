/*
 * Builds the list of files to move for a group conversation's two pictures, an avatar and a full
 * image, which TransferManager then uploads or downloads one by one. fetchTransferInfo does its
 * disk work on AsyncTask's thread pool and hands the finished list to the callback through the
 * main handler. For downloads it prepares target files in the group's folder under GROUP_CHAT_DIR,
 * creating empty ones where needed; for uploads it includes only pictures already there. Each
 * entry pairs the local file with a remote path of the form group uid plus /profile/avatar or
 * /profile/image.
 */
package com.zalrebex.zangi.core.services.transfer;

import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.block.BlockService;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Logger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupAvatarTransfer extends TransferManager<Conversation, Long> {


    @Override
    public Long getTransferKey(Conversation obj) {
        // The conversation id becomes the transfer key; TransferManager passes it as the last
        // argument of each download task and prints it in log lines.
        return obj.getConversationId();
    }

    @Override
    public void fetchTransferInfo(final Conversation conversation, final boolean download, final BlockListCallback callback) {
        // Created on the calling thread but filled only inside the background task, which then
        // hands it to the callback.
        final List<FileTransferInfo> fileList = new ArrayList<>();

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // True on the path TransferManager.blockContact takes, false on the path
                // blockContactWithType takes.
                if (download) {
                    // For a group uid g1 this gives g1/profile/avatar, used as both URL and remote
                    // path.
                    String imageRemoteUrl = conversation.getGroup().getUid() + "/profile/avatar";
                    // Creates the group folder and an empty avatar.png if missing, so the target
                    // file exists before a task starts unless creation fails, in which case only a
                    // stack trace is printed.
                    String imagePathLocal = getAvatarPath(conversation);


                    File innerImage = new File(imagePathLocal);
                    FileTransferInfo fileTransferInfoImage = new FileTransferInfo();

                    fileTransferInfoImage.setBucket("sim usa VoIPgroupfiletransfer");
                    fileTransferInfoImage.setKey("sim usa VoIPgroupfiletransfer");
                    fileTransferInfoImage.setUrl(imageRemoteUrl);
                    fileTransferInfoImage.setRemotePath(imageRemoteUrl);
                    fileTransferInfoImage.setFile(innerImage);
                    fileTransferInfoImage.setOverwrite(false);
                    // Both download entries are added unconditionally, so a download list holds
                    // two items.
                    fileList.add(fileTransferInfoImage);

                    imageRemoteUrl = conversation.getGroup().getUid() + "/profile/image";
                    imagePathLocal = getImagePath(conversation);

                    innerImage = new File(imagePathLocal);
                    fileTransferInfoImage = new FileTransferInfo();

                    fileTransferInfoImage.setBucket("sim usa VoIPgroupfiletransfer");
                    fileTransferInfoImage.setKey("sim usa VoIPgroupfiletransfer");
                    fileTransferInfoImage.setUrl(imageRemoteUrl);
                    fileTransferInfoImage.setRemotePath(imageRemoteUrl);
                    fileTransferInfoImage.setFile(innerImage);
                    fileTransferInfoImage.setOverwrite(false);
                    fileList.add(fileTransferInfoImage);
                } else {
                    Logger.d(BlockService.CANONICAL_NAME, "uploading group avatars");
                    String avatarRemote = conversation.getGroup().getUid() + "/profile/avatar";
                    String imageRemote = conversation.getGroup().getUid() + "/profile/image";

                    // Null when the file is absent, so a group with no saved avatar adds no upload
                    // entry and only logs an error; if neither picture exists the list is empty
                    // and TransferManager starts no upload and calls no callback for it.
                    String avatarLocalPath = getExistingAvatarPath(conversation);
                    if (avatarLocalPath != null) {
                        FileTransferInfo fileTransferInfoAvatar = new FileTransferInfo();
                        fileTransferInfoAvatar.setBucket("sim usa VoIPgroupfiletransfer");
                        fileTransferInfoAvatar.setKey("sim usa VoIPgroupfiletransfer");
                        fileTransferInfoAvatar.setUrl(avatarRemote);
                        fileTransferInfoAvatar.setRemotePath(avatarRemote);
                        fileTransferInfoAvatar.setFile(new File(avatarLocalPath));
                        fileTransferInfoAvatar.setOverwrite(false);
                        fileList.add(fileTransferInfoAvatar);
                    } else {
                        Logger.e(BlockService.CANONICAL_NAME, "NO GROUP AVATAR FOUND TO UPLOAD");
                    }

                    String imageLocalPath = getExistingImagePath(conversation);
                    if (imageLocalPath != null) {
                        FileTransferInfo fileTransferInfoImage = new FileTransferInfo();
                        fileTransferInfoImage.setBucket("sim usa VoIPgroupfiletransfer");
                        fileTransferInfoImage.setKey("sim usa VoIPgroupfiletransfer");
                        fileTransferInfoImage.setRemotePath(imageRemote);
                        fileTransferInfoImage.setUrl(imageRemote);
                        fileTransferInfoImage.setFile(new File(imageLocalPath));
                        fileTransferInfoImage.setOverwrite(false);
                        fileList.add(fileTransferInfoImage);
                    } else {
                        Logger.e(BlockService.CANONICAL_NAME, "NO GROUP IMAGE FOUND TO UPLOAD");
                    }
                }
                // onBlockListLoaded runs on the thread of the application's main handler; callback
                // is used without a null check, so callers must pass one.
                ZangiApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBlockListLoaded(fileList);
                    }
                });
            }
        });
    }

    /**
     * Makes GROUP_CHAT_DIR/uid with mkdirs and an empty avatar.png inside it when they do not
     * exist, and returns the absolute path either way; a failed createNewFile is only printed, not
     * rethrown.
     */
    private String getAvatarPath(Conversation conversation) {
        String path = null;
        File dir = new File(ZangiServiceImpl.GROUP_CHAT_DIR, conversation.getGroup().getUid());
        if(!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, "avatar.png");
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        path = file.getAbsolutePath();
        return path;
    }

    /**
     * Same steps as getAvatarPath with image.png as the file name.
     */
    private String getImagePath(Conversation conversation) {
        String path = null;
        File dir = new File(ZangiServiceImpl.GROUP_CHAT_DIR, conversation.getGroup().getUid());
        if(!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, "image.png");
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        path = file.getAbsolutePath();
        return path;
    }

    /**
     * Builds the path by plain string concatenation, so it names the same file as getAvatarPath
     * only when GROUP_CHAT_DIR ends with a separator; it creates nothing and returns null when the
     * file is missing.
     */
    private String getExistingAvatarPath(Conversation conversation) {
        String path = ZangiServiceImpl.GROUP_CHAT_DIR + conversation.getGroup().getUid() + "/avatar.png";
        File file = new File(path);

        if(!file.exists()) {
           return null;
        }
        return path;
    }

    /**
     * Same check as getExistingAvatarPath for image.png.
     */
    private String getExistingImagePath(Conversation conversation) {
        String path = ZangiServiceImpl.GROUP_CHAT_DIR + conversation.getGroup().getUid() + "/image.png";
        File file = new File(path);

        if(!file.exists()) {
            return null;
        }
        return path;
    }
}
