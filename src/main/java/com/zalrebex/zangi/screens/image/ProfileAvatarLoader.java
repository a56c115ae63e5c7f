/*
 * Builds group conversation avatars keyed by conversation id. It uses the avatar.png saved in the
 * group's folder, cut to a circle, or an initials avatar from the group name when that file is
 * missing or cannot be decoded. Errors, including a conversation that cannot be found, are logged
 * and give null. evictAvatar drops a cached bitmap so the next load reads it again.
 */
package com.zalrebex.zangi.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.utils.DimenUtils;

import java.io.File;

public class ProfileAvatarLoader extends ImageLoader {
    private final String tag = ProfileAvatarLoader.class.getSimpleName();
    String localNumber;

    public ProfileAvatarLoader(Context context, int thumbnailSize) {
        super(context, true);
        setImageFadeIn(true);
        setImageSize(thumbnailSize);
        localNumber = PhoneNumbers.getZipCode();
    }

    public void evictAvatar(String fileName) {
        // Removes this key from the inherited image cache.
        imageCache.removeBitmapFromCache(fileName);
    }

    @Override
    protected Bitmap loadThumbnail(Object argument) {
        Bitmap result = null;
        try {
            String conversationId = (String) argument;
            String filePath = ZangiServiceImpl.GROUP_CHAT_DIR + conversationId + "/avatar.png";
            Conversation conversation = NotificationEngine.getInstance().getStorageService().getConversation(conversationId);
            // A null conversation throws here; the catch below logs it and returns null.
            GroupInfo info = conversation.getGroupInfo();
            File file = new File(filePath);
            if (file.exists()) {
                Bitmap nativePhoto = BitmapFactory.decodeFile(filePath, new BitmapFactory.Options());
                nativePhoto = ImageUtils.toCircle(nativePhoto, 0);
                if (nativePhoto != null) {
                    result = nativePhoto;
                } else {
                    // The file exists but decoded to nothing, so this falls back to initials, as
                    // when there is no file at all.
                    if (info != null && !StringUtils.isNullOrEmpty(info.getName())) {
                        Bitmap zangiPhoto = createInitialsBitmap(info.getName(), conversation.getId());
                        if (zangiPhoto != null) {
                            result = zangiPhoto;
                        }
                    }
                }
            } else {
                if (info != null && !StringUtils.isNullOrEmpty(info.getName())) {
                    result = createInitialsBitmap(info.getName(), conversation.getId());
                }

            }
        } catch (Exception ex) {
            Logger.error(tag, ex.getMessage());
        }
        return result;
    }

    /**
     * The group name split on spaces supplies the first two words as the name parts: "Team Alpha
     * Ops" gives "Team" and "Alpha", and a single word gets an empty second part.
     */
    private Bitmap createInitialsBitmap(final String name, final long conversationId) {
        final InitialsAvatarRenderer renderer = new InitialsAvatarRenderer(context, true);
        final String[] segments = name.split(" ");
        return DimenUtils.toBitmap(renderer.createAvatar(segments[0], segments.length > 1 ? segments[1] : "", conversationId));
    }
}
