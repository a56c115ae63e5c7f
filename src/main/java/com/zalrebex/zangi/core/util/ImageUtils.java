/*
 * Static helpers for the app's media and file handling: decoding images from files or content URIs
 * with downsampling and EXIF rotation, re-encoding them into the temp folder, reshaping bitmaps
 * (crops, rounded corners, circles, grayscale, blur), and plain file tasks such as unzipping,
 * copying, deleting, formatting sizes and durations, resolving URIs to paths and opening files
 * through a chooser. Most loaders follow the same chain: read bounds only, derive a sample size,
 * decode, scale with createScaledBitmap, then rotateBitmap. Every write to the app folders goes
 * through ensureDirectories before a FileOutputStream is opened. Shared static state includes the
 * mutable size and quality limits, maxTextureSize (queried once from EGL when the class loads) and
 * a synchronized cache of extension types.
 */
package com.zalrebex.zangi.core.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.paths.ZangiFilePaths;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Holds only static members; the static initializers below run on first use and call into the
 * application instance and EGL, so the class must not be touched before the application object
 * exists.
 */
public class ImageUtils {

    /**
     * Computed at class load through dpToPx with the application instance; if that instance is
     * null, getResources throws and class initialization fails.
     */
    public final static int thumbSize = dpToPx(65, ZangiApplication.getInstance());
    public final static int largeThumbSize = dpToPx(120, ZangiApplication.getInstance());

    /**
     * Mutable default edge limit in pixels, used by compressAndSaveImage, by the loaders' fallback
     * when no positive limit is given, and by calculateInSampleSize when a requested size is zero
     * or negative.
     */
    public static Integer maxImageSize =  1920;
    /**
     * Queried once from EGL when the class loads and never below 2048; calculateInSampleSize keeps
     * doubling the sample size until the longest decoded side falls below this value.
     */
    public static final int maxTextureSize = queryMaxTextureSize();
    public static int maxFileSizeUnused;

    /**
     * Fits the bitmap so its longest side equals targetSize while keeping the aspect ratio; a null
     * source returns null. Example: 4000x3000 with targetSize 400 gives scale 10 and a 400x300
     * result; because the target keeps the source ratio, extractThumbnail's center crop removes
     * nothing.
     */
    public static Bitmap scaleBitmap(Bitmap sourceBitmap, int targetSize, Context context) {
        Bitmap result = null;
        if (sourceBitmap == null) {
            return result;
        }

        float scale = 0;
        final float bitmapWidth = (float)sourceBitmap.getWidth();
        final float bitmapHeight = (float)sourceBitmap.getHeight();

        // The longer side decides the scale, so the shorter side ends up at or below targetSize.
        if (bitmapWidth > bitmapHeight) {
            scale = bitmapWidth / targetSize;
        } else {
            scale = bitmapHeight / targetSize;
        }

        final int scaledWidth = Math.round((float) (bitmapWidth / scale));
        final int scaledHeight = Math.round((float) (bitmapHeight / scale));

        result = ThumbnailUtils.extractThumbnail(sourceBitmap, scaledWidth, scaledHeight);
        return result;
    }

    /**
     * Uses the display's horizontal physical dots per inch, not the logical density, divided by
     * 160 and rounded. Example: xdpi 320 and 65 dp give 65 * 2 = 130 px.
     */
    public static int dpToPx(int dp, Context context)
    {
        float density = context.getResources().getDisplayMetrics().xdpi;
        return Math.round(dp*(density/160));
    }

    /**
     * The name is resolved inside TEMP_DIR, and the full path is returned whatever boolean the
     * write produced; with reuseBitmap true the bitmap is recycled after writing.
     */
    public static String saveBitmapToPath(Bitmap bmp, String fileName, boolean reuseBitmap) throws IOException {
        writeBitmapToFile(ZangiServiceImpl.TEMP_DIR + fileName, bmp, reuseBitmap);
        return ZangiServiceImpl.TEMP_DIR + fileName;
    }

    /**
     * Creates or truncates a zero-length file at TEMP_DIR plus fileName and returns that full
     * path.
     */
    public static String createEmptyFile(String fileName, boolean reuseBitmap) throws IOException {
        writeEmptyFile(ZangiServiceImpl.TEMP_DIR + fileName, reuseBitmap);
        return ZangiServiceImpl.TEMP_DIR + fileName;
    }

    /**
     * Always passes true for reuse, so the caller's bitmap is recycled after it is written.
     */
    public static boolean saveBitmapFile(String fullNamedPath, Bitmap bmp) throws IOException {
        return writeBitmapToFile(fullNamedPath, bmp, true);
    }

    /**
     * Returns false for a null bitmap; as shown, ensureDirectories always yields true, so a null
     * bitmap is the only false case. The format depends on the file name alone: any ".png"
     * substring, case-insensitive, selects lossless PNG (quality 100 is ignored), anything else is
     * JPEG at jpegQuality. Example: "img.PNG.tmp" is written as PNG and "img.webp" as JPEG.
     */
    public static boolean writeBitmapToFile(String fullNamedPath, Bitmap bmp, boolean reusePhoto) throws IOException {
        if (!ensureDirectories() || bmp == null)
            return false;

        String fileName = fullNamedPath.substring((fullNamedPath.lastIndexOf("/") + 1));
        // Opening the stream creates or truncates the file before the recycled check, so a
        // recycled bitmap leaves a zero-length file and the method still returns true.
        FileOutputStream out = new FileOutputStream(fullNamedPath);
        if (fileName.toLowerCase().contains(".png")) {
            if (!bmp.isRecycled())
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            if (!bmp.isRecycled())
                bmp.compress(Bitmap.CompressFormat.JPEG, ImageUtils.jpegQuality, out);
        }
        out.flush();
        out.close();

        // After this the caller must not draw or read the bitmap, because its pixel memory is
        // released.
        if (reusePhoto) {
            if (!bmp.isRecycled())
                bmp.recycle();
        }

        return true;
    }

    /**
     * Opening a FileOutputStream alone creates the file or truncates an existing one to zero
     * bytes; nothing is written.
     */
    public static boolean writeEmptyFile(String fullNamedPath, boolean reusePhoto) throws IOException {
        if (!ensureDirectories())
            return false;

        String fileName = fullNamedPath.substring((fullNamedPath.lastIndexOf("/") + 1));
        FileOutputStream out = new FileOutputStream(fullNamedPath);

        out.flush();
        out.close();

        return true;
    }

    /**
     * The first eight folders use mkdirs, which also creates missing parents; the rest use mkdir,
     * which creates only the last path segment and so succeeds only when the parent already
     * exists. Every mkdir result is ignored, so the method returns true even when creation failed.
     */
    private static boolean createDirectories() {
        File root = new File(ZangiServiceImpl.ROOT_DIR);
        if (!root.exists()) { root.mkdirs(); }
        File temp = new File(ZangiServiceImpl.TEMP_DIR);
        if (!temp.exists()) { temp.mkdirs(); }
        File sim = new File(ZangiServiceImpl.SIM_FILES_DIR);
        if (!sim.exists()) { sim.mkdirs(); }
        File hiddenSim = new File(ZangiServiceImpl.HIDDEN_SIM_FILES_DIR);
        if (!hiddenSim.exists()) { hiddenSim.mkdirs(); }
        File stickers = new File(ZangiServiceImpl.STICKERS_DIR);
        if (!stickers.exists()) {
            stickers.mkdirs();
        }
        File audio = new File(ZangiServiceImpl.AUDIO_RECORD_DIR);
        if (!audio.exists()) {
            audio.mkdirs();
        }

        File linkThumb = new File(ZangiServiceImpl.LINK_THUMB_DIR);
        if (!linkThumb.exists()) {
            linkThumb.mkdirs();
        }

        File profile = new File(ZangiServiceImpl.PROFILE_PICTURE_DIR);
        if (!profile.exists()) {
            profile.mkdirs();
        }
        File images = new File(ZangiServiceImpl.IMAGES_DIR);
        if (!images.exists()) { images.mkdir(); }
        File backgrounds = new File(ZangiServiceImpl.BACKGROUNDS_DIR);
        if (!backgrounds.exists()) { backgrounds.mkdir(); }
        File custom = new File(ZangiServiceImpl.CUSTOM_DIR);
        if (!custom.exists()) { custom.mkdir(); }
        File image_stickers = new File(ZangiServiceImpl.IMAGE_STICKERS_DIR);
        if (!image_stickers.exists()) { image_stickers.mkdir(); }
        File thumbs = new File(ZangiServiceImpl.THUMBS_DIR);
        if (!thumbs.exists()) { thumbs.mkdir(); }

        File groupChat = new File(ZangiServiceImpl.GROUP_CHAT_DIR);
        if (!groupChat.exists()) { groupChat.mkdir(); }

        return true;
    }

    /**
     * The return value comes from the immediate createDirectories call only; the outcome of the
     * permission request (request code 1007 on the current activity) is not reflected in it.
     */
    public static boolean ensureDirectories(){
        // create the folders now and once more when the permission request has been answered
        PermissionHelper.requestPermissions(ZangiEngine.getInstance().getCurrentActivity(), 1007, true, new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean allGranted) {
                if (allGranted) {
                    createDirectories();
                }
            }
        });

        return createDirectories();
    }

    /**
     * Lines are joined with their line breaks dropped, so "a\nb" on disk comes back as "ab"; a
     * missing or unreadable file yields whatever was read so far, often the empty string.
     */
    public static String readTextFile(String fileName) {
        File file = new File(fileName);
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        }
        catch (IOException e) {
        }

        return text.toString();
    }

    /**
     * The target path is joined to each entry name by plain string concatenation, so it must end
     * with a separator. Files are opened without creating parent folders, so a directory entry has
     * to come before the files inside it; otherwise FileOutputStream throws and the method returns
     * false with a partial extraction left on disk.
     */
    public static boolean unzip(String _zipFile, String _targetLocation) {
        try  {
            int size;
            int BUFFER_SIZE = 1024;
            InputStream is;
            ZipInputStream zin;
            FileOutputStream fout;
            String path;
            byte[] buffer = new byte[BUFFER_SIZE];

            is = new FileInputStream(_zipFile);
            zin = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {

                path = ze.getName();
                // Skips any entry whose canonical path does not lie strictly inside the canonical
                // target folder. Example: target "/data/t/" and entry "../x" resolve to "/data/x",
                // which lacks the "/data/t/" prefix, so nothing is written for it.
                if (!new File(_targetLocation + path).getCanonicalPath().startsWith(new File(_targetLocation).getCanonicalPath() + File.separator)) {
                    continue;
                }

                if (ze.isDirectory()) {
                    File unzipFile = new File(_targetLocation + path);
                    unzipFile.mkdirs();
                } else {
                    fout = new FileOutputStream(_targetLocation + path);
                    // read on the zip stream returns -1 at the end of the current entry, not the
                    // end of the archive, so each file receives only its own bytes.
                    while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                    fout.close();
                    zin.closeEntry();
                }
            }
            zin.close();
        } catch(IOException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            return false;
        }

        return true;
    }

    /**
     * Returns null when the path is not a readable directory; otherwise a fixed-size list view
     * over the array, so add and remove throw.
     */
    public static List<File> listFiles2(String path) {
        File directory = new File(path);

        // get all the files from a directory
        File[] fList = directory.listFiles();
        return fList != null ? Arrays.asList(fList) : null;
    }

    //delete directory and all files
    public static boolean deleteRecursive(File 	fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            try {
                File[] list = fileOrDirectory.listFiles();
                if (list == null) {
                    return true;
                }

                for (File child : list) {
                    if (child.isDirectory()) {
                        deleteRecursive(child);
                    }
                    else {
                        child.delete();
                    }
                }
            }
            catch (Exception ex) {
                return false;
            }
        }
        boolean result = fileOrDirectory.delete();
        return result;
    }
    private static final String logTag = ImageUtils.class.getCanonicalName();

    @SuppressWarnings("resource")
    public static boolean copyFileToPng(String from, String to, String fileName) {
        Logger.info(logTag, "PROF_ILEcopyFileToPNG from = " + from +"to = " + to);
        long startTime = System.currentTimeMillis();
        try {
            File directory = new File(to);

            if (!directory.exists()) {
                directory.mkdir();
            }

            if (Environment.getExternalStorageDirectory().canWrite()) {
                String sourceLocation = from;
                int lastslaIndex = sourceLocation.lastIndexOf("/");
                // Splitting at the last slash and rebuilding with File(folder, name) points at the
                // same file as the original path.
                String folder = sourceLocation.substring(0, lastslaIndex);
                String name = sourceLocation.substring(lastslaIndex + 1, sourceLocation.length());
                String targetLocation = to;

                File currentFile = new File(folder, name);
                File newFile = new File(targetLocation, fileName + ".png");

                if (currentFile.exists()) {
                    FileInputStream fis = new FileInputStream(currentFile);
                    FileChannel src = fis.getChannel();
                    FileChannel dst = new FileOutputStream(newFile).getChannel();
                    // Transfers the whole source from position 0 in one call on the file channels.
                    dst.transferFrom(src, 0, src.size());
                    fis.close();
                    src.close();
                    dst.close();
                }
            }
            Logger.info(logTag, "PROF_ILEcopyFileToPNG DURATION = " + (System.currentTimeMillis() - startTime));
            return true;
        } catch (Exception e) {
            Logger.error(logTag,"PROF_ILEsaveLargeImageToStorage Exception  = " + e.toString() + " DURATION = " + (System.currentTimeMillis() - startTime));
            return false;
        }
    }

    public static boolean fileExists(String path) {
        File fileCheck = new File(path);
        return fileCheck.exists();
    }

    /**
     * Reads the boolean under that exact key, defaulting to true; true selects SIM_FILES_DIR and
     * false HIDDEN_SIM_FILES_DIR.
     */
    public static String getAutoSaveFolder() {
        Boolean isAutoSaveSmth = ZangiEngine.getInstance().getZangiConfigurationService().getBoolean(
                "AUSTOSAVE_SETTINGS", true);
        return isAutoSaveSmth ? ZangiServiceImpl.SIM_FILES_DIR :
                ZangiServiceImpl.HIDDEN_SIM_FILES_DIR;
    }

    /**
     * The device check on the application class wins over density; otherwise both density 4.0 and
     * 3.0 map to "/xxhdpi". Example: density 2.625 gives "/xhdpi". The result always starts with a
     * slash.
     */
    public static String getDensityFolder(Context context) {

        double displayDensity = context.getResources().getDisplayMetrics().density;
        String owner = "";

        if (ZangiApplication.isNexus7()) {
            owner = "/hdpi";
        } else if (displayDensity >= 4.0) {
            owner = "/xxhdpi";
        } else if (displayDensity >= 3.0) {
            owner = "/xxhdpi";
        } else if (displayDensity >= 2.0) {
            owner = "/xhdpi";
        } else if (displayDensity >= 1.5) {
            owner = "/hdpi";
        } else if (displayDensity >= 1.0) {
            owner = "/mdpi";
        } else { owner = "/ldpi"; }

        return owner;
    }

    /**
     * Same density thresholds as getDensityFolder but without the device check and without a
     * leading slash. Example: 1.5 gives "stickers_hdpi", 0.75 gives "stickers_ldpi".
     */
    public static String getStickersFolder(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "stickers_xxhdpi";
        }else if (density >= 3.0) {
            return "stickers_xxhdpi";
        } else if (density >= 2.0) {
            return "stickers_xhdpi";
        } else if (density >= 1.5) {
            return "stickers_hdpi";
        } else if (density >= 1.0) {
            return "stickers_mdpi";
        } else {
            return "stickers_ldpi";
        }
    }
    /**
     * inJustDecodeBounds fills outWidth, outHeight and outMimeType without allocating pixels; for
     * undecodable data the widths stay at -1. A URI that cannot be opened throws
     * FileNotFoundException, which is an IOException.
     */
    public static BitmapFactory.Options decodeImageBounds(Context context, Uri uri) throws IOException {
        InputStream inputStream = null;
        inputStream = context.getContentResolver().openInputStream(uri);

        BitmapFactory.Options bmpOption = new BitmapFactory.Options();
        bmpOption.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, bmpOption);
        if (inputStream != null) {
            inputStream.close();
        }

        return bmpOption;
    }

    /**
     * Uses only uri.getPath, so it is meaningful only for file URIs, and it needs no Context,
     * unlike decodeImageBounds.
     */
    public static BitmapFactory.Options decodeFileBounds(Uri uri) {
        BitmapFactory.Options bmpOption = new BitmapFactory.Options();
        bmpOption.inJustDecodeBounds = true;
        String filePath = new File(uri.getPath()).getAbsolutePath();
        BitmapFactory.decodeFile(filePath, bmpOption);

        return bmpOption;
    }

    /**
     * Only the EXIF 90, 180 and 270 codes produce a new, filtered bitmap; any other code returns
     * the same object untouched. The source bitmap is never recycled here.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        boolean transform = false;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
            transform = true;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
            transform = true;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
            transform = true;
        }
        return transform ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true) : bitmap;
    }

    /**
     * Synchronized on the class; returns the EXIF orientation code, ORIENTATION_NORMAL when the
     * tag is absent, or 0 when the file cannot be read. Callers treat values above 2 as needing
     * rotation.
     */
    public static synchronized int getExifOrientation(String filepath) {
        int orientation = 0;

        try {
            ExifInterface exif = new ExifInterface(filepath);
            if (exif != null) {
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException e) {
            Logger.error(logTag, e.getMessage());
        }

        return orientation;
    }

    /**
     * Decodes the message's image, records its aspect ratio on the message, stores the message,
     * then writes the image under TEMP_DIR plus saveTo. It returns true when the image was
     * re-encoded and false when the original bytes were copied unchanged.
     */
    public static Boolean compressAndSaveImage(Context context, ZangiMessage zangiMessage, String saveTo) throws IOException {
        boolean resizeNeeded = false;
        int newWidth = 0;
        int newHeight = 0;

        File inputFile = new File(zangiMessage.getFilePath());
        Uri imageUri = Uri.fromFile(inputFile);

        BitmapFactory.Options bitmapOptions = decodeImageBounds(context, imageUri);
        // Ratio of the larger side to maxImageSize, rounded up. Example: 4000x3000 with 1920 gives
        // ceil(2.083) = 3; the decoder rounds non-power-of-two sample sizes down, so it decodes at
        // 2000x1500.
        int sampleSize = (int) Math.ceil(Math.max(
                (float) bitmapOptions.outWidth / ImageUtils.maxImageSize,
                (float) bitmapOptions.outHeight / ImageUtils.maxImageSize));

        int degree = getExifOrientation(zangiMessage.getFilePath());
        if (sampleSize > 1) {
            resizeNeeded = true;

            // The longer side is set to maxImageSize and the other scaled proportionally with
            // truncation. Example: 4000x3000 gives newWidth 1920 and newHeight 1920 * 3000 / 4000
            // = 1440.
            if (bitmapOptions.outHeight > bitmapOptions.outWidth) {
                newHeight = maxImageSize;
                newWidth = (int) ((float) maxImageSize * bitmapOptions.outWidth / bitmapOptions.outHeight);
            } else {
                newWidth = maxImageSize;
                newHeight = (int) ((float) maxImageSize * bitmapOptions.outHeight / bitmapOptions.outWidth);
            }
        }

        // Excludes 0 (read error), 1 (normal) and 2; codes 4, 5 and 7 count as needing rotation,
        // but rotateBitmap leaves them as they are.
        boolean rotateNeeded = (degree > 2);

        // WARNING: this is not easy to understand
        // we have to recompress in case resize or rotate is needed.
        // The only case where we don't recompress is in case file size is within the MID limit.
        // If we don't recompress, file might be in a different format from JPEG
        boolean recompressNeeded = (resizeNeeded || rotateNeeded || (inputFile.length() > ImageUtils.mediumSizeFileLimit));

        Bitmap bitmap = null;
        if (imageUri != null) {
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        }

        // Uses the sampled bitmap before rotation, so for a 90-degree EXIF image the stored ratio
        // follows the pixel layout, not the displayed one; a failed decode gives -1 and leaves the
        // message's ratio unchanged.
        int type = getImageOrientation(bitmap);

        if (type != -1) {
            zangiMessage.setAspectRatio(type);
        }

        // The message is stored before the output file exists, on both the re-encode and the copy
        // paths.
        ZangiEngine.getInstance().getStorageService().updateMessage(zangiMessage);

        // The saved format follows the saveTo name as in writeBitmapToFile, and the final bitmap
        // is recycled by saveBitmapToPath.
        if (recompressNeeded && (bitmap != null)) {
            if (resizeNeeded) {
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            }

            if (rotateNeeded) {
                bitmap = rotateBitmap(bitmap, degree);
            }
            saveBitmapToPath(bitmap, saveTo, true);
        } else {
            InputStream in = new FileInputStream(zangiMessage.getFilePath());
            String targetLocation = ZangiServiceImpl.TEMP_DIR + saveTo;
            OutputStream out =  new FileOutputStream(targetLocation);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.close();
            return false;
        }
        return true;
    }

    // 0 = portrait, 1 = landscape, 2 equal
    public static int getImageOrientation(Bitmap bitmap) {
        if (bitmap == null) {
            return -1;
        }
        if (bitmap.getWidth() > bitmap.getHeight()) {
            return 1;
        } else if (bitmap.getHeight() > bitmap.getWidth()) {
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Decodes a file with the longer side capped at limit, or at the configured value under that
     * key (default maxImageSize) when limit is not positive. Returns null when there is no
     * application context, when decoding fails, or when available system memory is below the
     * full-resolution ARGB size. Unlike compressAndSaveImage it writes nothing.
     */
    public static Bitmap loadScaledBitmap(String fileName, int limit) throws IOException {
        File inputFile = new File(fileName);
        Uri imageUri = Uri.fromFile(inputFile);

        int scaleLimit;

        if (limit > 0) {
            scaleLimit = limit;
        } else {
            scaleLimit = ZangiEngine.getInstance().getZangiConfigurationService().getInt(
                    "SCREEN_HEIGHT.com.beint.zangi.core.c.b", maxImageSize);
        }

        Bitmap bitmap = null;
        Context context = ZangiApplication.getContext();

        if (context != null) {
            BitmapFactory.Options bitmapOptions = decodeFileBounds(imageUri);
            // Same rounded-up ratio as compressAndSaveImage. Example: 1200x900 with limit 600
            // gives 2 and a decode at 600x450; the later scale to 600x450 leaves the size
            // unchanged.
            int sampleSize = (int) Math.ceil(Math.max(
                    (float) bitmapOptions.outWidth / (float) scaleLimit,
                    (float) bitmapOptions.outHeight / (float) scaleLimit));

            int degree = getExifOrientation(fileName);
            boolean resizeNeeded = false;
            int newWidth = 0, newHeight = 0;
            if (sampleSize > 1) {
                resizeNeeded = true;

                if (bitmapOptions.outHeight > bitmapOptions.outWidth) {
                    newHeight = scaleLimit;
                    newWidth = (int) ((float) scaleLimit * bitmapOptions.outWidth / bitmapOptions.outHeight);
                } else {
                    newWidth = scaleLimit;
                    newHeight = (int) ((float) scaleLimit * bitmapOptions.outHeight / bitmapOptions.outWidth);
                }
            }
            boolean rotateNeeded = (degree > 2);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.getMemoryInfo(mi);
                // The memory check uses the full image at 4 bytes per pixel, not the sampled size.
                // Example: 4000x3000 needs 48,000,000 bytes free. Casting the first factor to long
                // keeps large images from overflowing int, such as 30000x20000, whose 2.4 billion
                // bytes exceed the int range.
                if (mi.availMem > ((long) bitmapOptions.outHeight * bitmapOptions.outWidth * 4L)) {
                    InputStream inputStream;
                    inputStream = context.getContentResolver().openInputStream(imageUri);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bitmap != null) {
                        if (resizeNeeded) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                        }

                        if (rotateNeeded) {
                            bitmap = rotateBitmap(bitmap, degree);
                        }
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Unlike loadScaledBitmap, the sample size comes from calculateInSampleSize (powers of two,
     * capped by texture size), and resizing happens only when both sides exceed the limit, setting
     * the shorter side to scaleLimit. There is no memory check, and the context must be non-null
     * for decodeImageBounds.
     */
    public static Bitmap loadBitmapForDisplay(String fileName, int scaleLimit) throws IOException {
        File inputFile = new File(fileName);
        Uri imageUri = Uri.fromFile(inputFile);

        if (scaleLimit <= 0) {
            scaleLimit = ZangiEngine.getInstance().getZangiConfigurationService().getInt(
                    "SCREEN_HEIGHT.com.beint.zangi.core.c.b", maxImageSize);
        }

        Context context = ZangiApplication.getContext();
        BitmapFactory.Options bitmapOptions = decodeImageBounds(context, imageUri);

        int sampleSize = calculateInSampleSize(bitmapOptions.outWidth, bitmapOptions.outHeight, scaleLimit, scaleLimit);

        int degree = getExifOrientation(fileName);
        boolean resizeNeeded = false;
        int newWidth = 0, newHeight = 0;
        // Example: 4000x3000 with limit 1080 samples by 2 to 2000x1500, then scales to 1440x1080,
        // since the short side is set to 1080 and the width becomes 1080 * 4000 / 3000. A 4000x800
        // image is not resized because its height is within the limit.
        if (bitmapOptions.outWidth > scaleLimit && bitmapOptions.outHeight > scaleLimit) {
            resizeNeeded = true;

            if (bitmapOptions.outHeight < bitmapOptions.outWidth) {
                newWidth = (int) ((float) scaleLimit * bitmapOptions.outWidth / bitmapOptions.outHeight);
                newHeight = scaleLimit;
            } else {
                newHeight = (int) ((float) scaleLimit * bitmapOptions.outHeight / bitmapOptions.outWidth);
                newWidth = scaleLimit;
            }
        }
        boolean rotateNeeded = (degree > 2);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        InputStream inputStream = ZangiApplication.getContext().getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        if (inputStream != null) {
            inputStream.close();
        }

        if (bitmap != null) {
            if (resizeNeeded) {
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            }

            if (rotateNeeded) {
                bitmap = rotateBitmap(bitmap, degree);
            }
        }

        return bitmap;
    }

    /**
     * Prefers the thumbnail file and falls back to the original file; returns null when neither
     * exists. It re-encodes at quality 70 with a shrinking edge limit until the Base64 estimate
     * fits, stores the raw JPEG bytes on the message, and returns the Base64 text.
     */
    public static String encodeThumbnailBase64(ZangiMessage zangiMessage) {
        File thumbFile = new File(zangiMessage.getThumbPath());
        String fileName = "";

        if (!thumbFile.exists()) {
            File file = new File(zangiMessage.getFilePath());
            if (!file.exists()) {
                return null;
            } else {
                fileName = file.getPath();
            }
        } else {
            fileName = thumbFile.getPath();
        }

        int loopLimit = 0;
        int currSize = 600;

        ByteArrayOutputStream baos = null;
        try {
            do {
                Bitmap photoBmp = loadScaledBitmap(fileName, currSize);
                // A failed first load leaves baos null and the method returns null; a failure on a
                // later pass keeps the previous pass's bytes.
                if (photoBmp == null) break;
                baos = new ByteArrayOutputStream();
                photoBmp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                int currByteSize = baos.size();
                Logger.debug(logTag, "BASE64 loop " + loopLimit + " currsize " + currSize + " currByteSize " + currByteSize);
                currSize -= 100;
                // make use of the fact that three bytes get expanded to 4 in Base64 encoding
                // so we expect the byte encoded size to be bytesize / 3 * 4 in bytes
            } while (++loopLimit <= 5 && currSize >= 200 && Math.ceil(baos.size() / 3) * 4.0 > 30000.0);

            if (baos != null) {
                byte[] imageInByte = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks, so the logged length is somewhat above the
                // plain four-thirds ratio.
                String encodedPhoto = Base64.encodeToString(imageInByte, Base64.DEFAULT);
                zangiMessage.setByteData(imageInByte);
                Logger.debug(logTag, "BASE64 final byte count " + encodedPhoto.length());
                return encodedPhoto;
            }
        } catch (Exception e) {
            Logger.error(logTag, "!!!!!!!!!!!!!!!!! UNABLE TO FIND FILE BITMAP TO MAKE INFO BLOB");
        }
        return null;
    }

    /**
     * Runs during class initialization through maxTextureSize. It first asks for the config count
     * with a null array, then fetches that many configs, takes the largest EGL_MAX_PBUFFER_WIDTH
     * among them, terminates the display and never returns less than 2048.
     */
    public static int queryMaxTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] totalConfigurations = new int[1];
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];
        int maximumTextureSize = 0;

        for (int i = 0; i < totalConfigurations[0]; i++) {
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
            if (maximumTextureSize < textureSize[0]) {
                maximumTextureSize = textureSize[0];
            }
        }
        egl.eglTerminate(display);
        return Math.max(maximumTextureSize, 2048);
    }

    /**
     * Two passes over the same Options object: bounds only first, then a real decode with
     * inJustDecodeBounds reset so pixels are allocated.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Zero or negative requested sizes fall back to maxImageSize. The first loop doubles while
     * both halved dimensions, divided by the sample, still reach the request; the second keeps
     * doubling until the longest source side divided by the sample is below maxTextureSize.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        if (reqWidth <= 0) {
            reqWidth = maxImageSize;
        }

        if (reqHeight <= 0) {
            reqHeight = maxImageSize;
        }

        int inSampleSize = 1;

        int imageWidth = Math.max(width, height);
        // Despite the names, imageWidth is the longest source side and imageHeight the smaller
        // requested side; the latter only gates the first loop.
        int imageHeight = Math.min(reqWidth, reqHeight);

        if (imageHeight > 0) {
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                // Example: 8000x6000 with 1920x1920 gives halves 4000 and 3000; sample 1 passes
                // and becomes 2, then 1500 < 1920 stops it. With maxTextureSize 2048, 8000/2 =
                // 4000 forces 4, and 8000/4 = 2000 stops.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        while (imageWidth / inSampleSize >= maxTextureSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }


    /**
     * Keyed by the extension exactly as passed, so "JPG" and "jpg" are cached separately; reads
     * and writes happen only inside the synchronized lookup below.
     */
    private static Map<String, FileExtensionType> extensionTypes = new HashMap<String, FileExtensionType>();

    /**
     * Empty input gives UNKNOWN and is not cached. An audio MIME type gives AUDIO, no MIME type
     * gives UNKNOWN, and otherwise the enum constant named by the upper-cased extension is used,
     * so "pdf" tries valueOf("PDF"). A known MIME type without a matching constant becomes
     * UNSUPPORTED_DOCUMENT. The result is cached under the raw extension.
     */
    synchronized public static FileExtensionType getFileExtensionType(String fileExtension) {
        FileExtensionType fileExtensionType = null;

        if (TextUtils.isEmpty(fileExtension)) {
            fileExtensionType = FileExtensionType.UNKNOWN;
        } else if (extensionTypes.containsKey(fileExtension)) {
            fileExtensionType = extensionTypes.get(fileExtension);
        } else {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            boolean useType;
            if (!TextUtils.isEmpty(mime) && mime.startsWith("audio")) {
                useType = true;
            } else {
                useType = false;
            }

            if (useType) {
                fileExtensionType = FileExtensionType.AUDIO;
            } else if (TextUtils.isEmpty(mime)) {
                fileExtensionType = FileExtensionType.UNKNOWN;
            } else {
                try {
                    fileExtensionType = FileExtensionType.valueOf(fileExtension.toUpperCase());
                } catch (Exception e) {
                    fileExtensionType = FileExtensionType.UNSUPPORTED_DOCUMENT;
                    Logger.error(logTag, e.toString());
                }
            }
            extensionTypes.put(fileExtension, fileExtensionType);
        }

        return fileExtensionType;
    }

    /**
     * si selects powers of 1000 with a lower-case "k", otherwise powers of 1024 with "K"; exp is
     * the floored logarithm in that base. Example: 1536 in binary mode gives exp 1, prefix "K" and
     * "1.5 KB". Values below the unit print as, for example, "512.0 B". The decimal separator
     * follows the default locale.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;

        if (bytes < unit) { return String.format(Locale.getDefault(), "%.1f", (float)bytes) + " B"; }

        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
        Double calculated = (bytes / Math.pow(unit, exp));

        return String.format(Locale.getDefault(), "%.1f %sB", calculated, pre);
    }

    /**
     * Minutes are not wrapped at 60 and seconds are the remainder. Example: 3,725,000 ms is 62
     * minutes and 5 seconds, giving "62:05".
     */
    public static String formatDuration(long milliseconds) {
        String formattedDuration = String.format(Locale.getDefault(), "%02d:%02d",

                TimeUnit.MILLISECONDS.toMinutes(milliseconds),

                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))

        );


        return formattedDuration;
    }

    @SuppressLint("NewApi")
    public static String getPathFromUri(Uri uri) {
        String result = null;
        try {
            boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

            if (isKitKat && DocumentsContract.isDocumentUri(ZangiApplication.getContext().getApplicationContext(), uri)) {
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Document ids here take the form "volume:relative path". Example:
                    // "primary:DCIM/a.jpg" becomes the external storage root plus "/DCIM/a.jpg",
                    // and a non-primary volume "X:b.txt" becomes "/storage/X/b.txt".
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        return "/storage/" + type + "/" + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {

                    // The id is parsed as a long, so a non-numeric download id throws, is caught
                    // below and gives null.
                    final String id = DocumentsContract.getDocumentId(uri);
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    return getDataColumn(ZangiApplication.getContext().getApplicationContext(), contentUri, null, null);
                } else if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    Uri contentUri = null;
                    // A media type other than image, video or audio leaves contentUri null, so the
                    // query fails inside getDataColumn and null is returned.
                    switch (type) {
                        case "image":
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "video":
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "audio":
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                    }

                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[] { split[1] };

                    return getDataColumn(ZangiApplication.getContext().getApplicationContext(), contentUri, selection, selectionArgs);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // Paths containing "external_files" are mapped onto the public external directory
                // after removing that segment, without querying the provider.
                if(uri.getPath().contains("external_files")) {
                    File dir = Environment.getExternalStoragePublicDirectory(uri.getPath().replace("/external_files",""));
                    return dir.getPath();
                }else {
                    String getNamePdf =
                            getDataColumn(ZangiApplication.getContext().getApplicationContext(), uri, null, null);

                    // With no "_data" value, the content is copied into TEMP_DIR and the copy's
                    // path is returned instead.
                    if (getNamePdf == null) {
                        String fileName = "";
                        // For this authority the name comes from DISPLAY_NAME and the extension
                        // from the MIME type, appended when the name lacks it. Example: "Report"
                        // with application/pdf becomes "Report.pdf".
                        if (uri.toString().startsWith("content://com.google.android.apps.docs.")) {
                            String mimeType = "";
                            String docType = "";

                            mimeType = ZangiApplication.getContext().getContentResolver().getType(uri);

                            Cursor cursor = ZangiApplication.getContext().getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }

                            if (!TextUtils.isEmpty(mimeType)) {
                                docType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                            }


                            if (!TextUtils.isEmpty(docType) && !TextUtils.isEmpty(fileName) && !fileName.endsWith(docType)) {
                                fileName = fileName + "." + docType;
                            }
                        } else {
                            fileName = uri.getLastPathSegment();
                        }

                        InputStream in = ZangiApplication.getContext().getContentResolver().openInputStream(uri);
                        // getName drops any directory parts of the name, so the copy lands
                        // directly in TEMP_DIR. Example: "a/b/c.txt" is stored as "c.txt",
                        // replacing an existing file of that name.
                        File f = new File(ZangiServiceImpl.TEMP_DIR, new File(fileName).getName());
                        if (in != null) {
                            try {
                                OutputStream out = new FileOutputStream(f);
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                                in.close();
                                out.close();
                            } catch (IOException e) {
                                Logger.warn(logTag,"Error writing " + f, e);
                            }
                            getNamePdf = f.getPath();
                        }
                    }

                    return getNamePdf;
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }catch (Exception ex) {
            Logger.error(logTag,ex.getMessage());
        }

        return result;
    }

    /**
     * Splits at the last dot; because endPos must be above 0, a leading-dot name like ".nomedia"
     * keeps the whole name and an empty type. Example: "photo.tar.gz" gives name "photo.tar" and
     * type "gz".
     */
    public static ZangiFileInfo buildFileInfo(File file) {
        ZangiFileInfo zangiFileInfo = new ZangiFileInfo();
        String fileName = file.getName();
        int endPos = fileName.lastIndexOf(".");
        if (endPos > 0) {
            String finalName = fileName.substring(0, fileName.lastIndexOf("."));
            String finalType = fileName.substring(fileName.lastIndexOf(".") + 1);

            zangiFileInfo.setFileName(finalName);
            zangiFileInfo.setFilePath(file.getPath());
            zangiFileInfo.setFileSize(file.length());
            zangiFileInfo.setFileType(finalType);
        } else {
            zangiFileInfo.setFileName(fileName);
            zangiFileInfo.setFilePath(file.getPath());
            zangiFileInfo.setFileSize(file.length());
            zangiFileInfo.setFileType("");
        }
        return zangiFileInfo;
    }
    /**
     * Reads the "_data" column of the first row only; returns null for no rows, a missing column
     * (getColumnIndexOrThrow throws and is caught) or a failed query. The cursor is closed in
     * every case.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        }catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Calling equals on the constant keeps a URI with a null authority returning false; the three
     * checks route document URIs in getPathFromUri.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Used only by the crop helpers; it is separate from the int codes returned by
     * getImageOrientation.
     */
    public enum ImageOrientation {
        HORIZONTAL,
        VERTICAL,
        SQUARE
    }

    /**
     * Equal width and height fall through both strict comparisons to SQUARE.
     */
    private static ImageUtils.ImageOrientation getBitmapOrientation(Bitmap bitmap) {
        if (bitmap.getWidth() < bitmap.getHeight())
            return ImageUtils.ImageOrientation.VERTICAL;

        if (bitmap.getWidth() > bitmap.getHeight())
            return ImageUtils.ImageOrientation.HORIZONTAL;

        return ImageUtils.ImageOrientation.SQUARE;
    }

    /**
     * Fills a canvas enlarged by the extra sizes with the given color and draws the bitmap offset
     * by half of each extra, centering it. Example: 300x200 with extras 100 and 100 lands at (50,
     * 50) on 400x300. A negative extra shrinks the canvas and clips the bitmap, and a non-positive
     * result size makes createBitmap throw.
     */
    private static Bitmap addBorder(Bitmap bitmap, int color, int extraWidth, int extraHeight) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + extraWidth, bitmap.getHeight() + extraHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        canvas.drawBitmap(bitmap, extraWidth / 2, extraHeight / 2, null);

        return result;
    }

    /**
     * Bitmaps under 500 px wide are padded to width x height using the top-left pixel color, or
     * defaultColor when that pixel is 0. Wider landscape images are center-cropped to 16:11 and
     * drawn into width x height. Wider square or portrait images become a square whose side is the
     * bitmap width, taken from a centered band; width and height are ignored in that case.
     */
    public static Bitmap cropToRect(Bitmap bitmap, int width, int height, int defaultColor) {
        if (bitmap == null)
            return null;

        int destinationWidth = 0;
        int destinationHeight = 0;
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        boolean isHighResolution = (bitmap.getWidth() >= 500);

        ImageOrientation orientation = getBitmapOrientation(bitmap);

        switch (orientation) {
            case HORIZONTAL:
                destinationWidth = width;
                destinationHeight = height;

                if (isHighResolution) {
                    // Division happens before multiplication, so the crop is slightly narrower
                    // than an exact 16:11. Example: 1600x900 gives (900 / 11) * 16 = 81 * 16 =
                    // 1296, which fits, so the height stays 900 and the crop starts at x = (1600 -
                    // 1296) / 2 = 152.
                    sourceWidth = (bitmap.getHeight() / 11) * 16;
                    if (sourceWidth <= bitmap.getWidth()) {
                        sourceHeight = bitmap.getHeight();
                    } else {
                        sourceWidth = bitmap.getWidth();
                        sourceHeight = (bitmap.getWidth() / 16) * 11;
                    }
                } else {
                    int pixelColor = bitmap.getPixel(0, 0);
                    return addBorder(bitmap, pixelColor != 0 ? pixelColor : defaultColor, width - sourceWidth, height - sourceHeight);
                }

                break;

            case SQUARE:
            case VERTICAL:
                if (isHighResolution) {
                    destinationWidth = bitmap.getWidth();
                    destinationHeight = destinationWidth;
                    sourceHeight = destinationHeight;
                } else {
                    int pixelColor = bitmap.getPixel(0, 0);
                    return addBorder(bitmap, pixelColor != 0 ? pixelColor : defaultColor, width - sourceWidth, height - sourceHeight);
                }

                break;
        }

        // Equal margins on both sides center the source rectangle; dxx and dyy are the right and
        // bottom edges, not sizes.
        int dx = (bitmap.getWidth()-sourceWidth)/2;
        int dxx = bitmap.getWidth() - dx;

        int dy = (bitmap.getHeight()-sourceHeight)/2;
        int dyy = bitmap.getHeight() - dy;

        Rect outRect = new Rect(0, 0, destinationWidth, destinationHeight);
        Bitmap rb = Bitmap.createBitmap(destinationWidth, destinationHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rb);

        final Paint paint = new Paint();
        final Rect src = new Rect(dx, dy, dxx, dyy);
        final RectF dst = new RectF(outRect);

        paint.setAntiAlias(true);

        // The channels are split out of the constant by shifts and masks for the background fill;
        // the opaque rectangle drawn next covers the whole canvas anyway.
        final int shadowColor = 0x0E195941;
        canvas.drawARGB(shadowColor>>24, (shadowColor>>16)&0xFF, (shadowColor>>8)&0xFF, shadowColor&0xFF);

        final int color = 0xFF424242;
        paint.setColor(color);

        canvas.drawRect(dst, paint);

        // SRC_IN keeps the bitmap only where the destination already has alpha, so the previously
        // drawn shape acts as the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, outRect, paint);

        return rb;
    }

    /**
     * Landscape images are center-cropped to 16:11 into width x height. Square images use the
     * whole bitmap, and the output becomes width x width. Portrait images are center-cropped to
     * 12:16 into widthVertical x heightVertical. Corners are rounded with roundRadius through the
     * SRC_IN mask.
     */
    public static Bitmap cropRoundedRect(Bitmap bitmap, int width, int height, int widthVertical, int heightVertical, int roundRadius) {
        if (bitmap == null)
            return null;

        int destinationWidth = 0;
        int destinationHeight = 0;
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        ImageOrientation orientation = getBitmapOrientation(bitmap);
        switch (orientation) {
            case HORIZONTAL:
                destinationWidth = bitmap.getHeight() / 11 * 16;
                if (destinationWidth <= bitmap.getWidth()) {
                    destinationHeight = bitmap.getHeight();
                } else {
                    destinationWidth = bitmap.getWidth();
                    destinationHeight = bitmap.getWidth() / 16 * 11;
                }

                break;

            case SQUARE:
                destinationWidth = sourceWidth;
                destinationHeight = sourceHeight;
                // Replacing height with width forces a square output for square sources.
                height = width;

                break;

            case VERTICAL:
                // Example: 900x1600 gives 900 / 12 * 16 = 1200, which fits, so the width stays 900
                // and the crop starts at y = (1600 - 1200) / 2 = 200.
                destinationHeight = bitmap.getWidth() / 12 * 16;
                if (destinationHeight <= bitmap.getHeight()) {
                    destinationWidth = bitmap.getWidth();
                } else {
                    destinationHeight = bitmap.getHeight();
                    destinationWidth = bitmap.getHeight() / 16 * 12;
                }

                width = widthVertical;
                height = heightVertical;
                break;
        }

        int dx = (sourceWidth-destinationWidth)/2;
        int dxx = sourceWidth - dx;

        int dy = (sourceHeight-destinationHeight)/2;
        int dyy = sourceHeight - dy;

        Rect outRect = new Rect(0, 0, width, height);
        Bitmap rb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rb);

        final Paint paint = new Paint();
        final Rect src = new Rect(dx, dy, dxx, dyy);
        final RectF dst = new RectF(outRect);

        paint.setAntiAlias(true);

        // A zero color clears to fully transparent, so pixels outside the rounded corners stay
        // transparent.
        final int shadowColor = 0x00;
        canvas.drawARGB(shadowColor>>24, (shadowColor>>16)&0xFF, (shadowColor>>8)&0xFF, shadowColor&0xFF);

        final int color = 0xFF424242;
        paint.setColor(color);

        canvas.drawRoundRect(dst, roundRadius, roundRadius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, outRect, paint);

        return rb;
    }

    /**
     * Takes the centered square with side equal to the shorter dimension and rounds its corners by
     * 5 percent of that side, with a minimum of 5 px. Example: 1000x600 gives side 600, source x
     * from 200 to 800 and radius 30.
     */
    public static Bitmap cropRoundedSquare(Bitmap bitmap,
                                           int offset ) {
        if (bitmap == null)
            return null;

        int dx;
        int dxx;
        int dy;
        int dyy;
        int dim;

        if (bitmap.getWidth() > bitmap.getHeight() ) {
            // bitmap wider than tall, crop horizontally
            dim = bitmap.getHeight();
            dx = (bitmap.getWidth()-bitmap.getHeight())/2;
            dxx = bitmap.getHeight()+dx;
            dy=0;
            dyy=bitmap.getHeight();
        } else {
            dim = bitmap.getWidth();
            // bitmap taller than wide
            dy = (bitmap.getHeight()-bitmap.getWidth())/2;
            dyy = bitmap.getWidth()+dy;
            dx=0;
            dxx=bitmap.getWidth();
        }
        Bitmap rb = Bitmap.createBitmap( dim, dim,
                Bitmap.Config.ARGB_8888); // new bitmap
        Canvas canvas = new Canvas(rb);

        final Paint paint = new Paint();
        final Rect dst = new Rect(0, 0, dim , dim );
        final Rect src = new Rect( dx, dy, dxx, dyy);
        final RectF rectF = new RectF(dst);

        final int roundFactor = dim * 5/100;
        // Converts the integer radius to float by way of its decimal text.
        final float roundPx = Float.parseFloat(String.valueOf(Math.max(roundFactor,5))); // radius for corners
        paint.setAntiAlias(true);

        final int shadowColor = 0x00;
        canvas.drawARGB(shadowColor>>24, (shadowColor>>16)&0xFF, (shadowColor>>8)&0xFF, shadowColor&0xFF);

        final int color = 0xFF424242;
        paint.setColor(color);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, src, dst, paint);

        return rb;
    }

    /**
     * A zero-saturation color matrix gives luminance-weighted gray; the result is a new ARGB_8888
     * bitmap and the source is left unchanged.
     */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return result;
    }

    /**
     * Byte limits: 1048576 is 1 MiB, 1258291 is 1.2 MiB rounded down, 5242880 is 5 MiB and
     * 52428800 is 50 MiB. They are mutable statics, and compressAndSaveImage reads
     * mediumSizeFileLimit.
     */
    public static Long smallSizeFileLimit = 1048576L;
    public static Long mediumSizeFileLimit = 1258291L;

    public static Long largeSizeFileLimit = 5242880L;
    public static Long maxFileSize = 52428800L;


    /**
     * JPEG quality used by writeBitmapToFile for every non-PNG output; PNG output ignores it.
     */
    public static Integer jpegQuality = 75;

    /**
     * Appends the extension when the path lacks it, guesses the MIME type from the URL's extension
     * and shows a chooser only when the file exists; nothing happens for a null activity.
     */
    public static void openFile(final String fileUrl, String extension,
                                Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = fileUrl;
        if (!TextUtils.isEmpty(extension) && !TextUtils.isEmpty(fileUrl)
                && !fileUrl.endsWith(extension)) {
            url = fileUrl + "." + extension;
        }
        File file = new File(url);
        Uri path = Uri.fromFile(file);
        String extension1 = MimeTypeMap
                .getFileExtensionFromUrl(path.toString());
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension1);
        if (extension1.equalsIgnoreCase("") || mimeType == null) {
            // if there is no extension or there is no definite mimetype
            // still try to open the file
            mimeType = "text/*";
        }
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Uri uri = null;
        try {
            if (file.exists()) {
                uri = Uri.fromFile(file);
            }
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        }

        if (uri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, mimeType);
            activity.startActivity(Intent.createChooser(intent, activity
                    .getApplicationContext().getString(R.string.choose_an_application)));
        }
    }

    /**
     * Builds the path from SIM_FILES_DIR plus the stored file name and passes the type as the
     * extension, so openFile re-adds it. Example: name "report" and type "pdf" open SIM_FILES_DIR
     * + "report.pdf". A null info or type does nothing.
     */
    public static void openFileInfo(final String fileUrl, ZangiFileInfo fileInfo,
                                    Activity activity) {
        if (activity == null) {
            return;
        }
        if (fileInfo != null && fileInfo.getFileType() != null) {
            openFile(ZangiServiceImpl.SIM_FILES_DIR + fileInfo.getFileName(), fileInfo.getFileType(), activity);
        }
    }

    /**
     * An empty name or "def" returns null. Decoding uses sample 8 for lower quality, otherwise 2,
     * and tries three sources in order: the name as a path, BACKGROUNDS_DIR under the density
     * folder, then the density-specific asset folder. A missing asset throws, is logged and gives
     * null.
     */
    public static Bitmap loadBackground(String fileName, boolean lowerQuality) {
        Bitmap rb = null;
        try {
            if ((fileName.length() > 0) && !(fileName.equals("def"))) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The cache size is read only for the debug log and does not affect decoding.
                Integer cacheSize = ZangiEngine.getInstance().getZangiConfigurationService().getInt("IMAGE_CACHE_SIZE", 0);
                Logger.debug(logTag,"!!!!!cacheSize="+cacheSize);
                if (lowerQuality) {
                    options.inSampleSize = 8;
                }
                else {
                    options.inSampleSize = 2;
                }

                rb = BitmapFactory.decodeFile(fileName, options);
                if (rb == null) {
                    rb = BitmapFactory.decodeFile(ZangiServiceImpl.BACKGROUNDS_DIR + getDensityName() + "/" + fileName, options);
                }
                if (rb == null) {
                    float density = ZangiApplication.getContext().getResources().getDisplayMetrics().density;
                    AssetManager assetManager = ZangiApplication.getInstance().getAssets();

                    // Uses the same thresholds as getDensityName, so the asset folder matches the
                    // BACKGROUNDS_DIR subfolder tried above.
                    if (density >= 3.0) {
                        rb = BitmapFactory.decodeStream(assetManager.open("backgrounds_xxhdpi/" + fileName), null, options);
                    } else if (density >= 2.0) {
                        rb = BitmapFactory.decodeStream(assetManager.open("backgrounds_xhdpi/" + fileName), null, options);
                    } else {
                        rb = BitmapFactory.decodeStream(assetManager.open("backgrounds_hdpi/" + fileName), null, options);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(logTag,ex.getMessage());
        }

        return rb;
    }
    /**
     * Densities of 3.0 and above give "xxhdpi", 2.0 and above "xhdpi", and everything lower,
     * including below 1.5, "hdpi".
     */
    public static String getDensityName () {
        double density = ZangiApplication.getContext().getResources().getDisplayMetrics().density;
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        return "hdpi";
    }

    /**
     * Decodes only the header; an undecodable file leaves outMimeType null, so contains throws, is
     * caught and gives false. Only MIME types containing "jpeg" or "png" count, so GIF or WebP
     * files return false.
     */
    public static boolean isImageFile(String path) {
        if (StringUtils.isNullOrEmpty(path))
            return false;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outMimeType.contains("jpeg") || options.outMimeType.contains("png"))
                return true;

            return false;
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        return false;
    }

    /**
     * A size of 0 means the shorter side. The centered square region of the source is scaled into
     * size x size and masked by a circle of radius size / 2. Example: 800x600 with size 0 uses
     * side 600 and source rect (100, 0, 700, 600).
     */
    public static Bitmap toCircle(Bitmap bitmap, int size) {
        if (bitmap == null)
            return null;

        if (size == 0)
            size = Math.min(bitmap.getWidth(), bitmap.getHeight());

        int radius = size / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final int color = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);
        final int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final Rect src = new Rect((bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, (bitmap.getWidth() + side) / 2, (bitmap.getHeight() + side) / 2);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, rect, paint);

        return output;
    }



    /**
     * The nested finally blocks close both streams even when a read or write throws; an existing
     * destination is truncated.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies the pixels into a memory-mapped temp file of rowBytes * height bytes, recycles the
     * source, then allocates a fresh bitmap with the same config and copies the pixels back. The
     * source is always recycled once the copy succeeds, so callers must keep only the returned
     * bitmap. An IOException before that point returns the original bitmap.
     */
    public static Bitmap copyBitmapViaFile(Bitmap bitmap) {
        Bitmap result = bitmap;

        try {
            String fileName = ZangiServiceImpl.TEMP_DIR + File.separator + "temp.tmp";
            File file = new File(fileName);

            RandomAccessFile randomFile = new java.io.RandomAccessFile(file, "rw");

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap.Config config = bitmap.getConfig();

            FileChannel channel = randomFile.getChannel();
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height);

            bitmap.copyPixelsToBuffer(map);
            // recycle the source bitmap, this will be no longer used.
            bitmap.recycle();
            // Create a new bitmap to load the bitmap again. Probably the memory will be available.
            bitmap = null;
            System.gc();
            bitmap = Bitmap.createBitmap(width, height, config);
            result = bitmap;
            map.position(0);
            // load it back from temporary

            bitmap.copyPixelsFromBuffer(map);
            channel.close();

            // close the temporary file and channel , then delete that also

            randomFile.close();
            file.delete();
        } catch (FileNotFoundException ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        } catch (IOException ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        }

        return result;
    }

    /**
     * Halves the image first, so the result is half the input's size, and returns null for a
     * factor below 1. It then runs a horizontal and a vertical pass with a triangular kernel of
     * radius factor, weights 1 up to factor + 1 and back down, clamping at the edges and keeping
     * each pixel's alpha.
     */
    public static Bitmap blurBitmap(Bitmap bitmap1, int factor) {
        bitmap1 = Bitmap.createScaledBitmap(bitmap1,  bitmap1.getWidth() / 2, bitmap1.getHeight() / 2, true);

        if (factor < 1) return null; // Quit if invalid blur factor
        int w = bitmap1.getWidth();
        int h = bitmap1.getHeight();

        int[] pix = new int[w * h];

        Logger.error("pix", w + " " + h + " " + pix.length);
        bitmap1.getPixels(pix, 0, w, 0, 0, w, h);
        int wm = w-1;
        int hm = h-1;
        int wh = w*h;
        int div = factor + factor + 1;

        // Init vars
        int r[]=new int[wh];
        int g[]=new int[wh];
        int b[]=new int[wh];
        int rsum, gsum, bsum, x, y, i, p, yp, yi, yw;
        int vmin[] = new int[Math.max(w,h)];

        // (div + 1) / 2 squared equals (factor + 1) squared, which is the sum of the kernel
        // weights. Example: factor 2 gives div 5, weights 1, 2, 3, 2, 1 summing to 9, and divsum
        // (6 >> 1)^2 = 9.
        int divsum = (div+1)>>1;
        divsum *= divsum;

        // Lookup table that turns a weighted channel sum into its average by dividing by divsum,
        // which avoids a division per pixel.
        int dv[] = new int[256*divsum];
        for (i=0;i<256*divsum;i++)
            dv[i]=(i/divsum);

        // Calculation of horizontal pixel values
        yw=yi=0;
        int stack[][]=new int[div][3];
        int r1 = factor + 1;
        int routsum,goutsum,boutsum;
        int rinsum,ginsum,binsum;
        int stackpointer;
        int stackstart;
        int sir[];      //an array of the rgb values of the kernel
        int rbs;
        // stack holds the RGB of the pixels in the current window; routsum and rinsum hold the
        // sums of the outgoing and incoming halves, so each step updates the weighted sum in
        // constant time instead of re-summing the kernel.
        for (y = 0; y < h; y++){
            rinsum=ginsum=binsum=
                    routsum=goutsum=boutsum=
                            rsum=gsum=bsum=0;
            //all kernel values along the horizontal axis
            for(i=-factor;i<=factor;i++){
                // Clamps the index to [0, wm], so positions left of the row repeat its first
                // pixel.
                p=pix[yi+Math.min(wm, Math.max(i,0))];
                sir=stack[i+factor];
                sir[0]=(p & 0xff0000)>>16;
                sir[1]=(p & 0x00ff00)>>8;
                sir[2]=(p & 0x0000ff);
                rbs=r1-Math.abs(i);
                rsum+=sir[0] * rbs;
                gsum+=sir[1] * rbs;
                bsum+=sir[2] * rbs;
                if (i>0){
                    rinsum+=sir[0];
                    ginsum+=sir[1];
                    binsum+=sir[2];
                } else {
                    routsum+=sir[0];
                    goutsum+=sir[1];
                    boutsum+=sir[2];
                }
            }
            stackpointer=factor;

            for (x = 0; x < w; x++){
                r[yi]=dv[rsum];
                g[yi]=dv[gsum];
                b[yi]=dv[bsum];

                rsum-=routsum;
                gsum-=goutsum;
                bsum-=boutsum;

                stackstart=stackpointer-factor+div;
                sir=stack[stackstart%div];

                routsum-=sir[0];
                goutsum-=sir[1];
                boutsum-=sir[2];

                // The right-edge lookahead depends only on x, so it is computed on the first row
                // and reused for every later row.
                if(y==0)
                    vmin[x]=Math.min(x+factor+1,wm);
                p=pix[yw+vmin[x]];

                sir[0]=(p & 0xff0000)>>16;
                sir[1]=(p & 0x00ff00)>>8;
                sir[2]=(p & 0x0000ff);

                rinsum+=sir[0];
                ginsum+=sir[1];
                binsum+=sir[2];

                rsum+=rinsum;
                gsum+=ginsum;
                bsum+=binsum;

                stackpointer=(stackpointer+1)%div;
                sir=stack[stackpointer%div];

                routsum+=sir[0];
                goutsum+=sir[1];
                boutsum+=sir[2];

                rinsum-=sir[0];
                ginsum-=sir[1];
                binsum-=sir[2];

                yi++;
            }
            yw+=w;
        }
        //start to do vertical blur here...
        for (x = 0; x < w; x++){
            rinsum=ginsum=binsum=routsum=goutsum=boutsum=rsum=gsum=bsum=0;
            yp=-factor*w;
            for(i=-factor;i<=factor;i++){
                yi=Math.max(0,yp)+x;
                sir=stack[i+factor];
                sir[0]=r[yi];
                sir[1]=g[yi];
                sir[2]=b[yi];
                rbs=r1-Math.abs(i);
                rsum+=r[yi]*rbs;
                gsum+=g[yi]*rbs;
                bsum+=b[yi]*rbs;
                if (i>0){
                    rinsum+=sir[0];
                    ginsum+=sir[1];
                    binsum+=sir[2];
                } else {
                    routsum+=sir[0];
                    goutsum+=sir[1];
                    boutsum+=sir[2];
                }
                if(i<hm){
                    yp+=w;
                }
            }
            yi=x;
            stackpointer=factor;
            for (y = 0; y < h; y++){
                // Preserve alpha channel and replace RGB values with their average
                pix[yi]=(0xff000000 & pix[yi]) | (dv[rsum]<<16) | (dv[gsum]<<8) | dv[bsum];

                rsum-=routsum;
                gsum-=goutsum;
                bsum-=boutsum;

                stackstart=stackpointer-factor+div;
                sir=stack[stackstart%div];

                routsum-=sir[0];
                goutsum-=sir[1];
                boutsum-=sir[2];

                if(x==0) {
                    // Stores row offsets, already multiplied by w, computed on the first column
                    // and reused for all columns.
                    vmin[y]=Math.min(y+r1,hm)*w;
                }
                p=x+vmin[y];

                sir[0]=r[p];
                sir[1]=g[p];
                sir[2]=b[p];

                rinsum+=sir[0];
                ginsum+=sir[1];
                binsum+=sir[2];

                rsum+=rinsum;
                gsum+=ginsum;
                bsum+=binsum;

                stackpointer=(stackpointer+1)%div;
                sir=stack[stackpointer];

                routsum+=sir[0];
                goutsum+=sir[1];
                boutsum+=sir[2];

                rinsum-=sir[0];
                ginsum-=sir[1];
                binsum-=sir[2];

                yi+=w;
            }
        }
        Logger.error("pix", w + " " + h + " " + pix.length);
        bitmap1.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap1;
    }

    public static String convertArabicDigits(String input) {

        char[] pattern = new char[input.length()];

        for(int i=0;i<input.length();i++) {

            char input1 = input.charAt(i);

            if ((int)input1 >= 0x0660 && (int)input1 <= 0x0669) {
                // arabic 0 to 9

                input1 = (char)((int)input1 - 0x0660 + '0');

            }

            if ((int)input1 >= 0x06F0 && (int)input1 <= 0x06F9) {
                // persian and urdu 0 to 9

                input1 = (char)((int)input1 - 0x06F0 + '0');

            }

            pattern[i] = input1;

        }

        return new String(pattern);
    }

    /**
     * Returns the file only if it exists; a missing file or a failing path lookup both give null.
     */
    public static File getThumbFile(String zangiFileInfoId) {
        try {
            File file = new File(ZangiFilePaths.getThumbPath(zangiFileInfoId));
            return (file.exists()) ? file : null;
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
        }
        return null;
    }

    /**
     * Same pattern as getThumbFile, but using the stored file path for the given name.
     */
    public static File getOriginalFile(String zangiFileInfoName) {
        try {
            File file = new File(ZangiFilePaths.getFilePath(zangiFileInfoName));
            return (file.exists()) ? file : null;
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
        }

        return null;
    }

    /**
     * Returns {width, height minus status bar height} in pixels. Example: 1080x1920 with a 63 px
     * status bar gives {1080, 1857}.
     */
    public static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int[] array = new int[2];
        Point size = new Point();
        display.getSize(size);
        array[0] = size.x;
        array[1] = size.y - getStatusBarHeight();
        return array;
    }

    /**
     * Looks up the platform's own "status_bar_height" dimension and returns 0 when the identifier
     * is not found.
     */
    private static int getStatusBarHeight() {
        int result = 0;
        Resources res = ZangiApplication.getContext().getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns 1 when left is greater, 0 when it is smaller and 2 when they are equal, the same
     * codes getImageOrientation uses for width against height.
     */
    public static int compareInts(int leftOperand, int rightOperand) {
        int answer = 2;
        if (leftOperand>rightOperand){
            answer = 1;
        }
        if (leftOperand<rightOperand){
            answer = 0;
        }

        return answer;
    }
}
