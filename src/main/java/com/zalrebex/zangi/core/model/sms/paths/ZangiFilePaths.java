package com.zalrebex.zangi.core.model.sms.paths;

import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;

import java.io.File;

/** Where a received file and its thumbnail are kept on disk. */
public final class ZangiFilePaths {
    public static final String TEMP_DIR = ZangiServiceImpl.TEMP_DIR;

    private ZangiFilePaths() {
    }

    public static String getThumbPath(String id) {
        return ZangiServiceImpl.TEMP_DIR + id + ".jpg";
    }

    /** The file by its name; a name without extension is a GIF id (kept with the animations). */
    public static String getFilePath(String name) {
        File file = new File(ZangiServiceImpl.SIM_FILES_DIR + name);
        if (!file.exists() && name != null && !name.contains(".")) {
            return ZangiServiceImpl.ANIMATIONS_DIR + name + ".gif";
        }
        return file.getPath();
    }
}
