/*
 * Uploads a local file to a signed URL with an HTTP PUT in the background, writing it in 4096-byte
 * chunks with fixed-length streaming. After every chunk it reports percent progress to a
 * BlockCallback and a ThreadedTransferListener, and checks TransferManager.transferIds for
 * cancellation. Only an HTTP 200 counts as success. onUploadFinished reports the local path, or an
 * error to both listeners.
 */
package com.zalrebex.zangi.core.services.transfer.http;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.services.transfer.ThreadedTransferListener;
import com.zalrebex.zangi.core.services.transfer.TransferManager;
import com.zalrebex.zangi.core.services.block.BlockCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UploadFileTask extends AsyncTask<String, String, String> {

    private BlockCallback listener;
    private ThreadedTransferListener callback;
    private long progress;
    private String localPath;
    private int requestId;
    private TransferManager cancelRegistry;

    private static final String TAG = UploadFileTask.class.getCanonicalName();

    public UploadFileTask(BlockCallback listener, int requestId, ThreadedTransferListener callback, TransferManager cancelRegistry) {
        super();
        this.listener = listener;
        this.requestId = requestId;
        // notifyStart uses only the listener, which is already set, so it can run before the
        // callback is assigned.
        notifyStart(requestId);
        this.callback = callback;
        this.cancelRegistry = cancelRegistry;
    }

    @Override
    protected void onPostExecute(String s) {
        onUploadFinished(s);
    }

    @Override
    protected String doInBackground(String... params) {
        return uploadInBackground(params);
    }

    private void notifyStart(int requestId) {
        listener.onCode(requestId);
    }

    private void updateProgress(long percentCopied) {
        this.progress = percentCopied;
        if (cancelRegistry.transferIds.contains(requestId)) {
            cancelRegistry.transferIds.remove(requestId);
            callback.onError(requestId);
            // After a cancel is consumed here, requestId becomes 0, so later progress and the
            // final error are reported under 0.
            requestId = 0;
        }
        listener.onCodeWithValue(requestId, this.progress);
        callback.onCodeWithValue(requestId, this.progress);
    }

    /**
     * Params are bucket, key, remote path, the value returned on success, and the local file path.
     */
    protected String uploadInBackground(String... params) {
        ServiceResult amazonResult = ZangiHttpService.getInstance().getSignedUrl(params[0], params[1], params[2], false);
        localPath = params[4];
        if (amazonResult != null && amazonResult.getBody() != null) {
            File videoFile = new File(params[4]);
            long fileSize;
            FileInputStream videoStream;
            java.net.HttpURLConnection conn;
            try {
                fileSize = videoFile.length();
                videoStream = new FileInputStream(videoFile);
                URL url = new URL((String) amazonResult.getBody());
                conn = (java.net.HttpURLConnection) url
                        .openConnection();
            } catch (Exception e) {
                return null;
            }
            conn.setDoOutput(true);

            try {

                conn.setRequestMethod("PUT");
                // The declared length must equal the bytes written, so the file must not change
                // size during the upload.
                conn.setFixedLengthStreamingMode((int) fileSize);

                conn.setRequestProperty("Content-Type",
                        "application/octet-stream");
                OutputStream outputStream = conn.getOutputStream();

                byte[] buffer = new byte[4096];
                int read = videoStream.read(buffer, 0, buffer.length);
                long total = 0;

                while (read > 0) {
                    if ((cancelRegistry.transferIds.contains(requestId))) {
                        cancelRegistry.transferIds.remove(requestId);
                        callback.onError(requestId);
                        videoStream.close();
                        return null;
                    }
                    total += read;
                    // For example, 8192 of 16384 bytes gives 50.
                    updateProgress((total * 100) / fileSize);
                    outputStream.write(buffer, 0, read);
                    read = videoStream.read(buffer, 0,
                            buffer.length);
                }

                outputStream.flush();

            } catch (Exception e) {
                try {
                    videoStream.close();
                } catch (Exception f) {
                }
                return null;
            }

            try {
                videoStream.close();

                // Reading the response code completes the request; any status other than 200
                // yields null.
                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    publishProgress("100");
                } else {
                    return null;
                }

            } catch (Exception f) {
                return null;
            }
            return params[3];
        } else {
            return null;
        }

    }

    /**
     * A null result covers cancellation, I/O failure and a non-200 reply alike.
     */
    protected void onUploadFinished(String result) {
        if (result == null) {
            listener.onError(requestId);
            callback.onError(requestId);
            return;
        } else {
            callback.onCodeWithMessage(requestId, localPath);
        }
    }
}
