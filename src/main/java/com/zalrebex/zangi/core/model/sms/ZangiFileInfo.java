/*
 * Jackson maps a message's file info JSON onto these fields and back. Fields the class does not
 * know are skipped when reading, and the derived full name is never written.
 */
package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/** A file attachment as a message's info (JSON): name without extension, extension, size in bytes, local path. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiFileInfo implements Serializable {
    private String fileName;
    private String fileType;
    private Long fileSize;
    private String filePath;

    public ZangiFileInfo() {
    }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFileType() { return fileType; }

    public void setFileType(String fileType) { this.fileType = fileType; }

    /**
     * A size missing from the JSON leaves the field null, and this reads it as 0 so callers never
     * unbox a null Long.
     */
    public Long getFileSize() { return fileSize == null ? 0L : fileSize; }

    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }

    public String getFilePath() { return filePath; }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    /** The name with its extension: "report.pdf". */
    @JsonIgnore
    public String getFullFileName() {
        // With no extension the bare name comes back: "notes" stays "notes", never "notes." with a
        // stray dot.
        if (fileType == null || fileType.isEmpty()) return fileName;
        return fileName + "." + fileType;
    }
}
