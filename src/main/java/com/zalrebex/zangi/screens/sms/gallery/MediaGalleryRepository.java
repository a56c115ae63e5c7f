/*
 * Reads the device's external media store through a content resolver and turns its rows into
 * gallery model objects. One shared instance from getInstance serves three requests: a flat
 * newest-first list of photos and videos, photo albums grouped by bucket, and video albums grouped
 * by bucket. Callers receive the two album lists directly as fields of this object. The photo list
 * is cleared and rebuilt on every request, while the video list is filled once and then reused.
 * Every query closes its cursor in a finally block and skips rows whose file path is null or
 * empty.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.sms.gallery.b.AlbumRepository;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.simusamobi.voip.R;

import java.util.ArrayList;

class MediaGalleryRepository implements AlbumRepository {

    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static MediaGalleryRepository instance;


    /**
     * Columns for loadImageAlbums: bucket id and display name drive the album grouping, and DATA
     * supplies the file path.
     */
    private final static String[] IMAGE_PROJECTION = new String[]{

            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.ORIENTATION};

    private final static String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.MINI_THUMB_MAGIC};


    /**
     * Columns for the combined files query in getAllMedia, where one cursor mixes photos and
     * videos. MEDIA_TYPE decides which model each row becomes, and DURATION is read only for video
     * rows.
     */
    final String[] FILES_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Video.Media.DURATION,
    };


    private MediaGalleryRepository(){

    }

    /**
     * The unlocked null test skips locking once the instance exists. The second test inside the
     * lock stops two threads that both saw null from each building an instance.
     */
    public static AlbumRepository getInstance() {
        if(instance == null) {
            synchronized (MediaGalleryRepository.class) {
                if (instance == null) {
                    instance = new MediaGalleryRepository();
                }

            }
        }
        return instance;
    }




    @Override
    public ArrayList<HasType> getAllMedia() {

        long st=System.currentTimeMillis();

        // The files table holds every media type, so one query returns photos and videos together
        // instead of two cursors that would need merging.
        Uri contentUri = MediaStore.Files.getContentUri("external");
        ArrayList<HasType> items =new ArrayList<>();
        if(!PermissionHelper.checkPermission(ZangiApplication.getContext(), 1007, false, null)){
            return items;
        }

        Cursor cursor;

        // MediaStore uses 1 for images and 3 for videos in MEDIA_TYPE, which matches the two cases
        // of the switch below.
        String select = "media_type=1 OR media_type=3";
        cursor = ZangiApplication.getContext().getContentResolver().query(contentUri, FILES_PROJECTION, select, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        try {
            if (cursor != null) {
                final int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                final int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                final int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                final int typeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                final int bucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                final int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                final int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idIndex);
                    // A column the provider does not return has index -1. In that case the bucket
                    // falls back to -1 and the orientation to 0 instead of failing. Id, date, type
                    // and path are read without such a guard.
                    int bucketId = bucketIndex == -1 ? -1 : cursor.getInt(bucketIndex);
                    int type = cursor.getInt(typeIndex);
                    int orientation = orientationIndex == -1 ? 0 : cursor.getInt(orientationIndex);

                    // DATE_ADDED is stored in seconds, so it is multiplied by 1000 below to give
                    // milliseconds; a stored 5 becomes 5000.
                    long dateTaken = (long) cursor.getLong(dateIndex);

                    String path = cursor.getString(dataIndex);
                    if (path == null || path.length() == 0) {
                        continue;
                    }

                    switch (type) {
                        case 1: {
                            items.add(new PhotoEntry(bucketId, id, dateTaken * 1000, path, orientation));
                            break;
                        }
                        case 3: {
                            long duration=cursor.getLong(durationIndex);
                            VideoEntry videoEntry = new VideoEntry(bucketId, id, dateTaken * 1000, path,duration);
                            items.add(videoEntry);
                            break;
                        }
                    }
                }
            }
            // Logs the elapsed milliseconds of the query and conversion. It sits inside the try,
            // so it is skipped if an exception escapes.
            Logger.debug("____IMAGE_AND_VIDEO___","DURATION = "+(System.currentTimeMillis()-st));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }


    /**
     * Shared album lists handed straight to callers. Each getter synchronizes on its own list.
     */
    private final ArrayList<AlbumEntry> imageAlbums = new ArrayList<>();
    private final ArrayList<VideoFilesFoldersFragment.AlbumEntry> videoAlbums = new ArrayList<>();

    /**
     * Rebuilds imageAlbums from scratch. An "all photos" album with id 0 receives every photo, and
     * one album per bucket id receives that bucket's photos. Rows are sorted by date taken, newest
     * first, so each album is constructed with its newest photo. An exception is logged and
     * swallowed, leaving the albums built so far.
     */
    private void loadImageAlbums() {
        String cameraFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
        SparseArray<AlbumEntry> albumsHash = new SparseArray<>();
        imageAlbums.clear();
        Cursor cursor = null;
        AlbumEntry albumAll = null;
        try {
            // The date here comes from DATE_TAKEN and is stored without scaling, unlike in
            // getAllMedia.
            cursor = MediaStore.Images.Media.query(ZangiApplication.getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "", null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (cursor != null) {
                final int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                final int bucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                final int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                final int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                final int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                final int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                // Records the first bucket found under DCIM/Camera/ so that only one album gets
                // the special placement.
                Integer cameraAlbumId = null;
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idIndex);

                    int bucketId = cursor.getInt(bucketIndex);
                    String bucketName = cursor.getString(bucketNameIndex);
                    String path = cursor.getString(dataIndex);
                    long dateAdded = cursor.getLong(dateAddedIndex);
                    int orientation = cursor.getInt(orientationIndex);
                    if (path == null || path.length() == 0) {
                        continue;
                    }

                    Logger.debug("IZangiGalleryService", " _LOAD_GALLERY_  bucketName = " + bucketName);
                    PhotoEntry photoEntry = new PhotoEntry(bucketId, id, dateAdded, path, orientation);

                    // Created from the first row that has a path, so a store without usable photos
                    // yields no albums at all.
                    if (albumAll == null) {
                        albumAll = new AlbumEntry(0, ZangiApplication.getContext().getResources().getString(R.string.AllPhotos), photoEntry);
                        imageAlbums.add(0, albumAll);
                    }

                    // Later rows of the same bucket reuse its album, so each bucket appears in the
                    // list once.
                    AlbumEntry albumEntry = albumsHash.get(bucketId);
                    if (albumEntry == null) {
                        albumEntry = new AlbumEntry(bucketId, bucketName, photoEntry);
                        albumsHash.put(bucketId, albumEntry);

                        // the first camera album goes right after the "all" album
                        if (cameraAlbumId == null && cameraFolder != null && path != null && path.startsWith(cameraFolder)) {
                            imageAlbums.add(0, albumEntry);
                            cameraAlbumId = bucketId;
                        } else {
                            imageAlbums.add(albumEntry);
                        }
                    }

                    albumAll.addPhoto(photoEntry);
                    albumEntry.addPhoto(photoEntry);
                }
            }
        } catch (Exception e) {
            Logger.error("IZangiGalleryService", "" + e);

        } finally {
            try {
                if (cursor != null) {
                    Logger.error("IZangiGalleryService", "CLOSE DB");
                    cursor.close();
                }
            } catch (Exception e) {
                Logger.error("IZangiGalleryService", "" + e);
            }
        }
    }


    /**
     * Groups videos the same way as loadImageAlbums does photos, with an "all videos" album of id
     * 0 and Movies/Camera/ as the camera folder. It never clears videoAlbums, so it depends on
     * getVideoAlbums calling it only while that list is empty. No sort order is passed, so entries
     * keep the provider's order.
     */
    private void loadVideoAlbums() {
        String cameraFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/Camera/";

        SparseArray<VideoFilesFoldersFragment.AlbumEntry> albumsHash = new SparseArray<>();

        Cursor cursor = null;
        VideoFilesFoldersFragment.AlbumEntry albumAll = null;
        try {
            cursor = MediaStore.Video.query(ZangiApplication.getContext().getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION);
            if (cursor != null) {
                final int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                final int bucketIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                final int bucketNameIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                final int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                final int dateAddedIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

                Integer cameraAlbumId = null;
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idIndex);
                    int bucketId = cursor.getInt(bucketIndex);
                    String bucketName = cursor.getString(bucketNameIndex);
                    String path = cursor.getString(dataIndex);
                    long dateAdded = cursor.getLong(dateAddedIndex);
                    if (path == null || path.length() == 0) {
                        continue;
                    }
                    VideoEntry videoEntry = new VideoEntry(bucketId, id, dateAdded, path);
                    if (albumAll == null) {
                        albumAll = new VideoFilesFoldersFragment.AlbumEntry(0, ZangiApplication.getContext().getResources().getString(R.string.AllVideos), videoEntry);
                        videoAlbums.add(0, albumAll);
                    }

                    VideoFilesFoldersFragment.AlbumEntry albumEntry = albumsHash.get(bucketId);
                    if (albumEntry == null) {
                        albumEntry = new VideoFilesFoldersFragment.AlbumEntry(bucketId, bucketName, videoEntry);
                        albumsHash.put(bucketId, albumEntry);

                        // the first camera album goes right after the "all" album
                        if (cameraAlbumId == null && cameraFolder != null && path != null && path.startsWith(cameraFolder)) {
                            videoAlbums.add(0, albumEntry);
                            cameraAlbumId = bucketId;
                        } else {
                            videoAlbums.add(albumEntry);
                        }
                    }

                    albumAll.addVideo(videoEntry);
                    albumEntry.addVideo(videoEntry);
                }
            }
        } catch (Exception e) {
            Logger.error("IZangiGalleryService", "" + e);

        } finally {
            try {
                if (cursor != null) {
                    Logger.error("IZangiGalleryService", "CLOSE DB");
                    cursor.close();
                }
            } catch (Exception e) {
                Logger.error("IZangiGalleryService", "" + e);
            }
        }
    }

    @Override
    public ArrayList<AlbumEntry> getImageAlbums() {

        // Reloads on every call while holding the list's lock, so concurrent callers wait for the
        // rebuild. The returned list is the same object that the next call clears and refills.
        synchronized (imageAlbums) {
            loadImageAlbums();
            return imageAlbums;
        }
    }

    @Override
    public ArrayList<VideoFilesFoldersFragment.AlbumEntry> getVideoAlbums() {
        // Loads only while the list is empty, so later calls return the cached albums and do not
        // see videos added since then.
        synchronized (videoAlbums) {
            if (videoAlbums.isEmpty()) {
                loadVideoAlbums();
            }
            return videoAlbums;

        }
    }


}
