/*
 * Describes one download from an S3 bucket and key, with the local zip path, the path to unzip
 * into, the file being written, a progress value, a task id and a group id. It is a plain mutable
 * holder whose fields are set and read through accessors with no checks. Any agreement between the
 * paths, the file and the progress is left to the caller.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

public class S3DownloadTask {
    /**
     * These fields are package-private, so other classes in this package can also read and write
     * them without the accessors.
     */
    String fileName;
    String zipFilePath;
    String outputUnzipFile;
    File downloadingFile;
    private String bucket;
    private String key;
    /**
     * A plain int; no range is enforced here.
     */
    int progress;
    int groupId;
    int id;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public int getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public String getOutputUnzipFile() {
        return outputUnzipFile;
    }

    public File getDownloadingFile() {
        return downloadingFile;
    }
}
