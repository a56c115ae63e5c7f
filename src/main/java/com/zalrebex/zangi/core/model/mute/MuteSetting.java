/*
 * Describes how one chat item is muted: a string id, conversation and number ids, a MuteType, the
 * start time and the mute length. Instances come from a database Cursor or from create and
 * createFromSms, which derive the length from the type, and toContentValues writes them back under
 * the same column names. MuteType maps between stored int codes and enum values.
 */
package com.zalrebex.zangi.core.model.mute;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;

import java.io.Serializable;

public class MuteSetting implements Serializable {
    public static final String TABLE_NAME = "a";

    public long getMuteDelta() {
		return muteDelta;
	}

	public void setMuteDelta(long muteDelta) {
		this.muteDelta = muteDelta;
	}

	private long muteId;

    private String itemStrId;
    private long itemConvId;
    private long itemZnumId;
    private long muteTime;
    private long muteDelta;
    private MuteType muteType = MuteType.NOT_MUTED;

    public MuteSetting() {}

    /**
     * Looks up every column by name, so the cursor must include all seven; getColumnIndex gives -1
     * for a missing one.
     */
    public MuteSetting(Cursor cursor) {
        int muteid = cursor.getColumnIndex("mute_id");
        int muteitem = cursor.getColumnIndex("mute_item_strid");
        int muteconv = cursor.getColumnIndex("mute_item_convid");
        int mutezn = cursor.getColumnIndex("mute_item_znumid");
        int mutetype = cursor.getColumnIndex("mute_type");
        int mutetime = cursor.getColumnIndex("mute_time");
        int muteDelta = cursor.getColumnIndex("mute_delta");

        setMuteId(cursor.getLong(muteid));
        setItemStrId(cursor.getString(muteitem));
        setItemConvId(cursor.getLong(muteconv));
        setItemZnumId(cursor.getLong(mutezn));
        setMuteType(MuteType.fromCode(cursor.getInt(mutetype)));
        setMuteTime(cursor.getLong(mutetime));
        setMuteDelta(cursor.getLong(muteDelta));
    }

    public void setMuteId(long muteId) {
        this.muteId = muteId;
    }

    public String getItemStrId() {
        return itemStrId;
    }

    public void setItemStrId(String itemStrId) {
        this.itemStrId = itemStrId;
    }

    public long getItemConvId() {
        return itemConvId;
    }

    public void setItemConvId(long itemConvId) {
        this.itemConvId = itemConvId;
    }

    public long getItemZnumId() {
        return itemZnumId;
    }

    public void setItemZnumId(long itemZnumId) {
        this.itemZnumId = itemZnumId;
    }

    public MuteType getMuteType() {
        return muteType;
    }

    public void setMuteType(MuteType muteType) {
        this.muteType = muteType;
    }

    public long getMuteTime() {
        return muteTime;
    }

    public void setMuteTime(long muteTime) {
        this.muteTime = muteTime;
    }
    
    /**
     * Writes each column the Cursor constructor reads except mute_id; the type goes in as its int
     * code.
     */
    public static ContentValues toContentValues(MuteSetting self) {
        ContentValues values = new ContentValues();
        values.put("mute_item_strid", self.getItemStrId());
        values.put("mute_item_convid", Long.valueOf(self.getItemConvId()));
        values.put("mute_item_znumid", Long.valueOf(self.getItemZnumId()));
        values.put("mute_type", Integer.valueOf(self.getMuteType().getCode()));
        values.put("mute_time", Long.valueOf(self.getMuteTime()));
        values.put("mute_delta", Long.valueOf(self.getMuteDelta()));
        return values;
    }

    /**
     * MUTED_60_MIN at time t gives delta 3,600,000 ms and an end time of t + 3,600,000;
     * conversation and number ids stay 0.
     */
    public static MuteSetting create(String itemStrId,MuteType type, long time) {
        MuteSetting self = new MuteSetting();        
        self.setMuteType(type);
        self.setItemStrId(itemStrId);
        self.setMuteTime(time);
        self.setMuteDelta(getDuration(type));
        return self;
    }
    
    /**
     * Returns null when the conversation is null, its jid is null or empty, or stripping leading
     * symbols yields null; otherwise keys the setting by the stripped jid and records the
     * conversation id.
     */
    public static MuteSetting createFromSms(Conversation conv,MuteType type, long time) {
    	if (conv == null)
			return null;
    	
    	if (StringUtils.isNullOrEmpty(conv.getConversationJid()))
			return null;
    	
    	String itemStrId = PhoneNumbers.stripLeadingSymbols(conv.getConversationJid());
    	
    	if (itemStrId == null)
    		return null;
    
    	MuteSetting self = create(itemStrId,type,time);
    	
    	self.setItemConvId(conv.getId());

    	return self;
    }
    
    /**
     * Milliseconds: 15 min is 900,000, 8 h 28,800,000 and 24 h 86,400,000, all within int range
     * before widening; MUTED_FOREVER gives -1 and NOT_MUTED 0.
     */
    public static long getDuration(MuteType type) {
        switch (type) {
            case MUTED_15_MIN:
                return 15 * 60 * 1000;
            case MUTED_60_MIN:
                return 60 * 60 * 1000;
            case MUTED_8_HRS:
                return 8 * 60 * 60 * 1000;
            case MUTED_24_HRS:
                return 24 * 60 * 60 * 1000;
            case MUTED_FOREVER:
                return -1;
            default:
                return 0;
        }
    }

    /**
     * With MUTED_FOREVER's delta of -1 this is muteTime - 1; NOT_MUTED gives muteTime itself.
     */
    public long getMuteEndTime() {
        return (muteTime + muteDelta);
    }
    
    /**
     * NOT_MUTED has ordinal 0, so every other type counts as muted whether or not its end time has
     * passed.
     */
    public Boolean isMuted() {
    	return (muteType.ordinal() > 0);
    }
  
    public enum MuteType implements Serializable {
        NOT_MUTED(0), MUTED_15_MIN(1), MUTED_60_MIN(2), MUTED_8_HRS(3), MUTED_24_HRS(4), MUTED_FOREVER(5);

        private final int code;

        /**
         * Cached because values() returns a new array each call; fromCode indexes it directly,
         * which works while each code equals its ordinal, 0 to 5, and any other code throws
         * ArrayIndexOutOfBoundsException.
         */
        private static MuteType[] VALUES = MuteType.values();
        public static MuteType fromCode(int code) {
            return VALUES[code];
        }

        MuteType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

}
