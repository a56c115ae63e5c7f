/*
 * Builds outgoing chat messages for files and hands them to the engine's messaging service. Photos
 * and videos carry only their path and type and leave through sendMediaMessage. Documents and
 * audio leave through sendFileMessage, with a Jackson JSON of the file's name, type, path and
 * size. A file reachable only by a content uri is first copied into the directory at
 * ZangiServiceImpl.SIM_FILES_DIR, and that copy is sent as a document.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Sends a picked file into a chat: as photo, video, audio file or document. */
public final class FileMessageUtils {
    private static final String TAG = FileMessageUtils.class.getSimpleName();

    /**
     * Holds only static helpers, so no instance is made.
     */
    private FileMessageUtils() {
    }

    private static ZangiMessage create(Conversation conversation, String filePath, ZangiMessage.MessageType type) {
        long time = System.currentTimeMillis();
        ZangiMessage m = new ZangiMessage();
        // The id and the timestamp come from one clock reading, so a message stamped 123456 gets
        // the id msgId123456.
        m.setMsgId("msgId" + time);
        m.setTo(conversation.getConversationJid());
        m.setChat(conversation.getConversationJid());
        m.setGroup(conversation.isGroup());
        m.setIncoming(false);
        m.setTime(time);
        // The type is stored as the enum's ordinal, so reordering ZangiMessage.MessageType changes
        // the number each message carries.
        m.setMsgTypeByInt(type.ordinal());
        m.setFilePath(filePath);
        return m;
    }

    private static ZangiFileInfo info(String filePath, String fileName, String extension) {
        ZangiFileInfo info = new ZangiFileInfo();
        info.setFileName(fileName);
        info.setFileType(extension);
        info.setFilePath(filePath);
        // File.length() gives 0 when the path names no file, so a missing file gets a size of 0
        // rather than an error.
        info.setFileSize(new File(filePath).length());
        return info;
    }

    /** A photo (compressed before upload). */
    public static void sendFileMessageSafe(Conversation conversation, String filePath) {
        if (conversation == null || filePath == null) return;
        ZangiEngine.getInstance().getMessagingService().sendMediaMessage(create(conversation, filePath, ZangiMessage.MessageType.IMAGE));
    }

    /** A video. */
    public static void sendFileMessage(Conversation conversation, String filePath) {
        if (conversation == null || filePath == null) return;
        ZangiEngine.getInstance().getMessagingService().sendMediaMessage(create(conversation, filePath, ZangiMessage.MessageType.VIDEO));
    }

    /**
     * Audio takes the document path, so it leaves as a file message with JSON info rather than as
     * media.
     */
    public static void sendAudioFile(Conversation conversation, String filePath, String fileName, String extension) {
        sendDocumentFile(conversation, filePath, fileName, extension);
    }

    /** Any other file, sent as a file message with its name and type. */
    public static void sendDocumentFile(Conversation conversation, String filePath, String fileName, String extension) {
        if (conversation == null || filePath == null) return;
        ZangiFileInfo info = info(filePath, fileName, extension);
        String json;
        try {
            json = new ObjectMapper().writeValueAsString(info);
        } catch (JsonProcessingException e) {
            // If Jackson cannot serialize the info, the failure is logged and nothing is sent.
            Logger.e(TAG, "cant serialize fileInfo " + e);
            return;
        }
        // as the audio file list sends one: the file's info (name, type, size) goes with it as the message's info
        ZangiEngine.getInstance().getMessagingService().sendFileMessage(MessagingService.createFileMessage(
                filePath, info.getFullFileName(), conversation.getConversationJid(), conversation.isGroup(), json));
    }

    /** A file only reachable through its content uri: copied into the app's files first, then sent as a document. */
    public static void sendSharedFile(Context context, Conversation conversation, Uri uri, String fileName, String extension) {
        if (context == null || conversation == null || uri == null) return;
        File dir = new File(ZangiServiceImpl.SIM_FILES_DIR);
        // The result of mkdirs is ignored; if the directory cannot be made, opening the output
        // below fails and is logged.
        dir.mkdirs();
        // Without a name, the copy is called "file" plus the current milliseconds, and a nonempty
        // extension is added after a dot. So "report" with "pdf" gives report.pdf, a null name
        // with "pdf" gives file123456.pdf, and an empty extension adds nothing.
        String name = (fileName == null || fileName.isEmpty() ? "file" + System.currentTimeMillis() : fileName)
                + (extension == null || extension.isEmpty() ? "" : "." + extension);
        File out = new File(dir, name);
        // An existing file of that name in the directory is overwritten, and both streams close at
        // the end of the block, before the send.
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } catch (Exception e) {
            // Any failure opening or copying the uri ends here with a log line, and no message is
            // sent.
            Logger.e(TAG, "copy failed " + e);
            return;
        }
        // The copy's absolute path is sent along with the caller's fileName and extension as
        // given, not the name built above.
        sendDocumentFile(conversation, out.getAbsolutePath(), fileName, extension);
    }
}
