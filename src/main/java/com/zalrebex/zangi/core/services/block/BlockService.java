/*
 * Contract for blocking by an int code or by a contact of type T, each reporting through
 * BlockCallback, plus a check of whether a code is blocked; a nested callback reports the start
 * and the loaded list of FileTransferInfo items.
 */
package com.zalrebex.zangi.core.services.block;

import com.zalrebex.zangi.core.services.ServiceState;
import com.zalrebex.zangi.core.services.transfer.FileTransferInfo;

import java.util.List;

public interface BlockService<T,V> extends ServiceState {
    String CANONICAL_NAME = BlockService.class.getCanonicalName();
    void blockByCode(int code,BlockCallback callback);
    void blockContact(T contact,BlockCallback callback);
    void blockContactWithType(T contact,BlockCallback callback, int code);
    public boolean isBlocked(int code);

    interface BlockListCallback {
        void onBlockListStart();
        void onBlockListLoaded(List<FileTransferInfo> data);
    }
}
