/*
 * Jackson reads the type and bonus as plain strings. getEnumType then turns the type string into
 * the enum without throwing.
 */
package com.zalrebex.zangi.core.model.sms.info;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The JSON body of a system message (invite, invite answer, bonus granted): its type and the bonus. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemMessageInfo {

    public enum SystemMessageType {
        INVITE, INVITE_RESPONSE, COMPLIED
    }

    private String type;
    private String bonus;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBonus() {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    /**
     * JsonIgnore keeps this derived value out of written JSON and out of reading.
     */
    @JsonIgnore
    public SystemMessageType getEnumType() {
        if (type == null) return null;
        try {
            // Trimming and upper-casing lets " invite " match INVITE. An unrecognised string makes
            // valueOf throw, which becomes null, the same result as a missing type.
            return SystemMessageType.valueOf(type.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
