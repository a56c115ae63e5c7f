/*
 * Keeps, for each conversation, a count of how many bytes its messages hold as images, videos and
 * files, and stores that count through the storage service's database helper. A full count pages
 * through every message of the conversation, adds up file sizes by message type ordinal, and then
 * inserts the row (create) or writes it back (update). recalculate changes a stored count by one
 * message when that message is added or removed. When no count is stored yet, it runs a full count
 * on a new thread instead. getList collects a count for every number the storage service returns,
 * creating any that are missing, and returns the non-empty ones with the largest first;
 * getTotalSize adds such a list up.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.ZangiEngine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The id is set only by the cursor constructor or setId; the other constructors leave it at 0.
 */
public class ConversationSize implements Serializable {

    private static final String TAG = "ConversationSize";
    private long id;
    private String jid;
    private long imagesSize;
    private long videosSize;
    private long filesSize;

    /**
     * Builds a count from the current row of a cursor; the row must contain all five column names,
     * and each value is read with getInt and then widened to long.
     */
    public ConversationSize(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("t_c_size_field_id");
        int jidIndex = cursor.getColumnIndex("t_c_size_jid");
        int imagesSizeIndex = cursor.getColumnIndex("t_c_images_size");
        int videosSizeIndex = cursor.getColumnIndex("t_c_videos_size");
        int filesSizeIndex = cursor.getColumnIndex("t_c_files_size");
        setId(cursor.getInt(idIndex));
        setJid(cursor.getString(jidIndex));
        setImagesSize(cursor.getInt(imagesSizeIndex));
        setVideosSize(cursor.getInt(videosSizeIndex));
        setFilesSize(cursor.getInt(filesSizeIndex));
    }

    /**
     * Used by create, which has already added up the sizes for jid; id stays 0.
     */
    private ConversationSize(long imagesSize, long videosSize, long filesSize, String jid) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.jid = jid;
    }

    /**
     * Leaves jid null and id 0.
     */
    public ConversationSize(long imagesSize, long videosSize, long filesSize) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
    }


    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public long getImagesSize() {
        return imagesSize;
    }

    public void setImagesSize(long imagesSize) {
        this.imagesSize = imagesSize;
    }

    public long getVideosSize() {
        return videosSize;
    }

    public void setVideosSize(long videosSize) {
        this.videosSize = videosSize;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    /**
     * The sum of the three categories; sort ranks conversations by it, getList drops those whose
     * total is not above zero, and getTotalSize adds these totals.
     */
    public long getTotal() {
        return filesSize + videosSize + imagesSize;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return " ConversationSize { id = '" + id + "', jid = '" + jid + "', imagesSize = '" + imagesSize + "', videosSize = '" + videosSize + "', filesSize = '" + filesSize + "', total = " + getTotal() + "}";
    }

    /**
     * Reads every message of the conversation in pages of 500, using the number already collected
     * as the offset, and stops at the first page shorter than 500. For 1,200 messages the pages
     * hold 500, 500 and 200; for exactly 1,000, a third call returns an empty page and ends the
     * loop. getMessagesPage must not return null.
     */
    private static List<ZangiMessage> getAllMessages(String jid) {
        List<ZangiMessage> all = new ArrayList<ZangiMessage>();
        List<ZangiMessage> page;
        do {
            page = ZangiEngine.getInstance().getStorageService().getMessagesPage(jid, 500, all.size());
            all.addAll(page);
        } while (page.size() == 500);
        return all;
    }

    /**
     * Counts a conversation from the start and inserts a new row; its callers first check that
     * getConversationSize returns null for jid.
     */
    private static ConversationSize create(String jid) {
        Logger.d(TAG, "CREATE  : " + jid);
        long filesSize = 0;
        long imagesSize = 0;
        long videosSize = 0;
        List<ZangiMessage> messages = getAllMessages(jid);
        // A message with any ordinal other than the three in the switch adds nothing.
        for (ZangiMessage message : messages) {
            // message type ordinals: 1 = image, 2 = video, 6 = file
            switch (message.getMsgTypeOrdinal()) {
                case 1:
                    imagesSize += message.getFileSize();
                    break;
                case 2:
                    videosSize += message.getFileSize();
                    break;
                case 6:
                    filesSize += message.getFileSize();
                    break;
            }
        }
        ConversationSize conversationSize = new ConversationSize(imagesSize, videosSize, filesSize, jid);
        addConversationSize(conversationSize);
        return conversationSize;
    }

    /**
     * Counts an existing row again from all its messages, using the same ordinal mapping as
     * create, replaces the three sizes in place and writes the row back. This undoes any drift
     * left by the one-message changes in recalculate.
     */
    private static void update(ConversationSize conversationSize) {
        Logger.d(TAG, "UPDATE : " + conversationSize);
        long filesSize = 0;
        long imagesSize = 0;
        long videosSize = 0;
        List<ZangiMessage> messages = getAllMessages(conversationSize.getJid());
        for (ZangiMessage message : messages) {
            switch (message.getMsgTypeOrdinal()) {
                case 1:
                    imagesSize += message.getFileSize();
                    break;
                case 2:
                    videosSize += message.getFileSize();
                    break;
                case 6:
                    filesSize += message.getFileSize();
                    break;
            }
        }
        conversationSize.setFilesSize(filesSize);
        conversationSize.setVideosSize(videosSize);
        conversationSize.setImagesSize(imagesSize);
        updateConversationSize(conversationSize);
    }

    /**
     * Changes the stored count of the message's conversation by that message's file size, adding
     * when add is true and subtracting when it is false; add is unboxed, so it must not be null. A
     * message with a null chat is ignored.
     */
    public static void recalculate(final ZangiMessage message, Boolean add) {
        Logger.d(TAG, "RECALCULATE : " + message.toString());
        final String jid = message.getChat();
        if (jid == null) {
            return;
        }
        final ConversationSize conversationSize = ZangiEngine.getInstance().getStorageService().getConversationSize(jid);
        // With no stored count there is nothing to change, so a full count starts on a new thread
        // and this call returns at once. The message itself is counted only if it is in storage
        // when that thread reads the pages.
        if (conversationSize == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    calculate(message.getChat());
                }
            }).start();
        } else {
            switch (message.getMsgTypeOrdinal()) {
                case 1:
                    if (add) {
                        // A negative stored size counts as zero before the add: with -40 stored, a
                        // 100-byte image gives 100, not 60.
                        if (conversationSize.getImagesSize() < 0) {
                            conversationSize.setImagesSize(0);
                        }
                        conversationSize.setImagesSize(conversationSize.getImagesSize() + message.getFileSize());
                    } else {
                        // The subtraction stops at zero: 300 stored minus a 500-byte image stores
                        // 0.
                        long size = conversationSize.getImagesSize() - message.getFileSize();
                        if (size < 0) {
                            conversationSize.setImagesSize(0);
                        } else {
                            conversationSize.setImagesSize(size);
                        }
                    }
                    break;
                case 2:
                    if (add) {
                        if (conversationSize.getVideosSize() < 0) {
                            conversationSize.setVideosSize(0);
                        }
                        conversationSize.setVideosSize(conversationSize.getVideosSize() + message.getFileSize());
                    } else {
                        long size = conversationSize.getVideosSize() - message.getFileSize();
                        if (size < 0) {
                            conversationSize.setVideosSize(0);
                        } else {
                            conversationSize.setVideosSize(size);
                        }
                    }
                    break;
                case 6:
                    if (add) {
                        if (conversationSize.getFilesSize() < 0) {
                            conversationSize.setFilesSize(0);
                        }
                        conversationSize.setFilesSize(conversationSize.getFilesSize() + message.getFileSize());
                    } else {
                        long size = conversationSize.getFilesSize() - message.getFileSize();
                        if (size < 0) {
                            conversationSize.setFilesSize(0);
                        } else {
                            conversationSize.setFilesSize(size);
                        }
                    }
                    break;
            }
            // Runs for every message type, so a message with another ordinal rewrites the row
            // unchanged.
            updateConversationSize(conversationSize);
        }
    }

    /**
     * Full count: reloads the stored row and chooses create or update; recalculate calls it on its
     * background thread.
     */
    private static void calculate(String jid) {
        Logger.d(TAG, "CALCULATE : " + jid);
        ConversationSize conversationSize = ZangiEngine.getInstance().getStorageService().getConversationSize(jid);
        if (conversationSize == null) {
            create(jid);
        } else {
            update(conversationSize);
        }
    }

    /**
     * Runs create on the calling thread for each number that has no count, so a first call can
     * read every message of every conversation and insert rows. Conversations whose total is 0 or
     * less are left out of the list.
     */
    public static ArrayList<ConversationSize> getList() {
        List<String> jids = ZangiEngine.getInstance().getStorageService().getAllNumbers();
        ArrayList<ConversationSize> list = new ArrayList<ConversationSize>();
        for (String jid : jids) {
            ConversationSize conversationSize = ZangiEngine.getInstance().getStorageService().getConversationSize(jid);
            if (conversationSize == null) {
                conversationSize = create(jid);
            }
            if (conversationSize.getTotal() > 0) {
                list.add(conversationSize);
            }
        }
        Logger.d(TAG, "GET LIST : " + list.toString());
        sort(list);
        return list;
    }

    /**
     * Sorts in place by total, largest first. Equal totals and null entries compare as equal, and
     * Collections.sort is stable, so those entries keep their order.
     */
    private static void sort(final List<ConversationSize> list) {
        Collections.sort(list, new Comparator<ConversationSize>() {
            @Override
            public int compare(ConversationSize lhs, ConversationSize rhs) {
                return compareSizes(lhs, rhs);
            }

            public int compareSizes(ConversationSize o1, ConversationSize o2) {
                if (list == null || o1 == null || o2 == null) {
                    return 0;
                }
                long size1 = o1.getTotal();
                long size2 = o2.getTotal();
                if (size1 > size2) {
                    return -1;
                } else if (size1 < size2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Adds up getTotal of each entry; for example, totals of 300 and 1,200 give 1,500. An empty
     * list gives 0, and a null list or a null entry throws.
     */
    public static long getTotalSize(List<ConversationSize> list) {
        long result = 0;
        for (int i = 0; i < list.size(); i++) {
            result += list.get(i).getTotal();
        }
        Logger.d(TAG, "GET TOTAL SIZE : " + result);
        return result;
    }

    private static void addConversationSize(ConversationSize conversationSize) {
        ZangiEngine.getInstance().getStorageService().getDatabaseHelper().insert(conversationSize);
    }

    /**
     * Also the write that recalculate and update use after they change sizes in place.
     */
    public static void updateConversationSize(ConversationSize conversationSize) {
        ZangiEngine.getInstance().getStorageService().getDatabaseHelper().update(conversationSize, false);
    }
}
