/*
 * Converts the app's messages and conversations into P2P transfer models, serializes them to JSON
 * with Jackson and parses JSON back. Attached files travel as Base64 text inside each message. On
 * receipt, saveReceivedFile decodes that text into a file under ZangiServiceImpl.SIM_FILES_DIR,
 * using isInsideDir to refuse names that resolve elsewhere. Failures are logged and turned into
 * null, empty or default results instead of exceptions, so callers must check what they get. Each
 * parse and serialize call builds its own ObjectMapper, so no mapper state is shared between
 * calls.
 */
package com.zalrebex.zangi.utils;

import connection.ContactKey;

import android.util.Base64;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.P2PConnection.DataTransferAdapter;
import com.zalrebex.zangi.screens.P2PConnection.JsonModel;
import com.zalrebex.zangi.screens.P2PConnection.TransferItem;
import com.zalrebex.zangi.screens.P2PConnection.ZangiConversationP2P;
import com.zalrebex.zangi.screens.P2PConnection.ZangiMessageP2P;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P2PMessageUtils {
    public static String mapToJson(Map<String, Object> data) {
        return toJson(data);
    }

    /**
     * Returns null when Jackson cannot serialize the value. The parser and deserialization
     * settings only affect reading, so the output matches a default mapper.
     */
    public static String toJson(Object data) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonInString = null;
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        try {
            jsonInString = mapper.writeValueAsString(data);
            Logger.d("P2PLog", "Parsing json  " + jsonInString);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return jsonInString;
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array. Anything else, such as a
     * bare number or string, counts as invalid.
     */
    public static boolean isValidJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
            } catch (JSONException ex1) {
                Logger.d("P2PLog", "invalid Json invalid invalid invalid " + json + " " + ex1.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Parses leniently: unknown properties are ignored, a backslash may escape any character, and
     * raw control characters inside strings are allowed. Any failure, including a type mismatch,
     * returns null.
     */
    public static JsonModel parseJsonModel(String json) {
        ObjectMapper mapper = new ObjectMapper();
        JsonModel jsonModel = null;
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        try {
            jsonModel = mapper.readValue(json, new TypeReference<JsonModel>() {
            });
            Logger.d("P2PLog", "Reverse json  " + json);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return jsonModel;
    }

    /**
     * Uses the same lenient settings and null-on-failure rule as parseJsonModel, for a single
     * message.
     */
    public static ZangiMessageP2P parseZangiMessageP2P(String json) {
        ObjectMapper mapper = new ObjectMapper();
        ZangiMessageP2P zangiMessageP2P = null;
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        try {
            zangiMessageP2P = mapper.readValue(json, new TypeReference<ZangiMessageP2P>() {
            });
            Logger.d("devlog", "Reverse json ZangiMessageP2P " + zangiMessageP2P);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return zangiMessageP2P;
    }

    /**
     * The product is taken in long so large sizes do not overflow int: 50,000,000 sent of
     * 100,000,000 gives 5,000,000,000 / 100,000,000 = 50. A zero total makes the division throw,
     * and 1 is returned instead. The result is not clamped, so sent above total exceeds 100.
     */
    public static int getPercent(int totalBytesSent, int totalBytes) {
        int count = 0;
        try {
            count = (int) (100L * totalBytesSent / totalBytes);
        } catch (ArithmeticException ex) {
            Logger.d("P2PLog", "get Percent method " + ex.getMessage());
            return 1;
        }
        return count;
    }

    /**
     * Converts each message like toP2PMessage, except that the file is always read from
     * getFilePath and data starts as an empty string. A failed read or encode therefore still
     * leaves the message in the list, with empty data.
     */
    public static List<ZangiMessageP2P> toP2PMessages(List<ZangiMessage> zangiMessages) {
        List<ZangiMessageP2P> messageP2PList = new ArrayList<>();
        for (int i = 0; i < zangiMessages.size(); i++) {
            ZangiMessageP2P messageP2P = new ZangiMessageP2P();
            ZangiMessage message = zangiMessages.get(i);
            messageP2P.setChat(message.getChat());
            // Group chats are recognised by gid inside the chat id, and their sender goes out
            // joined with the chat id.
            if (message.getChat().contains("gid")) {
                messageP2P.setFrom(joinWithSlash(message.getChat(), message.getFrom()));
            } else {
                // For other chats, from names the other party: the sender for incoming messages,
                // the recipient for outgoing ones.
                messageP2P.setFrom(message.isIncoming() ? message.getFrom() : message.getTo());
            }
            messageP2P.setIsRecived(message.isIncoming() ? 1 : 0);
            messageP2P.setMsg(message.getMsg());
            messageP2P.setMsgId(message.getMsgId());
            messageP2P.setMsgInfo(message.getMsgInfo() == null ? "" : message.getMsgInfo());
            messageP2P.setMsgType(message.getMsgType().toString());
            // Seen and delivered travel as the strings 1 or 0, while isRecived is an int.
            messageP2P.setSeen(String.valueOf(message.isSeen() ? 1 : 0));
            messageP2P.setDelivery(String.valueOf(message.isDelivered() ? 1 : 0));
            messageP2P.setTime(message.getTime());
            messageP2P.setData("");
            messageP2P.setFileSize(message.getFileSize());
            messageP2P.setTo(message.getTo() == null ? "" : message.getTo());
            if (message.getFilePath() != null) {
                byte[] data = null;
                try {
                    data = readFileBytes(new File(message.getFilePath()));
                    messageP2P.setData(encodeBase64(data));
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            Logger.d("P2PLog", "Preparing ZMP2P for parse json " + messageP2P.toString());
            messageP2PList.add(messageP2P);
        }
        return messageP2PList;
    }

    public static ZangiMessageP2P toP2PMessage(ZangiMessage zangiMessage) {
        ZangiMessageP2P messageP2P = new ZangiMessageP2P();
        messageP2P.setChat(zangiMessage.getChat());
        if (zangiMessage.getChat().contains("gid")) {
            messageP2P.setFrom(joinWithSlash(zangiMessage.getChat(), zangiMessage.getFrom()));
        } else {
            messageP2P.setFrom(zangiMessage.isIncoming() ? zangiMessage.getFrom() : zangiMessage.getTo());
        }
        messageP2P.setIsRecived(zangiMessage.isIncoming() ? 1 : 0);
        messageP2P.setMsg(zangiMessage.getMsg());
        messageP2P.setMsgId(zangiMessage.getMsgId());
        messageP2P.setMsgInfo(zangiMessage.getMsgInfo() == null ? "" : zangiMessage.getMsgInfo());
        messageP2P.setMsgType(zangiMessage.getMsgType().toString());
        messageP2P.setSeen(String.valueOf(zangiMessage.isSeen() ? 1 : 0));
        messageP2P.setDelivery(String.valueOf(zangiMessage.isDelivered() ? 1 : 0));
        messageP2P.setTime(zangiMessage.getTime());
        messageP2P.setFileSize(zangiMessage.getFileSize());
        messageP2P.setTo(zangiMessage.getTo() == null ? "" : zangiMessage.getTo());
        if (zangiMessage.getFilePath() != null) {
            byte[] data = null;
            try {
                String simFilePath = "";
                // For type ordinal 6 the file is read from SIM_FILES_DIR using the name and type
                // in getZangiFileInfo instead of getFilePath: name a with type pdf gives
                // SIM_FILES_DIR + a.pdf.
                if (zangiMessage.getMsgTypeOrdinal() == 6) {
                    simFilePath = ZangiServiceImpl.SIM_FILES_DIR + zangiMessage.getZangiFileInfo().getFileName() + "." + zangiMessage.getZangiFileInfo().getFileType();
                }
                Logger.d("P2PLog", "HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH " + simFilePath);
                data = readFileBytes(new File(simFilePath.isEmpty() ? zangiMessage.getFilePath() : simFilePath));
                String endData = encodeBase64(data);
                // A null encoding becomes an empty string. If reading or encoding throws, the
                // exception is logged and data is not set here.
                messageP2P.setData(endData == null ? "" : endData);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        Logger.d("P2PLog", "Preparing ZMP2P for parse json " + messageP2P.toString());
        return messageP2P;
    }

    /**
     * Decodes the Base64 data into a file under SIM_FILES_DIR and returns the same message object.
     * Types 1, 2 and 4 add .jpg, .mp4 and .m4a to fileName. Type 6 takes its full name from the
     * ZangiFileInfo JSON in msgInfo and is the only type that changes the message's file path,
     * extra and remote path.
     */
    public static ZangiMessage saveReceivedFile(String data, String fileName, int messageType, ZangiMessage message) {
        String name = "";
        if (messageType == 1) {
            name = fileName + ".jpg";
        } else if (messageType == 2) {
            name = fileName + ".mp4";
        } else if (messageType == 4) {
            name = fileName + ".m4a";
        } else if (messageType == 6) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                String fullFileName = ((ZangiFileInfo) objectMapper.readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                })).getFullFileName();
                // The name is checked before the message is updated, so a name resolving outside
                // the directory leaves the message paths unchanged.
                if (!isInsideDir(ZangiServiceImpl.SIM_FILES_DIR, new File(ZangiServiceImpl.SIM_FILES_DIR + fullFileName))) {
                    throw new IOException("Invalid file name: " + fullFileName);
                }
                name = fullFileName;
                message.setFilePath(ZangiServiceImpl.SIM_FILES_DIR + name);
                message.setExtra(ZangiServiceImpl.SIM_FILES_DIR + name);
                message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        try {
            // Any other type, or a type 6 whose msgInfo fails to parse, leaves name empty. The
            // target is then the directory itself, which isInsideDir rejects, so nothing is
            // written. This second check also covers fileName for types 1, 2 and 4.
            File outFile = new File(ZangiServiceImpl.SIM_FILES_DIR + name);
            if (!isInsideDir(ZangiServiceImpl.SIM_FILES_DIR, outFile)) {
                throw new IOException("Invalid file name: " + name);
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
            // Undecodable Base64 throws IllegalArgumentException here, after the output file has
            // already been opened, and the exception is caught and logged below.
            byte[] received = Base64.decode(data, Base64.DEFAULT);
            bos.write(received);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return message;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks. Returns null if the file cannot be opened
     * or read, so callers must handle null.
     */
    public static byte[] readFileBytes(File file) {
        InputStream inputStream = null;
        ByteArrayOutputStream bos = null;
        byte[] data = null;
        try {
            inputStream = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int bytesRead = 0;

            while ((bytesRead = inputStream.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }

            data = bos.toByteArray();
            inputStream.close();
            bos.close();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return data;
    }

    public static String encodeBase64(byte[] image) {
        return Base64.encodeToString(image, Base64.DEFAULT);
    }

    /**
     * Resolves both paths canonically, removing .. parts and following symbolic links, then
     * requires the target to lie strictly below the base. The added separator stops a sibling such
     * as /data/simx from matching base /data/sim, and the base itself never matches.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Puts from first: chat gid7 with from u1 gives u1/gid7.
     */
    private static String joinWithSlash(String chat, String from) {
        return from + "/" + chat;
    }

    /**
     * Expects each conversation to have a group, whose comma-separated member text becomes the
     * members list through splitMembers.
     */
    public static List<ZangiConversationP2P> toConversationsP2P(List<Conversation> conversations) {
        List<ZangiConversationP2P> conversationsP2P = new ArrayList<>();
        for (Conversation conversation : conversations) {
            ZangiConversationP2P conversationP2P = new ZangiConversationP2P();
            conversationP2P.setName(conversation.getName());
            conversationP2P.setUid(conversation.getUid());
            conversationP2P.setMembers(splitMembers(conversation.getGroup().getMembersText()));
            conversationsP2P.add(conversationP2P);
        }
        return conversationsP2P;
    }


    /**
     * Returns a new list and leaves the input unchanged.
     */
    public static List<Conversation> filterVisibleConversations(List<Conversation> conversations) {
        List<Conversation> filtered = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.isVisible()) {
                filtered.add(conversation);
            }
        }
        return filtered;
    }

    /**
     * Keeps the part of each member JID before @ and joins them with commas, with no trailing
     * comma. a@h and b@h give a,b, and an empty list gives an empty string.
     */
    public static String joinMemberNames(List<GroupChatMember> members) {
        String m = "";
        for (int i = 0; i < members.size(); i++) {
            m += members.get(i).getMemberJid().split("@")[0];
            if (i < members.size() - 1) {
                m += ",";
            }
        }
        return m;
    }

    /**
     * String.split drops trailing empty items, so a,b, gives [a, b]. An empty input gives a list
     * holding one empty string.
     */
    public static List<String> splitMembers(String members) {
        List<String> m = new ArrayList<>();
        String[] items = members.split(",");
        for (int i = 0; i < items.length; i++) {
            m.add(items[i]);
        }
        return m;
    }

    /**
     * Scans every transfer item and keeps the name of the last one whose peer equals contactKey.
     * Returns an empty string when none matches.
     */
    public static String findDisplayName(ContactKey contactKey) {
        final List<TransferItem> allItems = DataTransferAdapter.getInstance().getItems();
        String displayName = "";
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).getPeer().equals(contactKey)) {
                displayName = allItems.get(i).getName();
            }
        }
        return displayName;
    }

}
