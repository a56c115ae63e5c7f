/*
 * Deletes a remote object in the background. It fetches a signed URL for bucket, key and path from
 * ZangiHttpService, then sends a DELETE request to it, and the HTTP response code is the task's
 * result. handleResult receives that code on the main thread and can be overridden by subclasses.
 */
package com.zalrebex.zangi.core.services.transfer.http;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DeleteFileTask extends AsyncTask<String, Void, Integer> {
    @Override
    protected void onPostExecute(Integer code) {
        handleResult(code);
    }

    @Override
    protected Integer doInBackground(String... params) {
        return requestDelete(params);
    }

    /**
     * Expects at least three params in the order bucket, key, path.
     */
    protected Integer requestDelete(String... params) {
        String bucket = params[0];
        String key = params[1];
        String path = params[2];

        // 0 stands for no signed URL or any exception; otherwise the code is the HTTP status.
        int code = 0;

        ServiceResult result = ZangiHttpService.getInstance().getSignedUrl(bucket, key, path, false);

        if(result != null && result.getBody() != null) {
            try {
                URL url = new URL((String) result.getBody());
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();

                c.setDoOutput(true);
                c.setRequestMethod("DELETE");
                c.setRequestProperty("Content-Type", "application/octet-stream");

                // Reading the response code sends the request; no body is written.
                code = c.getResponseCode();

            } catch (Exception e) {
                code = 0;
            }
        }

        return code;
    }

    protected void handleResult(Integer code) {
        super.onPostExecute(code);
    }
}
