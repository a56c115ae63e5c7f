/*
 * Downloads a signed URL into a local file in the background. It reports percent progress to both
 * a BlockCallback and a ThreadedTransferListener, and checks TransferManager.transferIds for
 * cancellation on every chunk. The constructor notifies the start immediately on the creating
 * thread. downloadWithRetry makes up to three attempts when exceptions occur. onDownloadFinished
 * turns the result into an error, or into success carrying the local path.
 */
package com.zalrebex.zangi.core.services.transfer.http;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.services.transfer.ThreadedTransferListener;
import com.zalrebex.zangi.core.services.transfer.TransferManager;
import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask extends AsyncTask<String, String, String> {

    private BlockCallback listener;
    private ThreadedTransferListener callback;
    private String localPath;
    /**
     * Last percentage reported, from 0 to 100.
     */
    private Long progress;
    /**
     * Holds the ids of transfers asked to cancel; a task that finds its own id removes it and
     * stops.
     */
    private TransferManager cancelRegistry;
    private int requestId;


    @Override
    protected void onPostExecute(String s) {
        onDownloadFinished(s);
    }

    @Override
    protected String doInBackground(String... params) {
        return downloadInBackground(params);
    }

    public DownloadFileTask(int requestId, BlockCallback listener, ThreadedTransferListener callback, TransferManager cancelRegistry) {
        super();
        this.listener = listener;
        this.callback = callback;
        this.requestId = requestId;
        this.cancelRegistry = cancelRegistry;
       notifyStart(requestId);
    }

    private void notifyStart(int requestId) {
        listener.onCode(this.requestId);
    }

    private void updateProgress(long percentCopied) {
        this.progress = percentCopied;
        // A cancelled id is consumed here, but the progress report below still goes out.
        if (cancelRegistry.transferIds.contains(this.requestId)) {
            cancelRegistry.transferIds.remove(this.requestId);
            listener.onError(this.requestId);
            callback.onError(this.requestId);
        }
        listener.onCodeWithValue(this.requestId, this.progress);
        callback.onCodeWithValue(this.requestId, this.progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected String downloadInBackground(String... params) {
        // Params are folder, key, remote file, the value returned on success, and the local path.
        String url = downloadWithRetry(params[0], params[1], params[2], params[3], params[4], 0);
        return url;
    }

    /**
     * index counts attempts from 0. An exception at index 0 or 1 retries and one at 2 gives null,
     * while a missing signed URL returns null with no retry.
     */
    String downloadWithRetry(String folder, String key, String file, final String result, String localFile, int index) {
        ServiceResult amazonResult = ZangiHttpService.getInstance().getSignedUrl(folder, key, file, false);
        localPath = localFile;
        if (amazonResult != null && amazonResult.getBody() != null) {
            try {
                URL url = new URL((String) amazonResult.getBody());
                URLConnection conection = url.openConnection();
                conection.connect();

                Logger.debug("Amazon", "Downloaded url -> " + (String) amazonResult.getBody());

                int lenghtOfFile = conection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                OutputStream output = new FileOutputStream(localPath);


                byte data[] = new byte[1024];

                long total = 0;

                int count;
                while ((count = input.read(data)) != -1) {
                    if (cancelRegistry.transferIds.contains(requestId)) {
                        cancelRegistry.transferIds.remove(requestId);
                        listener.onError(requestId);
                        callback.onError(requestId);
                        return null;
                    }

                    total += count;
                    // Percent is bytes so far times 100 over the content length, e.g. 512 of 2048
                    // bytes gives 25.
                    updateProgress((total * 100) / lenghtOfFile);

                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                input.close();

                // Success is any non-null result; the caller's passed-in value is returned
                // unchanged.
                return result;

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Logger.error("Amazon", "Error -> " + e.getMessage() + "index -> " + index);
                } else {
                    Logger.error("Amazon", "Error -> e.getMessage() is null");
                }
                if (index < 2) {
                    return downloadWithRetry(folder, key, file, result, localFile, index+1);
                }
            }
        }

        return null;
    }

    protected void onDownloadFinished(String result) {
        // A null result means a failed, cancelled or exhausted download; otherwise the listener
        // receives the local path.
        if (result == null) {
            callback.onError(requestId);
        } else {
            callback.onCodeWithMessage(requestId, localPath);
        }

    }
}
