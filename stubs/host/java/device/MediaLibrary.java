// Stand-in for the phone's media library (the MediaStore provider, authority media), which Robolectric lacks: the
// files on the device's storage with their kind, album and size in an in-memory SQLite table, answering the
// MediaStore URIs the app queries (external/file, external/images|video|audio/media, each with an id) and the
// OpenableColumns and type of one file, as a file picker's content URI. The host puts a file on the device as the
// camera or a download would (add); observers are told of each change.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import org.robolectric.Robolectric;

public class MediaLibrary extends ContentProvider {
    private SQLiteDatabase db;

    /** Puts the media library in place of the system's for this run. */
    public static MediaLibrary install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaLibrary.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, _size INTEGER, "
                + "mime_type TEXT, media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, "
                + "date_modified INTEGER, datetaken INTEGER, orientation INTEGER DEFAULT 0, duration INTEGER, "
                + "mini_thumb_magic INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    /**
     * A file as the camera, a download or a recording leaves it in the device's storage (DCIM/Camera for photos and
     * videos, Download otherwise): an image of a colour, or bytes for other kinds, by its name's extension. Its uri.
     */
    public Uri add(String name) {
        String mime = mimeType(name);
        boolean camera = mime.startsWith("image/") || mime.startsWith("video/");
        File dir = camera ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = write(new File(dir, name), mime.startsWith("image/") ? MimeTypeMap.getFileExtensionFromUrl(name) : null);
        return scan(file);
    }

    private static String mimeType(String name) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        return mime == null ? "application/octet-stream" : mime;
    }

    /** The media scanner: a file on the device joins the library (its kind by its name). Its uri. */
    private Uri scan(File file) {
        String mime = mimeType(file.getName());
        int type = mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
        String name = file.getName();
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("_size", file.length());
        v.put("mime_type", mime);
        v.put("media_type", type);
        v.put("bucket_id", file.getParentFile().getAbsolutePath().toLowerCase().hashCode());
        v.put("bucket_display_name", file.getParentFile().getName());
        v.put("date_added", now / 1000);
        v.put("date_modified", now / 1000);
        v.put("datetaken", now);
        v.put("duration", type == 2 || type == 3 ? 3000 : null);
        Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), db.insert("files", null, v));
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    /** The file behind a uri of the library. */
    public File file(Uri uri) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return new File(c.getString(0));
        }
    }

    /** MediaStore.scanFile (the framework calls it for a file:// uri handed to the camera). */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.SCAN_FILE_CALL.equals(method)) return null;
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        return out;
    }

    /** Writes an image of 64x48 pixels in a colour from its name (for image formats), else some bytes, to file. */
    public static File write(File file, String imageFormat) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (imageFormat != null) {
                Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.rgb(file.getName().hashCode() & 0xff, 120, 200));
                b.compress("png".equals(imageFormat) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                for (int i = 0; i < 2048; i++) out.write(file.getName().charAt(i % file.getName().length()) + i);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        StringBuilder where = new StringBuilder(selection == null || selection.isEmpty() ? "1" : "(" + selection + ")");
        List<String> p = uri.getPathSegments();
        String kind = p.size() > 1 ? p.get(1) : "file";
        if (kind.equals("images")) where.append(" AND media_type = 1");
        if (kind.equals("audio")) where.append(" AND media_type = 2");
        if (kind.equals("video")) where.append(" AND media_type = 3");
        String last = p.get(p.size() - 1);
        if (last.matches("\\d+")) where.append(" AND _id = ").append(last);
        Cursor c = db.query("files", projection, where.toString(), args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, selection, args);
    }
}
