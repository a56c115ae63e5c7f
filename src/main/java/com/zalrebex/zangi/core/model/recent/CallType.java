/*
 * Maps each call kind to a fixed numeric code and a label, and turns a code back into its
 * constant.
 */
package com.zalrebex.zangi.core.model.recent;

public enum CallType {
    INCOMING(1, "Incoming"),
    OUTGOING(2, "Outgoing"),
    CALLBACK(3, "Callback"),
    CANCELED(4, "Canceled"),
    MISSED(5, "Missed"),
    FAILED(6, "Failed"),
    ZANGI_OUT(7, "Zangi_out");

    private int code;
    private String label;

    private CallType(int  c, String s) {
        code = c;
        label = s;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches. Any code
     * outside 1 to 7, such as 0 or 8, returns null.
     */
    static public CallType fromCode(int code) {
        for (CallType ct : values()) {
            if (code == ct.getCode()) return ct;
        }
        return null;
    }
}
