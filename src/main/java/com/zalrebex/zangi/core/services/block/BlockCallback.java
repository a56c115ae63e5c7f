/*
 * Callbacks a block request reports through: plain success, a code with an optional value or
 * message, or an error.
 */
package com.zalrebex.zangi.core.services.block;

public interface  BlockCallback {
    void onSuccess();
    void onCode(int code);
    void onCodeWithValue(int code,long time);
    void onCodeWithMessage(int code,String message);
    void onError(int v);
}
