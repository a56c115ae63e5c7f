/*
 * Supplies the pages of the image-edit ViewPager in one of two modes fixed by the constructor:
 * photo pages with a crop view, a drawing overlay and a caption field, or video pages with a
 * VideoView, a play button and a caption field. The activity pushes its state in through
 * setCurrentPosition, setDrawingMode, setCropMode and setDrawingActions. Because getItemPosition
 * returns POSITION_NONE, each notifyDataSetChanged rebuilds the pages, and instantiateItem
 * reapplies that state to the page at currentPosition. Captions typed on either kind of page are
 * written straight back into the entry objects. Video pages are kept by position so that
 * pauseVideo can find the visible one.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.simusamobi.voip.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageEditPagerAdapter extends PagerAdapter {

    private List<PhotoEntry> photoEntries;
    private List<VideoEntry> videoEntries;
    private ZangiImageEditActivity activity;
    private int currentPosition;
    private boolean drawingMode;
    private boolean cropMode;
    /**
     * Strokes recorded by the activity. Each one keeps the view width it was drawn at, so it can
     * be rescaled when it is replayed.
     */
    private List<DrawingAction> drawingActions;
    /**
     * Reassigned by every photo page that is instantiated, so it holds the caption field of the
     * most recently built page, which need not be the visible one.
     */
    public EditText descriptionEditText;
    private View.OnTouchListener touchListener;
    // -1 when the adapter shows photos, otherwise it shows videos
    private int sourceMode;
    private LayoutInflater layoutInflater;
    /**
     * Set to the last video page built, or to the page that pauseVideo last looked up.
     */
    private VideoPage currentVideoPage;
    /**
     * Keyed by adapter position. When a position is instantiated again, its entry is replaced.
     */
    private Map<Integer, VideoPage> videoPages = new HashMap<>();
    /**
     * A single controller shared by the video pages. It is replaced each time a video page is
     * built, and it is attached to a VideoView only while that view plays.
     */
    private MediaController mediaController;
    private View videoItemView;

    /**
     * Photo mode: a sourceMode of -1 makes getCount, getItem and instantiateItem use photoEntries,
     * and videoEntries stays null.
     */
    public ImageEditPagerAdapter(List<PhotoEntry> photoEntries, ZangiImageEditActivity activity, View.OnTouchListener listener) {
        this.photoEntries = photoEntries;
        this.activity = activity;
        this.touchListener = listener;
        this.sourceMode = -1;
    }

    /**
     * Any sourceMode other than -1 selects videoEntries. The inflater is created only here because
     * only video pages use it.
     */
    public ImageEditPagerAdapter(List<VideoEntry> videoEntries, ZangiImageEditActivity activity, View.OnTouchListener listener, int sourceMode) {
        this.videoEntries = videoEntries;
        this.activity = activity;
        this.touchListener = listener;
        this.sourceMode = sourceMode;
        this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only swaps the list. The pager sees the change after notifyDataSetChanged runs.
     */
    public void setPhotoEntries(List<PhotoEntry> photoEntries) {
        this.photoEntries = photoEntries;
    }

    public void setVideoEntries(List<VideoEntry> videoEntries) {
        this.videoEntries = videoEntries;
    }

    @Override
    public int getCount() {
        return sourceMode == -1 ? photoEntries.size() : videoEntries.size();
    }

    /**
     * POSITION_NONE makes the ViewPager destroy and recreate every page on notifyDataSetChanged.
     * That is how mode and drawing changes reach pages already on screen.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Reads from whichever list the mode selects; callers cast the result to PhotoEntry or
     * VideoEntry.
     */
    public Object getItem(int position) {
        if (sourceMode == -1) {
            return photoEntries.get(position);
        } else {
            return videoEntries.get(position);
        }

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is its own key, because instantiateItem returns the inflated root view.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View item;
        if (sourceMode == -1) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            item = inflater.inflate(R.layout.selected_to_edit_image_layout, container, false);
            final CropImageView cropImageView = (CropImageView) item.findViewById(R.id.image_view);

            descriptionEditText = (EditText) item.findViewById(R.id.description_edit_text);
            final RelativeLayout drawingLayout = (RelativeLayout) item.findViewById(R.id.drawing_layout);
            // Touches on the overlay go to the activity's listener rather than to the image.
            drawingLayout.setOnTouchListener(touchListener);
            final PhotoEntry photoEntry = (PhotoEntry) getItem(position);
            descriptionEditText.setText(photoEntry.getCaption());
            // Each edit writes the caption back into the entry, so a rebuilt page restores it
            // through setText.
            descriptionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    photoEntry.setCaption(s.toString());
                }
            });
            // Hides the caption on the page that is being drawn on or cropped.
            if ((drawingMode || cropMode) && currentPosition == position) {
                descriptionEditText.setVisibility(View.INVISIBLE);
            }
            // The bitmap is decoded off the UI thread with 1920 passed as the scaling bound.
            // Results are posted back through the image view.
            ZangiApplication.getMainExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap bitmap = ImageUtils.loadScaledBitmap(photoEntry.path, 1920);
                        cropImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                cropImageView.setRotatedBitmap(bitmap, activity.rotationAngel);
                                // replay the drawing or restart cropping once the image view is laid out
                                cropImageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (drawingMode && currentPosition == position && drawingActions != null && !drawingActions.isEmpty()) {
                                            int height = cropImageView.getHeight();
                                            int width = cropImageView.getWidth();
                                            for (DrawingAction drawingAction : drawingActions) {
                                                // One overlay view is added per action, sized to the
                                                // image view, so each stroke keeps its own color and
                                                // stroke width.
                                                DrawingImageView drawImageView = new DrawingImageView(activity, drawingAction.color, drawingAction.strokeWidth, new ViewGroup.LayoutParams(width, height));
                                                drawingLayout.addView(drawImageView);
                                                // Strokes are rescaled to the current width. For
                                                // example, a stroke recorded at width 540 and
                                                // replayed on a view 1080 pixels wide gets a scale
                                                // of 2.0.
                                                float scale = (float) width / drawingAction.width;
                                                drawImageView.drawByPath(drawingAction.getPath(), scale);
                                            }
                                        } else if (cropMode && currentPosition == position) {
                                            activity.startCropping(false);
                                        }
                                    }
                                });
                            }
                        });
                    } catch (IOException e) {
                        // If decoding fails, the page stays without an image and no replay or crop
                        // restart happens.
                        e.printStackTrace();
                    }
                }
            });
            container.addView(item);
            // The tag is built from VIEW_PAGE and the position, so the page for a given position
            // can be found by its tag.
            item.setTag(ZangiImageEditActivity.VIEW_PAGE + position);
        } else {
            videoItemView = layoutInflater.inflate(R.layout.selected_to_edit_video_layout, container, false);
            VideoEntry videoEntry = (VideoEntry) this.getItem(position);
            mediaController = new MediaController(activity);
            Bitmap image;
            if (videoEntry != null) {
                // The thumbnail is fetched from the media store by video id, at MINI_KIND size.
                image = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoEntry.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                image = ThumbnailUtils.createVideoThumbnail(videoEntry.path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
            // Each video page overwrites currentVideoPage and is stored by position for later
            // lookup in pauseVideo.
            currentVideoPage = new VideoPage(videoItemView, videoEntry.path);
            currentVideoPage.bindDescription(videoEntry);
            currentVideoPage.setThumbnail(image);
            // A freshly built VideoView is not playing, so the play button starts out visible.
            if (!currentVideoPage.videoView.isPlaying()) {
                currentVideoPage.playButton.setVisibility(View.VISIBLE);
            }
            File file = new File(videoEntry.path);
            // The video path is set here only when the file exists on disk.
            if (file.exists()) {
                currentVideoPage.videoView.setVideoPath(videoEntry.path);
            }
            currentVideoPage.setPlayClickListener(videoEntry.path);
            currentVideoPage.setPlaybackCompletion(image);
            videoPages.put(position, currentVideoPage);
            container.addView(videoItemView);
            item = videoItemView;
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // Both page layouts must have a RelativeLayout root, or this cast throws
        // ClassCastException.
        container.removeView((RelativeLayout) view);
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    public void setDrawingActions(List<DrawingAction> drawingActions) {
        this.drawingActions = drawingActions;
    }

    public void setDrawingMode(boolean drawingMode) {
        this.drawingMode = drawingMode;
    }

    public void setCropMode(boolean cropMode) {
        this.cropMode = cropMode;
    }

    /**
     * Acts only in video mode, where photoEntries is null. It looks up the page at the pager's
     * position, hides the shared controller, and pauses playback when the view allows it. It then
     * shows the play button and detaches the controller until play is pressed again.
     */
    public void pauseVideo(int viewPagerCurrentPosition) {
        if (photoEntries == null) {
            currentVideoPage = videoPages.get(viewPagerCurrentPosition);
            if (mediaController.isShowing()) {
                mediaController.hide();
            }
            if (currentVideoPage != null && currentVideoPage.videoView.canPause()) {
                currentVideoPage.videoView.pause();
                currentVideoPage.playButton.setVisibility(View.VISIBLE);
                currentVideoPage.videoView.setMediaController(null);
            }
        }
    }

    /**
     * Holds the views and file path of one video page, and wires up its caption, thumbnail
     * background, play handling and completion handling.
     */
    public class VideoPage {
        Button playButton;
        EditText videoDescriptionEdit;
        String videoPath;
        VideoView videoView;

        public VideoPage(View view, String videoPath) {
            this.videoPath = videoPath;
            this.videoView = (VideoView) view.findViewById(R.id.video_view);
            this.playButton = (Button) view.findViewById(R.id.play_button_video_view);
            this.videoDescriptionEdit = (EditText) view.findViewById(R.id.description_edit_text_video);
        }

        /**
         * Caption edits are written straight into the given entry.
         */
        public void bindDescription(final VideoEntry videoEntry) {
            videoDescriptionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    videoEntry.setCaption(s.toString());
                }
            });
        }

        /**
         * The thumbnail is drawn as the VideoView background, and null clears it. API 16 and later
         * use setBackground; older versions use setBackgroundDrawable.
         */
        public void setThumbnail(Bitmap thumbnail) {
            if (thumbnail != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    this.videoView.setBackground(new BitmapDrawable(thumbnail));
                } else {
                    this.videoView.setBackgroundDrawable(new BitmapDrawable(thumbnail));
                }
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    this.videoView.setBackground(null);
                } else {
                    this.videoView.setBackgroundDrawable(null);
                }
            }
        }

        /**
         * When playback ends, the page returns to its idle look: the thumbnail is back, the
         * controller is detached and the play button is shown.
         */
        public void setPlaybackCompletion(final Bitmap thumbnail) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setThumbnail(thumbnail);
                    videoView.setMediaController(null);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Clears the thumbnail so the video surface is visible, attaches the shared controller,
         * hides the button and starts playback.
         */
        public void setPlayClickListener(final String path) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setThumbnail((Bitmap) null);
                    videoView.setMediaController(mediaController);
                    playButton.setVisibility(View.GONE);
                    File file = new File(path);
                    if (!file.exists()) {
                        videoView.setVideoPath(path);
                    }
                    videoView.start();
                }
            });
        }
    }
}
