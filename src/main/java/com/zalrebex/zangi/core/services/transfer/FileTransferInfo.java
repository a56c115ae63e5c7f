/*
 * Mutable holder for one file to move: the local File, a remote URL and key, a bucket, a remote
 * path, an overwrite flag and a completed flag. The transfer managers fill one per file and read
 * the key, URL and file back when they start a task.
 */
package com.zalrebex.zangi.core.services.transfer;

import java.io.File;

/*
 * provides information being transported to the file services
 */
public class FileTransferInfo {

    private String key;
    private File file;
    private String url;
    /**
     * Defaults to false; the transfer subclasses shown also set it to false explicitly.
     */
    private boolean overwrite = false;
    private String bucket;
    private String remotePath;

    public FileTransferInfo() {
    }

    // setter and getters
    public void setOverwrite(boolean overwrite) { this.overwrite = overwrite; }

    public void setBucket(String bucket) { this.bucket = bucket; }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }
    public File getFile() { return file; }

    public void setFile(final File file) { this.file = file; }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getUrl() { return this.url; }

    public void setUrl(String url) { this.url = url; }

    private boolean completed;

    public boolean isCompleted() { return completed; }

    public void setCompleted(boolean completed) { this.completed = completed; }
}
