/*
 * Supplies the pages of a swipeable full-screen viewer for a list of chat messages: it inflates an
 * image page or a video page for each message and keeps each page's widget holder in a map keyed
 * by message id. instantiateItem builds and wires a page, updateTitle sets the action bar text
 * only for the page in view, and selectPage pauses the video on the current page. File transfer
 * progress reaches a page through BlockCallback listeners, which hop to the UI thread and drive
 * that holder's progress bar, cancel button, play button and retry panel. Tapping a page toggles
 * the action bar and the bottom bar together. setImageLoader must be called before any non-GIF
 * image page is built.
 */
package com.zalrebex.zangi.mediabrowser.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.callbacks.ResultCallback;
import com.zalrebex.zangi.core.gif.FloatRect;
import com.zalrebex.zangi.core.gif.GiphyResult;
import com.zalrebex.zangi.core.model.sms.GifModel;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.ProgressAnimationListener;
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangi.mediabrowser.BottomBar;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.sms.TouchImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.simusamobi.voip.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPagerAdapter extends PagerAdapter {

    /**
     * Host activity; used as the inflater source, the MediaController context, the action bar
     * owner and the thread hop for transfer callbacks.
     */
    private ApplicationGalleryBrowser browser;
    /**
     * Backing list; a page's position is its index here, so getCount and getMessage read it
     * directly.
     */
    private List<ZangiMessage> messages;
    private ViewPager viewPager;
    private LayoutInflater inflater;
    private ActionBar actionBar;
    private BottomBar bottomBar;
    private ImageLoader imageLoader;

    private MediaController mediaController;
    /**
     * Last video holder built by instantiateItem or found by pauseCurrentVideo, so it is not
     * necessarily the page on screen.
     */
    private VideoHolder currentVideo;
    /**
     * Message id to holder for every page built so far; instantiateItem writes it and destroyItem
     * leaves it alone, so rebuilding a page replaces its entry under the same id.
     */
    private Map<String, MediaHolder> holders = new HashMap<String, MediaHolder>();

    public MediaPagerAdapter(ApplicationGalleryBrowser browser, List<ZangiMessage> messages, ViewPager viewPager, ActionBar actionBar, BottomBar bottomBar) {
        this.browser = browser;
        this.messages = messages;
        this.viewPager = viewPager;
        this.actionBar = actionBar;
        this.bottomBar = bottomBar;
        inflater = (LayoutInflater) this.browser.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<ZangiMessage> getMessages() {
        return messages;
    }

    /**
     * Does nothing unless the holder for the current page is a VideoHolder. In that case it hides
     * the controller, pauses the video if it can be paused, shows the play button again and
     * detaches the controller.
     */
    private void pauseCurrentVideo() {
        ZangiMessage currentMessage = getMessage(viewPager.getCurrentItem());
        MediaHolder currentHolder = holders.get(currentMessage.getMsgId());

        if (currentHolder == null || !(currentHolder instanceof VideoHolder)) {
            return;
        }

        // The holder found here can only be a VideoHolder, which instantiateItem builds right
        // after creating mediaController, so the controller calls below have a non-null field to
        // work on.
        currentVideo = (VideoHolder) currentHolder;

        if (mediaController.isShowing()) {
            mediaController.hide();
        }
        if (currentVideo != null && currentVideo.videoView.canPause()) {
            currentVideo.videoView.pause();
            currentVideo.playButton.setVisibility(View.VISIBLE);
            currentVideo.videoView.setMediaController(null);
        }
    }

    /**
     * An index outside the list throws inside get; the exception is caught and logged, and null
     * comes back. For example, position 5 in a list of 3 messages returns null.
     */
    public ZangiMessage getMessage(int position) {
        ZangiMessage message = null;
        try {
            message = messages.get(position);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return message;
    }

    /**
     * Builds a GiphyResult from the current message's remote path, with the GIF and thumbnail
     * paths that GifModel derives from that path, two zero floats and the FloatRect size. It
     * returns null when no message sits at the current position.
     */
    public GiphyResult createMediaAnimation() {
        ZangiMessage message = getMessage(viewPager.getCurrentItem());

        if (message == null)
            return null;


        GiphyResult gif = new GiphyResult(message.getFileRemotePath(),
                GifModel.Companion.getGifPath(message.getFileRemotePath()),
                GifModel.Companion.getThumbnailPath(message.getFileRemotePath()), 0f, 0f,
                FloatRect.Companion.getSize()
        );
        Logger.d("NEW_ANIM", "prepareMediaAnimation TR");
        return gif;
    }

    /**
     * The title is set first, and then any video on the current page is paused.
     */
    public void selectPage(int position) {
        ZangiMessage message = getMessage(position);
        updateTitle(message, position);
        pauseCurrentVideo();
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity, because instantiateItem returns the inflated page view
        // itself as the key object.
        return view == ((RelativeLayout) object);
    }

    public Map<String, MediaHolder> getHolders() {
        return holders;
    }

    /**
     * Builds the page for one message, attaches it to the pager and returns that view as the page
     * key. Message types other than image and video produce no view, and null is returned.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ZangiMessage message = messages.get(position);
        View view = null;

        // THUMB_IMAGE and IMAGE share one layout, and so do THUMB_VIDEO and VIDEO; the thumbnail
        // or full variants differ later only through the message's own checks.
        switch (message.getMsgType()) {
            case THUMB_IMAGE:
            case IMAGE: {
                view = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
                final FullscreenImageHolder holder = new FullscreenImageHolder(view, message.getMsgId());

                // The not-found marker starts hidden; the image loader's failure callback shows it
                // again.
                if (holder.notFoundView.getVisibility() != View.GONE) {
                    holder.notFoundView.setVisibility(View.GONE);
                }

                // A valid GIF plays through Fresco from the thumbnail file derived from the remote
                // path, with autoplay turned on. Any other image goes to the zoomable
                // TouchImageView through imageLoader.
                if (message.isValidGif()) {
                    holder.animatedImage.setVisibility(View.VISIBLE);
                    holder.imageView.setVisibility(View.GONE);
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(ImageRequest.fromFile(new File(ImageUtils.getThumbFile(message.getFileRemotePath()).getAbsolutePath())))
                            .setAutoPlayAnimations(true)
                            .build();
                    holder.animatedImage.setController(controller);
                } else {
                    holder.animatedImage.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    Logger.d("====p ", "adapter load path: " + message);
                    // The drawable argument is handed to the loader along with the callback; the
                    // callback only reveals the not-found view when it fires.
                    imageLoader.displayImage(message, holder.imageView, R.drawable.deletet_file,
                            new ResultCallback() {
                                @Override
                                public void onResult(Object o) {
                                    holder.notFoundView.setVisibility(View.VISIBLE);
                                }
                            });
                }
                // Status -6 shows the retry panel and -5 shows the failed panel. Any other status
                // hides the panel and may hook the page to a transfer still in progress.
                if(message.getMsgStatus() == -6) {
                    holder.showRetryState();
                } else if(message.getMsgStatus() == -5) {
                    holder.showFailedState(message.isIncoming());
                } else {
                    // A progress listener is registered only for a message that has a positive
                    // transfer id and is still being sent; otherwise the page simply shows the
                    // media.
                    if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
                        ZangiEngine.getInstance().getTransferService().setMessageCallback(message,
                                createMediaProgressListener(message, holder, this, browser));
                    }
                    holder.setInfoVisible(false);
                }

                // Both click handlers are set whatever the status, so they are ready if the panel
                // or the cancel button is shown later by a callback.
                holder.setInfoClickListener(message);
                holder.setCancelClickListener(message);

                // Both image views get the same toggle, because whichever one is visible takes the
                // taps.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                holder.animatedImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The tag lets updateFileTransfer find this page again with findViewWithTag, and
                // the map entry gives it the holder.
                holders.put(message.getMsgId(), holder);
                view.setTag(message.getMsgId());
            }
            break;
            case THUMB_VIDEO:
            case VIDEO: {
                view = inflater.inflate(R.layout.layout_fullscreen_video, container, false);
                // Each video page gets a fresh holder and a fresh MediaController. Play listeners
                // read the adapter's mediaController field when clicked, so they use the
                // controller from the most recently built video page.
                currentVideo = new VideoHolder(view, message.getMsgId());
                mediaController = new MediaController(browser);

                // Shows the thumbnail as the VideoView background until playback clears it.
                currentVideo.setThumbnail(message.getThumbPath());
                if (!currentVideo.videoView.isPlaying()) {
                    currentVideo.playButton.setVisibility(View.VISIBLE);
                }
                // Same status handling as for images, except that VideoHolder also hides the play
                // button for status -6 and -5.
                if(message.getMsgStatus() == -6) {
                    currentVideo.showRetryState();
                } else if(message.getMsgStatus() == -5) {
                    currentVideo.showFailedState(message.isIncoming());
                } else {
                    // A thumbnail message or a negative status gets no video path and no play or
                    // completion listener, so its play button has no handler here.
                    if (message.isThumbnailMessage() || message.getMsgStatus() < 0) {
                        if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
                            ZangiEngine.getInstance().getTransferService().setMessageCallback(message,
                                    createMediaProgressListener(message, currentVideo, this, browser));
                        }
                        currentVideo.setInfoVisible(false);
                    } else {
                        currentVideo.setInfoVisible(false);
                        // The path is set only when the local file exists; otherwise the play
                        // listener picks a fallback path at click time.
                        File file = new File(message.getFilePath());
                        if (file.exists()) {
                            currentVideo.videoView.setVideoPath(message.getFilePath());
                        }
                        currentVideo.setPlayClickListener(message);
                        currentVideo.setCompletionListener(message);
                    }
                }

                currentVideo.setInfoClickListener(message);
                currentVideo.setCancelClickListener(message);
                currentVideo.videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

                holders.put(message.getMsgId(), currentVideo);
                view.setTag(message.getMsgId());
            }
            break;
            default:
                break;
        }

        // Runs for every built page, but updateTitle ignores any position other than the current
        // item, so neighbouring pages built ahead of time do not overwrite the title.
        updateTitle(message, position);

        if (view != null) {
            ((ViewPager) container).addView(view);
            // This root listener covers taps that land outside the image or video views, which
            // have their own identical toggles.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        bottomBar.setVisibility(View.GONE);
                    } else {
                        actionBar.show();
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Returning POSITION_NONE for every object makes the ViewPager drop and rebuild all pages on
     * notifyDataSetChanged, so list changes and status changes always show.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Removes the page view from the pager; its holder stays in the holders map.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Creates the transfer listener for one page. Each UI-changing callback is posted to the
     * activity's UI thread and acts only if the holder's id matches the message id, ignoring case.
     * onSuccess does nothing, and onCode only logs.
     */
    private static BlockCallback createMediaProgressListener(final ZangiMessage message,
                                                             final MediaHolder holder,
                                                             final MediaPagerAdapter adapter,
                                                             final Activity activity) {
        return new BlockCallback() {
            @Override
            public void onCode(int type) {
                Logger.d("NEW_ANIM", "prepareMediaAnimation TR");
            }

            @Override
            public void onSuccess() {
            }

            // Each progress value the transfer reports redraws the holder's progress.
            @Override
            public void onCodeWithValue(int type, final long value) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                            Logger.d("NEW_ANIM", "setMediaProgress TR");
                            setMediaProgress(message, holder, value);
                        }
                    }
                });
            }

            // A message callback counts as the transfer having finished.
            @Override
            public void onCodeWithMessage(int type, String mess) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                            Logger.d("NEW_ANIM", "finishMediaProgress TR");
                            finishMediaProgress(message, holder, adapter);
                        }
                    }
                });
            }

            @Override
            public void onError(int type) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                            Logger.d("NEW_ANIM", "failedMedia TR");
                            showMediaError(message, holder);
                        }
                    }
                });
            }
        };
    }

    /**
     * Prepares the page for a transfer that is starting: the progress bar and cancel button are
     * shown, the info panel and (for video) the play button are hidden, and the bar is seeded at
     * 5.
     */
    private static void showProgressStart(Context cont, ZangiMessage message, MediaHolder holder) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }

        if(holder.infoLayout.getVisibility() != View.GONE) {
            holder.infoLayout.setVisibility(View.GONE);
        }

        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
           holder.cancelButton.setVisibility(View.VISIBLE);
        }

        if (message.isVideoMessage()) {
            VideoHolder videoHolder = (VideoHolder) holder;
            if (videoHolder.playButton.getVisibility() != View.GONE) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
        }

        // The starting value matches the floor used by setMediaProgress, so the ring is never
        // drawn empty.
        holder.progressBar.setProgress(5.0F);
    }

    /**
     * Keeps the progress bar and cancel button visible and the video play button hidden on every
     * update, so the page stays right even if it was rebuilt mid-transfer.
     */
    private static void setMediaProgress(ZangiMessage message, MediaHolder holder, long value) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }

        if (message.isVideoMessage()) {
            VideoHolder videoHolder = (VideoHolder) holder;
            if (videoHolder.playButton.getVisibility() != View.GONE) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
        }
        // Values at or below 5 are raised to 5: 3 draws as 5 and 42 draws as 42.
        if (value > 5) {
            holder.progressBar.setProgress(value);
        } else {
            holder.progressBar.setProgress(5.0F);
        }
    }

    /**
     * Fills the bar to 100. A one-shot listener then hides the bar and the cancel button on the
     * next progress change, and restores the play button for video.
     */
    private static void finishMediaProgress(final ZangiMessage message, final MediaHolder holder, MediaPagerAdapter adapter) {
        // Adding the listener only when none is attached stops repeated finish callbacks from
        // stacking listeners on the same bar.
        if (holder.progressBar.getListeners().size() == 0) {
            holder.progressBar.setProgress(100.0F);

            ProgressAnimationListener progressAnimationListener = new ProgressAnimationListener() {
                @Override
                public void onProgressChanged(final float progress) {
                    super.onProgressChanged(progress);
                    // The listener removes itself first, so the hide runs once per finish.
                    holder.progressBar.removeListener(this);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    if (message.isVideoMessage()) {
                        ((VideoHolder) holder).playButton.setVisibility(View.VISIBLE);
                    }
                }
            };
            holder.progressBar.addListener(progressAnimationListener);
        }
    }

    /**
     * Clears all progress UI, stops the bar's animation and then shows the failed panel, which
     * uses download wording for incoming messages and upload wording for outgoing ones.
     */
    private static void showMediaError(ZangiMessage message, MediaHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.stopAnimation();
        holder.cancelButton.setVisibility(View.GONE);
        if (message.isVideoMessage()) {
            ((VideoHolder) holder).playButton.setVisibility(View.GONE);
        }
        holder.showFailedState(message.isIncoming());
    }

    /**
     * Re-attaches transfer progress to the page on screen when a transfer starts for it. It
     * returns early unless the current message has the given id and its page view is present in
     * the pager. The callId parameter is not read.
     */
    public void updateFileTransfer(String messageId, String callId, int fileTransferId) {
        ZangiMessage currentMessage = getMessage(viewPager.getCurrentItem());
        if (currentMessage == null || !currentMessage.getMsgId().equals(messageId)) {
            return;
        }

        View mediaView = viewPager.findViewWithTag(messageId);
        if (mediaView == null) {
            return;
        }

        // The holder is present here, because the tagged view and its map entry are created
        // together in instantiateItem.
        MediaHolder mediaHolder = holders.get(messageId);
        BlockCallback callback = createMediaProgressListener(currentMessage, mediaHolder, this, browser);
        mediaHolder.transferListener = callback;

        // The new transfer id is stored on the message before the progress UI is shown and before
        // the listener is registered with the transfer service.
        currentMessage.setFileTransferId(fileTransferId);
        showProgressStart(browser, currentMessage, mediaHolder);
        ZangiEngine.getInstance().getTransferService().setMessageCallback(currentMessage, callback);
    }


    /**
     * Sets the action bar title for the page at the pager's current position and ignores all other
     * positions.
     */
    private void updateTitle(ZangiMessage message, int position) {
        if (viewPager.getCurrentItem() != position) {
            return;
        }

        // Thumbnail types get a preview title whenever they are incoming. Full types get one only
        // when they are incoming and their status is negative. Every other case sets an empty
        // title.
        switch (message.getMsgType()) {
            case THUMB_IMAGE: {
                if (message != null && message.isIncoming()) {
                    browser.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    browser.getSupportActionBar().setTitle("");
                }
                break;
            }
            case IMAGE: {
                if (message != null && message.isIncoming() && message.getMsgStatus() < 0) {
                    browser.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    browser.getSupportActionBar().setTitle("");
                }
                break;
            }
            case THUMB_VIDEO: {
                if (message != null && message.isIncoming()) {
                    browser.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    browser.getSupportActionBar().setTitle("");
                }
                break;
            }
            case VIDEO: {
                if (message != null && message.isIncoming() && message.getMsgStatus() < 0) {
                    browser.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    browser.getSupportActionBar().setTitle("");
                }
                break;
            }
            default:
                browser.getSupportActionBar().setTitle("");
        }
    }

    /**
     * Holder for an image page: the zoomable static image, the Fresco view for GIFs, and the
     * marker shown when loading fails. Its overrides only defer to MediaHolder.
     */
    public class FullscreenImageHolder extends MediaHolder {
        TouchImageView imageView;
        View notFoundView;
        SimpleDraweeView animatedImage;

        public FullscreenImageHolder(View view, String messageId) {
            super(view, messageId);
            animatedImage = (SimpleDraweeView) view.findViewById(R.id.gallery_animated_image_view);
            imageView = (TouchImageView) view.findViewById(R.id.imgDisplay);
            notFoundView = view.findViewById(R.id.img_not_found);
        }

        @Override
        public void showFailedState(boolean incoming) {
            super.showFailedState(incoming);
        }

        @Override
        public void showRetryState() {
            super.showRetryState();
        }
    }

    /**
     * Holder for a video page; it adds the VideoView and the play button and hides that button
     * whenever the retry or failed panel is shown.
     */
    public class VideoHolder extends MediaHolder {
        public VideoView videoView;
        Button playButton;

        public VideoHolder(View view, String messageId) {
            super(view, messageId);
            videoView = (VideoView) view.findViewById(R.id.video_view_id);
            playButton = (Button) view.findViewById(R.id.play_button_video_view);
        }

        @Override
        public void showFailedState(boolean incoming) {
            playButton.setVisibility(View.GONE);
            super.showFailedState(incoming);
        }

        @Override
        public void showRetryState() {
            playButton.setVisibility(View.GONE);
            super.showRetryState();
        }

        /**
         * BitmapDrawable(path) decodes the file at that path. A null path removes the background,
         * which the play listener does so that the video is not covered. API 16 and later use
         * setBackground; older versions use the deprecated setBackgroundDrawable.
         */
        public void setThumbnail(String path) {
            if (path != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(new BitmapDrawable(path));
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(path));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
            }
        }

        /**
         * When playback ends, the page goes back to its pre-play look: the thumbnail is restored,
         * the controller detached and the play button shown.
         */
        public void setCompletionListener(final ZangiMessage message) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    setThumbnail(message.getThumbPath());
                    videoView.setMediaController(null);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Starting playback clears the thumbnail, attaches the adapter's current controller and
         * hides the play button before calling start.
         */
        public void setPlayClickListener(final ZangiMessage message) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setThumbnail(null);
                    videoView.setMediaController(mediaController);
                    playButton.setVisibility(View.GONE);
                    File videoFile = new File(message.getFilePath());

                    // If the message's own file is missing, the path is rebuilt from the auto-save
                    // folder. For example, id abc with an empty extension on a video gives the
                    // folder followed by abc.mp4; a non-video gives abc.jpg.
                    if (!videoFile.exists()) {
                        String ext = message.getExt();
                        if (TextUtils.isEmpty(ext)) {
                            ext = message.isVideoMessage() ? ".mp4" : ".jpg";
                        }
                        String finalPath = ImageUtils.getAutoSaveFolder() + message.getMsgId() + ext;
                        videoView.setVideoPath(finalPath);
                    }
                    videoView.start();
                }
            });
        }
    }

    /**
     * Shared widgets of both page layouts: the info panel with icon and text, the cancel button
     * and the circular progress bar. Both layouts must contain these ids, because the lookups here
     * are not checked.
     */
    public class MediaHolder {
        String messageId = "";
        LinearLayout infoLayout;
        ImageView infoIcon;
        TextView infoText;
        ImageView cancelButton;
        CircularProgressBar progressBar;
        /**
         * Set by updateFileTransfer to the listener it registers for this page.
         */
        public BlockCallback transferListener;

        public MediaHolder(View view, String messageId) {
            infoLayout = (LinearLayout) view.findViewById(R.id.media_info_layout);
            infoIcon = (ImageView) view.findViewById(R.id.media_info_icon);
            infoText = (TextView) view.findViewById(R.id.media_info_text);
            cancelButton = (ImageView) view.findViewById(R.id.media_cancel_button);
            progressBar = (CircularProgressBar) view.findViewById(R.id.media_progress_bar);
            this.messageId = messageId;
        }

        public String getMessageId() {
            return messageId;
        }

        /**
         * Visibility is written only when it actually changes.
         */
        public void setInfoVisible(boolean b) {
            if (b) {
                if (infoLayout.getVisibility() != View.VISIBLE) {
                    infoLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoLayout.getVisibility() != View.GONE) {
                    infoLayout.setVisibility(View.GONE);
                }
            }
        }

        public void showRetryState() {
            infoIcon.setImageResource(R.drawable.download_full_media_button);
            infoText.setText(R.string.down_lowdata_retry);
            setInfoVisible(true);
        }

        /**
         * Incoming messages get the download icon and the download-failed text; outgoing ones get
         * the upload icon and the upload-failed text. Either way the panel is made visible.
         */
        public void showFailedState(boolean isIncoming) {
            if (isIncoming) {
                infoIcon.setImageResource(R.drawable.download_full_media_button);
                infoText.setText(R.string.down_failed_retry);
            } else {
                infoIcon.setImageResource(R.drawable.upload_full_media_button);
                infoText.setText(R.string.upl_failed_retry);
            }
            setInfoVisible(true);
        }

        /**
         * A tap on the info panel retries the transfer: incoming messages go through onMessageSent
         * and outgoing ones through uploadFile on the transfer service.
         */
        public void setInfoClickListener(final ZangiMessage message) {
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (message.isIncoming()) {
                        NotificationEngine.getInstance().getTransferService().onMessageSent(message);
                    } else {
                        NotificationEngine.getInstance().getTransferService().uploadFile(message);
                    }
                }
            });
        }

        /**
         * Cancelling acts only when the transfer service still holds entries for this message id.
         * The message is then marked failed, saved through the storage service, and the page is
         * switched to the error state.
         */
        public void setCancelClickListener(final ZangiMessage message) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NotificationEngine.getInstance().getTransferService().hasMessagesFor(message.getMsgId())) {
                        message.setStatus(ZangiMessage.STATUS_FAILED);
                        NotificationEngine.getInstance().getStorageService().updateMessage(message);
                        MediaPagerAdapter.showMediaError(message, MediaHolder.this);
                    }
                }
            });
        }
    }
}
