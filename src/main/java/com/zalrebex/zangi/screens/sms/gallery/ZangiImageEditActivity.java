/*
 * Receives the picked photos or videos through intent extras and shows them in a pager, with a
 * horizontal thumbnail strip kept on the same position. Turn, crop and draw each put the screen
 * into an edit state that swaps the tool row for an apply bar. The three state flags and the
 * stroke lists are shared by the click and touch listeners, and Done, Back and a page change all
 * end the edit through cancelEdit. Photos take precedence: if any arrive, videos are ignored;
 * otherwise photos is set to null, and that null marks video mode everywhere else. Send copies the
 * list in use, posts one media message per item from a background executor, then closes this
 * screen and the gallery.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.gallery.a.DestinationType;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ColorChangeListener;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ColorPaletteSeekBar;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropImageView;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingAction;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingImageView;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ImageEditPagerAdapter;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ImageEditRecyclerAdapter;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pictures (or videos) picked in the gallery before they are sent: the user can caption them,
 * turn, crop or draw on a picture, drop one, pick more, and send them all to the conversation.
 * Turning, cropping and drawing work on the current picture; Done writes the result to a new file.
 */
public class ZangiImageEditActivity extends AppModeNotifierActivity implements ColorChangeListener {
    /** Tag prefix of the pager's pages: VIEW_PAGE + position. */
    public static final String VIEW_PAGE = "VIEW_PAGE_";
    /**
     * Request code for addMore's gallery screen; onActivityResult ignores any other.
     */
    private static final int ADD_MORE_REQUEST = 3101;

    /** Turn (degrees) applied to the pictures shown while turning. */
    public int rotationAngel;

    private ViewPager viewPager;
    private RecyclerView recyclerView;
    private ImageEditPagerAdapter pagerAdapter;
    private ImageEditRecyclerAdapter recyclerAdapter;
    private ColorPaletteSeekBar colorBar;
    private View editButtons, applyButtons, undoButton;

    private ArrayList<PhotoEntry> photos;
    private ArrayList<VideoEntry> videos;
    private String destinationNumber;
    private boolean forGroup;

    /**
     * Each flag is set by its own button, and cancelEdit clears all three together;
     * getIsInDrawState treats any of them as editing.
     */
    private boolean isInDrawState, isInCropState, isInRotateState;
    /**
     * Kept parallel with strokeViews: each finished stroke appends one entry to both lists, and
     * undo removes the last entry of both.
     */
    private final List<DrawingAction> drawingActions = new ArrayList<>();
    private final List<DrawingImageView> strokeViews = new ArrayList<>();
    /**
     * The stroke between touch-down and touch-up, null otherwise, so move and up events without a
     * down are ignored.
     */
    private DrawingImageView currentStroke;
    private int drawColor;
    private float strokeWidth;

    public final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.remove_btn) removeCurrentItem();
            else if (id == R.id.image_edit_cancel) onBackPressed();
            else if (id == R.id.image_edit_rotate) startRotating();
            else if (id == R.id.image_edit_crop) {
                // The adapter is switched to crop mode before the frame is enabled on the page
                // view already shown.
                isInCropState = true;
                pagerAdapter.setCropMode(true);
                showEditState(true);
                startCropping(false);
            } else if (id == R.id.image_edit_draw) startDrawing();
            else if (id == R.id.image_edit_undo) undoStroke();
            else if (id == R.id.image_edit_done) applyEdit();
            else if (id == R.id.image_edit_add) addMore();
            else if (id == R.id.image_edit_send) send();
        }
    };

    private final View.OnTouchListener drawTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // When not drawing, the touch is left unhandled so the page behaves as usual.
            if (!isInDrawState) return false;
            ViewGroup layout = (ViewGroup) v;
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Every stroke gets its own overlay view sized to the page, so undo can remove
                    // exactly one stroke.
                    currentStroke = new DrawingImageView(ZangiImageEditActivity.this, drawColor, strokeWidth,
                            new ViewGroup.LayoutParams(layout.getWidth(), layout.getHeight()));
                    layout.addView(currentStroke);
                    currentStroke.touch_start(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (currentStroke != null) currentStroke.touch_move(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    if (currentStroke != null) {
                        // The page size at drawing time is stored with the path, colour and width.
                        drawingActions.add(new DrawingAction(currentStroke.touch_up(), layout.getWidth(), layout.getHeight(),
                                drawColor, strokeWidth, DrawingAction.DrawingActionType.DRAW));
                        strokeViews.add(currentStroke);
                        currentStroke = null;
                        undoButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            // While drawing, every event of the gesture is consumed.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit_activity);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            photos = extras.getParcelableArrayList(ZangiFileGalleryActivity.IMAGE_EDIT_ARRAY_LIST);
            videos = extras.getParcelableArrayList(ZangiFileGalleryActivity.Video_EDIT_ARRAY_LIST);
            destinationNumber = extras.getString(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY);
            forGroup = extras.getBoolean(ZangiFileGalleryActivity.IS_FOR_GROUP, false);
        }
        // With nothing to show, the screen closes at once, before any view or adapter is set up.
        if ((photos == null || photos.isEmpty()) && (videos == null || videos.isEmpty())) {
            finish();
            return;
        }
        // Strokes start in the shared paint's colour at 5 dp wide; the colour bar changes
        // drawColor for later strokes only.
        drawColor = DrawingImageView.getPaint(this).getColor();
        strokeWidth = DimenUtils.dpToPx(5);

        viewPager = (ViewPager) findViewById(R.id.image_edit_pager);
        recyclerView = (RecyclerView) findViewById(R.id.image_edit_recycler);
        colorBar = (ColorPaletteSeekBar) findViewById(R.id.image_edit_color_bar);
        editButtons = findViewById(R.id.image_edit_tools);
        applyButtons = findViewById(R.id.image_edit_apply_bar);
        undoButton = findViewById(R.id.image_edit_undo);
        colorBar.setListener(this);
        int[] buttons = {R.id.image_edit_cancel, R.id.image_edit_rotate, R.id.image_edit_crop, R.id.image_edit_draw,
                R.id.image_edit_undo, R.id.image_edit_done, R.id.image_edit_add, R.id.image_edit_send};
        for (int id : buttons) findViewById(id).setOnClickListener(mClickListener);

        // Photos win when both lists arrive; videos are used only when there are no photos.
        if (photos != null && !photos.isEmpty()) {
            pagerAdapter = new ImageEditPagerAdapter(photos, this, drawTouchListener);
            recyclerAdapter = new ImageEditRecyclerAdapter(this, photos);
        } else {
            // From here on, photos == null is the video-mode test used across the class; the turn,
            // crop and draw tools are hidden for videos.
            photos = null;
            pagerAdapter = new ImageEditPagerAdapter(videos, this, drawTouchListener, 0);
            recyclerAdapter = new ImageEditRecyclerAdapter(this, videos, 0);
            editButtons.setVisibility(View.GONE);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Starts at 0, the pager's first page, and holds the page whose video is paused when
            // another page is selected.
            private int previous;

            @Override
            public void onPageSelected(int position) {
                // Turning the page mid-edit discards the edit.
                if (getIsInDrawState()) cancelEdit();
                pagerAdapter.pauseVideo(previous);
                previous = position;
                pagerAdapter.setCurrentPosition(position);
                recyclerAdapter.setSelectedPosition(position);
                recyclerView.scrollToPosition(position);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(recyclerAdapter);
    }

    public ViewPager getMyViewPager() {
        return viewPager;
    }

    public RecyclerView getMyRecyclerView() {
        return recyclerView;
    }

    public ImageEditRecyclerAdapter getImageEditRecyclerAdapter() {
        return recyclerAdapter;
    }

    /** True while the current picture is being turned, cropped or drawn on. */
    public boolean getIsInDrawState() {
        return isInDrawState || isInCropState || isInRotateState;
    }

    @Override
    public void setColorChange(int color) {
        drawColor = color;
    }

    private View currentPage() {
        // Pages are tagged VIEW_PAGE plus their position; a page not yet created yields null, and
        // callers then skip their work.
        return viewPager.findViewWithTag(VIEW_PAGE + viewPager.getCurrentItem());
    }

    private CropImageView currentImage() {
        View page = currentPage();
        return page == null ? null : (CropImageView) page.findViewById(R.id.image_view);
    }

    /** Shows the crop frame on the current picture; with rebuildPage the pages are made again first. */
    public void startCropping(boolean rebuildPage) {
        // When rebuildPage is true, this only asks the adapter to rebuild its pages and returns.
        if (rebuildPage) {
            pagerAdapter.notifyDataSetChanged();
            return;
        }
        CropImageView image = currentImage();
        if (image != null) image.setCropEnabled(true);
    }

    private void startRotating() {
        isInRotateState = true;
        showEditState(true);
        // Each tap adds 90 degrees, wrapping 270 to 0; the pages are then rebuilt with the current
        // position set.
        rotationAngel = (rotationAngel + 90) % 360;
        pagerAdapter.setCurrentPosition(viewPager.getCurrentItem());
        pagerAdapter.notifyDataSetChanged();
    }

    private void startDrawing() {
        isInDrawState = true;
        pagerAdapter.setDrawingMode(true);
        // The adapter gets the same list that the touch listener appends to.
        pagerAdapter.setDrawingActions(drawingActions);
        showEditState(true);
        colorBar.setVisibility(View.VISIBLE);
    }

    private void undoStroke() {
        if (strokeViews.isEmpty()) return;
        // The last overlay view comes off its page and its recorded action is dropped with it;
        // undo hides itself when nothing is left.
        DrawingImageView last = strokeViews.remove(strokeViews.size() - 1);
        ((ViewGroup) last.getParent()).removeView(last);
        drawingActions.remove(drawingActions.size() - 1);
        if (strokeViews.isEmpty()) undoButton.setVisibility(View.GONE);
    }

    private void showEditState(boolean editing) {
        editButtons.setVisibility(editing ? View.GONE : View.VISIBLE);
        applyButtons.setVisibility(editing ? View.VISIBLE : View.GONE);
        // Undo is hidden on every switch and shown again only when a stroke is finished.
        undoButton.setVisibility(View.GONE);
        findViewById(R.id.image_edit_bottom_bar).setVisibility(editing ? View.GONE : View.VISIBLE);
        View page = currentPage();
        View description = page == null ? null : page.findViewById(R.id.description_edit_text);
        // INVISIBLE rather than GONE keeps the caption's space, so the page layout does not shift.
        if (description != null) description.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
    }

    /** Writes the turned / cropped / drawn-on current picture to a new file and shows it. */
    private void applyEdit() {
        CropImageView image = currentImage();
        // Reached only in photo mode, since the edit tools are hidden for videos.
        PhotoEntry entry = photos.get(viewPager.getCurrentItem());
        Bitmap result = image == null ? null : image.getCroppedBitmap();
        // Strokes are burnt in only in draw state; the copy is mutable, which a Canvas needs.
        if (result != null && isInDrawState && !drawingActions.isEmpty()) {
            result = drawOn(result.copy(Bitmap.Config.ARGB_8888, true), image.getImageBounds());
        }
        if (result != null) {
            // Each apply writes a new JPEG at quality 90 into the cache directory, named by the
            // current time.
            File file = new File(getCacheDir(), "edited_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                result.compress(Bitmap.CompressFormat.JPEG, 90, out);
                // The entry's path is replaced only when no exception was thrown; otherwise the
                // earlier path is kept.
                entry.path = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The edit ends even when no bitmap was made or writing failed.
        cancelEdit();
    }

    /** Draws the strokes (recorded in view coordinates) onto the bitmap shown in bounds. */
    private Bitmap drawOn(Bitmap bitmap, RectF bounds) {
        Canvas canvas = new Canvas(bitmap);
        // Scaling then translating maps a view point p to (p - left) * bitmapWidth / boundsWidth:
        // with left 100, width 500 and a 1000 px bitmap, x 350 lands at 500, the middle.
        canvas.scale(bitmap.getWidth() / bounds.width(), bitmap.getHeight() / bounds.height());
        canvas.translate(-bounds.left, -bounds.top);
        for (DrawingAction action : drawingActions) {
            // A fresh paint per action gives each stroke its own colour and width; the width is
            // scaled with the canvas too.
            Paint paint = DrawingImageView.getPaint(this);
            paint.setColor(action.color);
            paint.setStrokeWidth(action.strokeWidth);
            canvas.drawPath(action.getPath(), paint);
        }
        return bitmap;
    }

    private void cancelEdit() {
        // Resets the turn angle to 0 and forgets recorded strokes; both adapters then rebuild
        // their views.
        isInDrawState = isInCropState = isInRotateState = false;
        rotationAngel = 0;
        drawingActions.clear();
        strokeViews.clear();
        pagerAdapter.setDrawingMode(false);
        pagerAdapter.setCropMode(false);
        colorBar.setVisibility(View.GONE);
        showEditState(false);
        pagerAdapter.notifyDataSetChanged();
        recyclerAdapter.notifyDataSetChanged();
    }

    private void removeCurrentItem() {
        // Items cannot be removed in the middle of an edit.
        if (getIsInDrawState()) return;
        int position = viewPager.getCurrentItem();
        List<?> items = photos != null ? photos : videos;
        if (position < items.size()) items.remove(position);
        if (items.isEmpty()) {
            finish();
            return;
        }
        pagerAdapter.notifyDataSetChanged();
        recyclerAdapter.notifyDataSetChanged();
        // The same position stays selected unless the last item was removed: dropping item 2 of 3
        // selects item 1.
        int selected = Math.min(position, items.size() - 1);
        viewPager.setCurrentItem(selected);
        recyclerAdapter.setSelectedPosition(selected);
    }

    /** Opens the gallery with the current selection; it answers with the new selection. */
    private void addMore() {
        Intent intent = new Intent(this, ZangiFileGalleryActivity.class);
        intent.putExtra(ZangiFileGalleryActivity.DESTINATION_ENUM_KEY,
                photos != null ? DestinationType.SELECT_IMAGE : DestinationType.SELECT_VIDEO);
        intent.putExtra(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, destinationNumber);
        intent.putExtra(ZangiFileGalleryActivity.IS_FOR_GROUP, forGroup);
        // The current list goes along with HAVE_SELECTED_LIST set; onActivityResult takes the
        // returned list as the full new selection.
        intent.putExtra(ZangiFileGalleryActivity.HAVE_SELECTED_LIST, true);
        if (photos != null) {
            intent.putParcelableArrayListExtra(ZangiFileGalleryActivity.IMAGE_EDIT_ARRAY_LIST, photos);
        } else {
            intent.putParcelableArrayListExtra(ZangiFileGalleryActivity.Video_EDIT_ARRAY_LIST, videos);
        }
        startActivityForResult(intent, ADD_MORE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ADD_MORE_REQUEST || resultCode != RESULT_OK || data == null) return;
        ArrayList<PhotoEntry> newPhotos = data.getParcelableArrayListExtra(ZangiFileGalleryActivity.IMAGE_EDIT_ARRAY_LIST);
        ArrayList<VideoEntry> newVideos = data.getParcelableArrayListExtra(ZangiFileGalleryActivity.Video_EDIT_ARRAY_LIST);
        // The lists are refilled in place; a missing or empty result of the current kind leaves
        // them as they were.
        if (photos != null && newPhotos != null && !newPhotos.isEmpty()) {
            photos.clear();
            photos.addAll(newPhotos);
        } else if (photos == null && newVideos != null && !newVideos.isEmpty()) {
            videos.clear();
            videos.addAll(newVideos);
        }
        pagerAdapter.notifyDataSetChanged();
        recyclerAdapter.notifyDataSetChanged();
    }

    /** Sends every picture (or video) with its caption to the conversation, then closes the gallery. */
    private void send() {
        // A pending edit is applied first, so the new file's path is what gets sent.
        if (getIsInDrawState()) applyEdit();
        // Copies are taken on the main thread, so later changes to the lists do not reach the
        // background loop.
        final List<PhotoEntry> photoList = photos == null ? new ArrayList<PhotoEntry>() : new ArrayList<>(photos);
        // Videos are sent only in video mode, matching the photos-first rule.
        final List<VideoEntry> videoList = videos == null || photos != null ? new ArrayList<VideoEntry>() : new ArrayList<>(videos);
        final String number = destinationNumber;
        // Messages are built and sent off the main thread, one per item, photos before videos.
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                for (PhotoEntry item : photoList) {
                    ZangiMessage message = MessagingService.createImageMessage(number, item.path, item.getCaption(), forGroup);
                    NotificationEngine.getInstance().getMessagingService().sendMediaMessage(message);
                }
                for (VideoEntry item : videoList) {
                    ZangiMessage message = MessagingService.createVideoMessage(number, item.path, item.getCaption(), forGroup);
                    NotificationEngine.getInstance().getMessagingService().sendMediaMessage(message);
                }
            }
        });
        // The gallery screen is closed too, and RESULT_OK tells the caller that sending was
        // started.
        ZangiFileGalleryActivity.finishInstance();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back, like the cancel button, first ends an edit without saving it.
        if (getIsInDrawState()) {
            cancelEdit();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pagerAdapter is null when onCreate closed early; only video mode has a video to pause.
        if (pagerAdapter != null && videos != null && photos == null) pagerAdapter.pauseVideo(viewPager.getCurrentItem());
    }
}
