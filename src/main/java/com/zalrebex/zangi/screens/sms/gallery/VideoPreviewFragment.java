/*
 * Previews one chosen video and then sends it as a message in the background. setVideoEntry and
 * setHost must be called before the view is created: onCreateView reads the entry's path, and the
 * host supplies the destination number, the group flag and the action-bar setup. loadPreview shows
 * a still thumbnail over the VideoView until play is pressed and restores it when playback ends.
 * The send menu item calls onClose, which checks the file size, builds and sends the message on an
 * executor, and finishes the activity without waiting for the result.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.image.BitmapCache;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.simusamobi.voip.R;

import java.io.File;

public class VideoPreviewFragment extends BaseScreenFragment {

    private VideoView videoView;
    private VideoEntry videoEntry;
    private Button playButton;
    private MediaController mediaController;
    private GalleryCallback host;
    private EditText videoDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_preview_fragment, null);
        setHasOptionsMenu(true);
        videoView = (VideoView) v.findViewById(R.id.picker_video_view);
        playButton = (Button) v.findViewById(R.id.play_button_video_view);
        videoDescription = (EditText) v.findViewById(R.id.video_desc);
        loadPreview(videoEntry.path);
        if(onCreateContactRequested() != null) {
            onCreateContactRequested().setActionBarTitle(R.string.selected_file);
            onCreateContactRequested().setBottomSelectionViewVisibility(false);
        }
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_send_file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            onClose();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onClose() {
        // The description is read here on the UI thread and passed to the task as its second
        // argument, after the destination number.
        final String description = videoDescription.getText().toString();
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... strings) {
                return sendVideo(strings);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                handleResult(aVoid);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected Void sendVideo(String... strings) {
                File f = new File(videoEntry.path);

                long fileSize = f.length();
                // 300 MB limit
                if(fileSize >= 314572800L) {
                    if(getActivity() != null) {
                        // The toast is posted to the UI thread because this code runs on the
                        // executor. It is skipped when the fragment has no activity.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(ZangiApplication.getContext().getString(R.string.file_size_is_too_big));
                            }
                        });
                    }
                    return  null;
                }

                // strings[0] is the destination number and strings[1] the description, in the
                // order given to executeOnExecutor.
                ZangiMessage vi = MessagingService.createVideoMessage(strings[0], videoEntry.path, strings[1], onCreateContactRequested().isForGroup());
                BitmapCache cache =  ImageLoader.getCache();
                // Attaches whatever thumbnail the image cache holds for this path. The whole cache
                // is cleared once the message has been handed over.
                Bitmap bitmap = cache.getBitmapFromCache(videoEntry.path);
                vi.setCachedThumb(bitmap);
                NotificationEngine.getInstance().getMessagingService().sendMediaMessage(vi);
                cache.clearCache();
                return null;
            }

            protected void handleResult(Void v) {
                super.onPostExecute(v);
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), onCreateContactRequested().getDestinationNumber(), description);
        // Runs right after scheduling, so the activity closes while the send is still running.
        getActivity().finish();
    }

    /**
     * Uses the media store's thumbnail for the entry's id when an entry is set, otherwise renders
     * one from the file. The thumbnail becomes the VideoView background, so a still frame shows
     * before playback.
     */
    private void loadPreview(String path) {
        mediaController = new MediaController(getActivity());
        Bitmap bitmap;
        if (videoEntry != null) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), videoEntry.videoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        final Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        // setBackground exists from API 16; older versions use setBackgroundDrawable for the same
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            videoView.setBackground(drawable);
        } else {
            videoView.setBackgroundDrawable(drawable);
        }
        // When playback ends, the thumbnail returns, the controls are detached and the play button
        // reappears, restoring the pre-play look.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(drawable);
                } else {
                    videoView.setBackgroundDrawable(drawable);
                }
                videoView.setMediaController(null);
                playButton.setVisibility(View.VISIBLE);
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });
        videoView.setVideoPath(path);
        // The background is cleared because a VideoView background is drawn over the video and
        // would hide it. The controller is attached only while playing.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
                videoView.setMediaController(mediaController);
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
        });
        // Nothing is playing right after setVideoPath, so the play button is normally shown here.
        if (!videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    public void setVideoEntry(VideoEntry videoEntry) {
        this.videoEntry = videoEntry;
    }

    public void setHost(GalleryCallback host) {
        this.host = host;
    }

    public GalleryCallback onCreateContactRequested() {
        return host;
    }
}
