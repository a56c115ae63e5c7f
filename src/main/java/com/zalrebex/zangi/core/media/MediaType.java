/*
 * Kinds of media a session carries; isAudioOrVideo is true only for Audio, Video and AudioVideo.
 */
package com.zalrebex.zangi.core.media;

import java.io.Serializable;

public enum MediaType implements Serializable {
    None,
    Audio,
    Video,
    AudioVideo,
    SMS,
    Chat,
    FileTransfer;

    public static boolean isAudioOrVideo(MediaType t) {
        return t == Audio || t == AudioVideo || t == Video;
    }
}
