/*
 * Carries aecm, aec and agc levels, tail sizes, the vad speaker mode and on/off flags for the
 * normal and speaker paths. Jackson can bind it, and serialize and deserialize turn it into and
 * out of a comma-separated string with fixed positions. Several constructors fill different
 * subsets of fields, and any field left unset stays 0 or false.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON keys with no matching field are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioProcessSettings {
    public boolean off = false;
    public boolean headsetOff = false;
    public int aecmLevel;
    public int speakerAecmLevel;
    public int aecLevel;
    public int speakerAecLevel;
    public int aecTail;
    public int maxAecTail;
    public int speakerAecTail;
    public int maxSpeakerAecTail;
    public int agcLevel;
    public int speakerAgcLevel;
    public int vadSpeakerMode;
    public long updateTs;

    /**
     * Full form: off and headsetOff keep their false defaults, and vadSpeakerMode and updateTs
     * stay 0.
     */
    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int aecLevel, int speakerAecLevel,
                                int aecTail, int maxAecTail, int speakerAecTail, int maxSpeakerAecTail,
                                int agcLevel, int speakerAgcLevel) {
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;
        this.aecLevel = aecLevel;
        this.speakerAecLevel = speakerAecLevel;
        this.aecTail = aecTail;
        this.maxAecTail = maxAecTail;
        this.speakerAecTail = speakerAecTail;
        this.maxSpeakerAecTail = maxSpeakerAecTail;
        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    /**
     * Short form: the aec and tail fields are set to 0 explicitly, and vadSpeakerMode and updateTs
     * stay 0.
     */
    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel) {
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;
        this.aecLevel = 0;
        this.speakerAecLevel = 0;
        this.aecTail = 0;
        this.maxAecTail = 0;
        this.speakerAecTail = 0;
        this.maxSpeakerAecTail = 0;
        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    /**
     * The only constructor that sets off to true. Jackson also builds objects through it, so JSON
     * without an "off" key yields off=true.
     */
    public AudioProcessSettings() {
        this.off = true;
    }

    /**
     * Same as the four-value form, but also sets vadSpeakerMode.
     */
    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel, int vadSpeakerMode) {
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;
        this.aecLevel = 0;
        this.speakerAecLevel = 0;
        this.aecTail = 0;
        this.maxAecTail = 0;
        this.speakerAecTail = 0;
        this.maxSpeakerAecTail = 0;
        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
        this.vadSpeakerMode = vadSpeakerMode;
    }

    /**
     * Sets only headsetOff and the two speaker values; every other level stays 0 and off stays
     * false.
     */
    public AudioProcessSettings(boolean headsetOff, int speakerAecmLevel, int speakerAgcLevel) {
        this.headsetOff = headsetOff;
        this.speakerAecmLevel = speakerAecmLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    /**
     * Reads fields by position, in the order serialize writes them. Fewer than 13 parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException. Part 0
     * overrides the true set by the no-arg constructor, and any text other than "true" in any case
     * parses as false. headsetOff is read only when there are exactly 14 parts, so a 13-part
     * string leaves it false.
     */
    public static AudioProcessSettings deserialize(String serializedString) {
        AudioProcessSettings res = new AudioProcessSettings();
        String[] strings = serializedString.split(",");
        res.off = Boolean.parseBoolean(strings[0]);
        res.aecmLevel = Integer.parseInt(strings[1]);
        res.speakerAecmLevel = Integer.parseInt(strings[2]);
        res.aecLevel = Integer.parseInt(strings[3]);
        res.speakerAecLevel = Integer.parseInt(strings[4]);
        res.aecTail = Integer.parseInt(strings[5]);
        res.maxAecTail = Integer.parseInt(strings[6]);
        res.speakerAecTail = Integer.parseInt(strings[7]);
        res.maxSpeakerAecTail = Integer.parseInt(strings[8]);
        res.agcLevel = Integer.parseInt(strings[9]);
        res.speakerAgcLevel = Integer.parseInt(strings[10]);
        res.vadSpeakerMode = Integer.parseInt(strings[11]);
        res.updateTs = Long.parseLong(strings[12]);
        if(strings.length == 14) {
        	res.headsetOff = Boolean.parseBoolean(strings[13]);
        }

        return res;
    }

    /**
     * Always writes 14 parts. The no-arg object, for example, gives
     * "true,0,0,0,0,0,0,0,0,0,0,0,0,false".
     */
    public static String serialize(AudioProcessSettings src) {
        StringBuilder b = new StringBuilder();
        b.append(src.off). append(",").
                append(src.aecmLevel).append(",").
                append(src.speakerAecmLevel).append(",").
                append(src.aecLevel).append(",").
                append(src.speakerAecLevel).append(",").
                append(src.aecTail).append(",").
                append(src.maxAecTail).append(",").
                append(src.speakerAecTail).append(",").
                append(src.maxSpeakerAecTail).append(",").
                append(src.agcLevel).append(",").
                append(src.speakerAgcLevel).append(",").
                append(src.vadSpeakerMode).append(",").
                append(src.updateTs).append(",").
                append(src.headsetOff);

        return b.toString();
    }

    @Override
    public String toString() {
        return "AudioProcessSettings{" +
                "off=" + off +
                ", aecmLevel=" + aecmLevel +
                ", speakerAecmLevel=" + speakerAecmLevel +
                ", aecLevel=" + aecLevel +
                ", speakerAecLevel=" + speakerAecLevel +
                ", aecTail=" + aecTail +
                ", maxAecTail=" + maxAecTail +
                ", speakerAecTail=" + speakerAecTail +
                ", maxSpeakerAecTail=" + maxSpeakerAecTail +
                ", agcLevel=" + agcLevel +
                ", speakerAgcLevel=" + speakerAgcLevel +
                ", vadSpeakerMode=" + vadSpeakerMode +
                ", updateTs=" + updateTs +
                '}';
    }
}
