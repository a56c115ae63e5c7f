/*
 * Turns the file list a subclass builds for an item into upload or download tasks and routes their
 * events. blockContactWithType uploads and blockContact downloads: each asks fetchTransferInfo for
 * the list, gives each usable entry a random id, and registers a ThreadedTransferListener under
 * that id before starting the task. blockByCode attaches an extra callback to a live id,
 * getAwsCallback reads it, and removeTransferListener drops both entries. Both maps are concurrent
 * maps, touched from the main thread, the listener executors and this class's executor.
 */
package com.zalrebex.zangi.core.services.transfer;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.services.block.BlockService;
import com.zalrebex.zangi.core.services.transfer.http.DeleteFileTask;
import com.zalrebex.zangi.core.services.transfer.http.DownloadFileTask;
import com.zalrebex.zangi.core.services.transfer.http.UploadFileTask;
import com.zalrebex.zangi.core.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * TransferManager uploads and downloads the files of an item through transfer tasks
 * and keeps their listeners and callbacks by transfer id.
 */
public abstract class TransferManager<T, V> implements BlockService<T, V> {

    /**
     * Transfer id to the listener relaying that transfer's events; an entry lives from task start
     * until removeTransferListener.
     */
    private final Map<Integer, ThreadedTransferListener> transferListeners = new ConcurrentHashMap<>();
    /**
     * Extra callbacks by transfer id; keys are boxed Integers both when stored in blockByCode and
     * when read in getAwsCallback, so lookups match despite the Object key type.
     */
    private final Map<Object, BlockCallback> awsCallbacks = new ConcurrentHashMap<>();
    /**
     * Core size 0, at most one thread and an unbounded queue: registrations run one at a time in
     * submission order, and the idle thread ends after 100 ms.
     */
    private ExecutorService executor = new ThreadPoolExecutor(0, 1,
            100L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AWS CALLBACK ThreadExecutor");
            // 5 equals Thread.NORM_PRIORITY.
            t.setPriority(5);
            return t;
        }
    });;

    /**
     * Ids passed to isBlocked are collected here.
     */
    public Set<Integer> transferIds = new HashSet<>();

    protected TransferManager() {
    }

    /**
     * returns the item id
     */
    public abstract V getTransferKey(T item);

    /**
     * fetches transfer info for the T item
     *
     * @param download - indicates if the fetched tranfer info represents download or write operation
     */
    public abstract void fetchTransferInfo(T item, boolean download, BlockListCallback callback);

    @Override
    public void blockContactWithType(T c, BlockCallback blockCallback, int messageType) {

        final BlockCallback delegate = blockCallback;
        final T contact = c;
        final int type = messageType;


        // False selects the upload list; onBlockListStart reports onSuccess to the delegate and
        // logs that no info could be fetched.
        fetchTransferInfo(contact, false, new BlockListCallback() {
            @Override
            public void onBlockListStart() {

                if (delegate != null) {
                    delegate.onSuccess();
                }
                Logger.e(CANONICAL_NAME, "upload() Can not fetch Transfer info ");
            }

            @Override
            public void onBlockListLoaded(List<FileTransferInfo> blockList) {

                // Each entry with a file starts its own task; a null entry or one without a file
                // sends onSuccess to the delegate, once per such entry.
                for (FileTransferInfo info : blockList) {
                    if (info != null) {
                        if (info.getFile() != null) {
                            // nextInt(9000000) gives 0 to 8999999, so ids fall between 1000 and
                            // 9000999.
                            int id = (new Random().nextInt(9000000) + 1000);
                            // The listener is registered before the task exists so the task's
                            // events find it; creating it also queues onCode(id) to the delegate.
                            transferListeners.put(id, new ThreadedTransferListener(TransferManager.this, delegate, false, id));
                            UploadFileTask upload = new UploadFileTask(delegate, id, transferListeners.get(id), TransferManager.this);
                            // The task receives key, method PUT, URL, file name, absolute local
                            // path and the message type as text, in that order.
                            upload.execute(
                                    info.getKey(),
                                    "PUT",
                                    info.getUrl(),
                                    info.getFile().getName(),
                                    info.getFile().getAbsolutePath(),
                                    String.valueOf(type));
                        } else {
                            Logger.e(CANONICAL_NAME, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo"
                                    + " id = " + getTransferKey(contact));
                            if (delegate != null) {
                                delegate.onSuccess();
                            }
                        }
                    } else {
                        Logger.e(CANONICAL_NAME, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo"
                                + " id = " + getTransferKey(contact));
                        if (delegate != null) {
                            delegate.onSuccess();
                        }
                    }

                }
            }
        });
    }

    @Override
    public void blockContact(T c, BlockCallback cb) {
        final BlockCallback blockCallback = cb;
        final T contact = c;

        // True selects the download list; entries are handled as in the upload path, and a null
        // list is also answered with onSuccess.
        fetchTransferInfo(contact, true, new BlockListCallback() {
            @Override
            public void onBlockListStart() {
                if (blockCallback != null) {
                    blockCallback.onSuccess();
                }
                Logger.d(CANONICAL_NAME, "onFail");
            }

            @Override
            public void onBlockListLoaded(List<FileTransferInfo> blockList) {
                if (blockList != null) {
                    for (FileTransferInfo info : blockList) {
                        if (info != null) {
                            if (info.getFile() != null) {
                                int id = (new Random().nextInt(9000000) + 1000);
                                transferListeners.put(id, new ThreadedTransferListener(TransferManager.this, blockCallback, false, id));
                                DownloadFileTask downLoad = new DownloadFileTask(id, blockCallback, transferListeners.get(id), TransferManager.this);
                                // Same argument order as the upload, with GET and the transfer key
                                // as text last, e.g. 42 for a group conversation with id 42.
                                downLoad.execute(
                                        info.getKey(),
                                        "GET",
                                        info.getUrl(),
                                        info.getFile().getName(),
                                        info.getFile().getAbsolutePath(),
                                        String.valueOf(getTransferKey(contact)));
                            }else {
                                if (blockCallback != null) {
                                    blockCallback.onSuccess();
                                }
                            }
                        } else {
                            if (blockCallback != null) {
                                blockCallback.onSuccess();
                            }
                        }
                    }
                } else {
                    if (blockCallback != null) {
                        blockCallback.onSuccess();
                    }
                }
            }
        });
    }

    /**
     * Starts a DeleteFileTask on AsyncTask's thread pool with bucket, DELETE and key; no callback
     * or listener is involved.
     */
    public void deleteRemote(String bucket, String key) {
        final String buck = bucket;
        final String keyr = key;
        final DeleteFileTask fileTask = new DeleteFileTask();
        fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{buck, "DELETE", keyr});
    }


    /**
     * Records the id and answers true for every id.
     */
    @Override
    public boolean isBlocked(int transferId) {
        this.transferIds.add(transferId);
        return true;
    }

    /**
     * Removes the id from both maps; an id absent from either map is ignored.
     */
    public void removeTransferListener(int transferId) {
        if (transferListeners.containsKey(transferId)) {
            if (transferListeners.get(transferId) != null) {
                transferListeners.remove(transferId);
            } else {
                Logger.i(CANONICAL_NAME, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + transferId);
            }
        }

        if (awsCallbacks.containsKey(transferId)) {
            if (awsCallbacks.get(transferId) != null) {
                awsCallbacks.remove(transferId);
            } else {
                Logger.i(CANONICAL_NAME, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + transferId);
            }
        }
    }

    /**
     * Null when no callback was registered for the id or it has been removed.
     */
    public BlockCallback getAwsCallback(int id) {
        return awsCallbacks.get(id);
    }

    @Override
    public void blockByCode(final int transferIdr, final BlockCallback handlerr) {

        final int transferId = transferIdr;
        final BlockCallback handlerrr = handlerr;

        // Runs on the single-thread executor, so registrations happen after the caller returns and
        // in the order blockByCode was called.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                // The handler is stored only while a listener for the id is still registered;
                // otherwise it is logged and dropped, so registering after the listener was
                // removed has no effect.
                if (transferListeners.get(transferId) != null) {
                    awsCallbacks.put(transferId, handlerrr);
                    Logger.d(CANONICAL_NAME, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ registerAwsCallback ");
                }else {
                    Logger.i(CANONICAL_NAME, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ NOT containsKey ");
                }
                long end = System.currentTimeMillis();
                Logger.i(CANONICAL_NAME, "AWS_ADAPTER_DURATIO = " + (end - start) + "  registerAwsCallback ");
            }
        });
    }

    /**
     * Both state checks answer true unconditionally.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }
}
