package com.zalrebex.zangi.screens.sms.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import backend.Backend;
import com.simusamobi.voip.R;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import device.MediaLibrary;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void photosFilesAndAVoiceMessageAreSentFromTheChat() {
        MediaLibrary media = MediaLibrary.install();
        media.add("cat.jpg");
        media.add("dog.png");
        Device device = new Device().register(backend, "2015550123");
        ShadowZangiWrapper.incomingMessage("12015550999", "hello there");
        device.pass(1000);
        device.openNotification(0);

        // the attachment panel asks for the media permission, then shows the recent photos
        device.tap("open_menu_container_btn");
        device.tap("permission_settings_button");
        device.allow();
        device.settle();
        // The recent photos load asynchronously, so this waits for the strip instead of asserting
        // at once.
        assertTrue(device.until(() -> device.shows("recycler_view")));
        assertFalse(device.shows("permission_view"));

        // the gallery: an album, two photos picked, sent from the edit screen
        device.tap("gallery_floating_btn");
        device.tap("AllPhotos");
        GridView grid = device.current().findViewById(R.id.items_tumbnails_grid);
        // Two thumbnails, one for each file added to the media library before registering.
        assertTrue(device.until(() -> grid.getChildCount() == 2));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        device.settle();
        assertEquals("2/10", device.text("count"));
        device.tap("done_btn");
        // the editor: a stroke drawn on the first photo, undone, drawn again and applied to a new file
        device.tap("image_edit_draw");
        device.press("drawing_layout");
        device.release();
        assertTrue(device.shows("image_edit_undo"));
        device.tap("image_edit_undo");
        assertFalse(device.shows("image_edit_undo"));
        device.press("drawing_layout");
        device.release();
        device.tap("image_edit_done");
        // Only the applied stroke writes a file. The undone one must leave none behind, hence
        // exactly one "edited_" file.
        File[] edited = device.current().getCacheDir().listFiles((d, n) -> n.startsWith("edited_"));
        assertEquals(1, edited.length);
        device.tap("image_edit_send");
        // Both picked photos go out, the edited one and the untouched one.
        assertTrue(device.until(() -> sent().size() == 2));

        // the camera (from the attachment row, opened again: sending closed the panel): the camera app answers with a
        // photo, captioned and sent
        device.tap("open_menu_container_btn");
        device.tap("take_photo_btn");
        device.tap("Take photo title");
        device.allow();
        device.settle();
        device.file(media, "shot.jpg");
        device.type("description_edit_text", "my photo");
        device.tap("image_edit_send");
        assertTrue(device.until(() -> sent().size() == 3));
        List<String> sent = sent();
        for (String m : sent) assertTrue(m, m.contains("\"msgType\":\"IMAGE\"") && m.contains("12015550999"));
        assertTrue(sent.get(2), sent.get(2).contains("my photo"));

        // the panel's other entries (a screen that closed the row leaves its button open: the first tap folds it)
        device.tap("open_menu_container_btn");
        device.tap("open_menu_container_btn");
        device.tap("location_btn");
        assertEquals("MapLocationPicker", device.current().getClass().getSimpleName());
        device.back();
        device.tap("open_menu_container_btn");
        device.tap("open_menu_container_btn");
        device.tap("contact_btn");
        assertTrue(device.shows("recycler_view_send_contact"));
        device.back();

        // the file entry asks the file picker; a document, then an audio file, go up and out with their names
        device.tap("open_menu_container_btn");
        device.tap("open_menu_container_btn");
        device.tap("transfer_functional");
        // The last intent sent outside the app must be the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, device.outside().get(device.outside().size() - 1).getAction());
        device.file(media, "report.pdf");
        device.tap("open_menu_container_btn");
        device.tap("open_menu_container_btn");
        device.tap("transfer_functional");
        device.file(media, "song.mp3");
        assertTrue(device.until(() -> sent().size() == 5));
        sent = sent();
        assertTrue(sent.get(3), sent.get(3).contains("\"msgType\":\"FILE\"") && sent.get(3).contains("\"msg\":\"report.pdf\""));
        assertTrue(sent.get(4), sent.get(4).contains("\"msgType\":\"FILE\"") && sent.get(4).contains("\"msg\":\"song.mp3\""));
        assertTrue(device.shows("report.pdf"));

        // a voice message (the microphone is allowed at the first press): held 2.5 s, it is recorded and sent
        device.press("send_voice");
        device.allow();
        device.release();
        device.press("send_voice");
        device.pass(2500);
        device.release();
        assertTrue(device.until(() -> sent().size() == 6));
        assertTrue(sent().get(5), sent().get(5).contains("\"msgType\":\"VOICE\""));
        // one released at once (a tap, 0.2 s) is too short, one slid left (held 1.5 s) is cancelled and deleted: neither goes out
        // (the mic's pulse runs frames while the finger is down: paused, they take none of the tap's 0.2 s)
        ShadowChoreographer.setPaused(true);
        device.press("send_voice");
        device.pass(200);
        device.release();
        ShadowChoreographer.setPaused(false);
        device.pass(1000);
        assertEquals(6, sent().size());
        device.press("send_voice");
        device.pass(1500);
        // A slide of 150 px to the left while held cancels the recording instead of sending it.
        device.slide(-150);
        device.release();
        device.pass(1000);
        assertEquals(6, sent().size());
        // The cancelled recording's file is deleted as well as not sent.
        assertFalse(new File(BaseScreenFragment.getRecordService().getCurrentPath()).exists());

        // the voice message plays from its row's play button (beside its wave); a second tap pauses it
        android.widget.ListView rows = device.current().findViewById(android.R.id.list);
        // This finds the first shown wave in the list and takes the view beside it as its play
        // button.
        View play = findPlay(rows);
        play.performClick();
        device.pass(500);
        assertFalse(BaseScreenFragment.getRecordService().isPaused());
        // This relies on the row layout: play at child 0, wave at child 1 of the same parent.
        AudioWaveView wave = (AudioWaveView) ((ViewGroup) play.getParent()).getChildAt(1);
        assertTrue(wave.getProgress() > 0); // the played part shows on the wave
        play.performClick();
        device.settle();
        assertTrue(BaseScreenFragment.getRecordService().isPaused());
        // a touch at three quarters of the wave seeks there: played on, it goes on from there
        long at = SystemClock.uptimeMillis();
        // Down and up at the same time and place, at 75% of the width. Progress is then read as a
        // percentage.
        wave.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, wave.getWidth() * 0.75f, 5, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_UP, wave.getWidth() * 0.75f, 5, 0));
        play.performClick();
        // Only 100 ms of play, so progress of at least 75 can only come from the seek.
        device.pass(100);
        assertTrue(String.valueOf(wave.getProgress()), wave.getProgress() >= 75);

        // a video taken with the camera app: previewed, captioned and sent from the preview
        device.tap("open_menu_container_btn");
        device.tap("open_menu_container_btn");
        device.tap("take_photo_btn");
        device.tap("Take video title");
        device.file(media, "clip.mp4");
        device.type("video_desc", "my video");
        device.tap("More options");
        device.tap("Send");
        assertTrue(device.until(() -> sent().size() == 7));
        assertTrue(sent().get(6), sent().get(6).contains("\"msgType\":\"VIDEO\""));

        // received media: a photo, a video and a document come down through their signed URLs into the app's files
        String photo = device.receive(backend, "12015550999", "sun.jpg");
        String video = device.receive(backend, "12015550999", "trip.mp4");
        String doc = device.receive(backend, "12015550999", "notes.pdf");
        // Photo and video files are named by the id returned from receive plus their extension,
        // the document by its own name.
        for (String f : new String[]{photo + ".jpg", video + ".mp4", "notes.pdf"})
            assertTrue(f, device.until(() -> new File(ZangiServiceImpl.SIM_FILES_DIR + f).length() > 0));
        assertTrue(device.until(() -> device.shows("notes.pdf")));
        // a tap on a received row opens it: the document in an app for its type, the video in the media browser
        assertTrue(device.until(() -> tapRow(device, rows, doc)));
        // The document opens through a chooser. The target intent is the one wrapped in
        // EXTRA_INTENT.
        Intent opened = device.outside().get(device.outside().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(opened), opened.getData().getPath().endsWith("/notes.pdf"));
        assertTrue(tapRow(device, rows, video));
        assertTrue(device.shows("video_view_id"));
        device.back();

        // the chat's shared media: its photos and videos, sent and received; one opens full-screen
        device.tap("More options");
        device.tap("Shared media text");
        RecyclerView shared = device.current().findViewById(R.id.items_tumbnails_recycle);
        // Six items: the 2 gallery photos, the camera photo and the camera video sent, plus the
        // received photo and video. Files and voice messages are not counted.
        assertTrue(device.until(() -> shared.getChildCount() == 6));
        shared.getChildAt(0).performClick();
        device.settle();
        assertEquals("ApplicationGalleryBrowser", device.current().getClass().getSimpleName());
        assertTrue(device.shows("imgDisplay"));
        // forward: the picked chat gets the message shown (the newest, a video) again
        device.tap("Forward title");
        device.tap("+12015550999");
        device.tap("sand_button");
        assertTrue(device.until(() -> sent().size() == 8));
        assertTrue(sent().get(7), sent().get(7).contains("\"msgType\":\"VIDEO\""));
        // delete: the other side is told, the chat's stored media lose it and the next one shows; a swipe turns the page
        ViewPager pager = (ViewPager) ((ViewGroup) ((ViewGroup) device.current().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        int stored = ZangiEngine.getInstance().getStorageService().getMediaMessages("12015550999").size();
        device.tap("Delete");
        assertTrue(sent().get(8), sent().get(8).contains("\"msgType\":\"DELETE_MSG\""));
        assertEquals(stored - 1, ZangiEngine.getInstance().getStorageService().getMediaMessages("12015550999").size());
        // From 6 items, one deleted leaves 5.
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(device.shows("imgDisplay"));
        // fingers apart zoom the photo shown in, together out again to the whole photo
        android.widget.ImageView shown = pager.getChildAt(0).findViewById(R.id.imgDisplay);
        float fitted = scaleOf(shown);
        device.pinch("imgDisplay", 2f);
        // A pinch spreading the fingers to twice their distance must zoom in past 1.5 times the
        // fitted scale.
        assertTrue(scaleOf(shown) > fitted * 1.5f);
        device.pinch("imgDisplay", 0.5f);
        // Pinching back to half returns to the fitted scale, within 0.01.
        assertEquals(fitted, scaleOf(shown), 0.01f);
        long t = SystemClock.uptimeMillis();
        // A swipe from x 300 to x 20 in 100 ms moves one page forward, from item 0 to item 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 200, 0));
        device.settle();
        assertEquals(1, pager.getCurrentItem());

        // a video picked from the gallery's video tab (the camera's clip) is sent
        device.back();
        device.back();
        device.tap("open_menu_container_btn");
        device.tap("open_menu_container_btn");
        device.tap("gallery_floating_btn");
        device.tap("Vieo galery");
        device.tap("AllVideos");
        GridView videos = device.current().findViewById(R.id.video_items_tumbnails_grid);
        // the album lists both clips (this device draws no frame of a clip: their rows keep the placeholder)
        assertTrue(device.until(() -> videos.getAdapter().getCount() == 2));
        videos.performItemClick(videos.getChildAt(0), 0, 0);
        device.tap("done_btn");
        device.type("description_edit_text_video", "from the gallery");
        device.tap("image_edit_send");
        // Sent messages 8 and 9 were the forward and the delete, so this video is the tenth.
        assertTrue(device.until(() -> sent().size() == 10));
        String picked = sent().get(9);
        assertTrue(picked, picked.contains("\"msgType\":\"VIDEO\"") && picked.contains("from the gallery"));

        // two photos ticked in the panel's strip (among its videos) go out from the send button
        device.tap("open_menu_container_btn");
        assertTrue(device.shows("recycler_view"));
        RecyclerView strip = device.current().findViewById(R.id.recycler_view);
        // Strip items with a duration label are videos and are skipped. This assumes two photos
        // are among the laid-out children; otherwise getChildAt returns null.
        for (int i = 0, ticked = 0; ticked < 2; i++) {
            View item = strip.getChildAt(i);
            if (item.findViewById(R.id.video_duration_tv) != null) continue;
            item.performClick();
            ticked++;
        }
        device.tap("send_button");
        // Two more images, indices 10 and 11.
        assertTrue(device.until(() -> sent().size() == 12));
        for (String m : sent().subList(10, 12)) assertTrue(m, m.contains("\"msgType\":\"IMAGE\""));
    }

    /** Taps the bubble of the chat's row with that message, scrolled into sight; false while the chat has no such row. */
    private static boolean tapRow(Device device, android.widget.ListView rows, String msgId) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (!((ZangiMessage) rows.getItemAtPosition(i)).getMsgId().equals(msgId)) continue;
            rows.setSelection(i);
            device.settle();
            ((ViewGroup) rows.getChildAt(i - rows.getFirstVisiblePosition())).getChildAt(1).performClick();
            device.settle();
            return true;
        }
        return false;
    }

    /** The messages sent, each once: the app's resender (on the wall clock) may send one again before it sees the server's receipt. */
    private static List<String> sent() {
        java.util.Map<String, String> byId = new java.util.LinkedHashMap<>();
        for (String m : ShadowZangiWrapper.sentMessages()) byId.putIfAbsent(m.replaceAll(".*\"msgId\":\"([^\"]*)\".*", "$1"), m);
        return new java.util.ArrayList<>(byId.values());
    }

    /**
     * Depth-first search for the first shown wave. It returns the view at index 0 of the wave's
     * parent, or null if no wave is shown.
     */
    private static View findPlay(View v) {
        if (v instanceof AudioWaveView && v.isShown()) return ((ViewGroup) v.getParent()).getChildAt(0);
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findPlay(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only the x scale is read. The comparisons assume the photo scales the same on both axes.
     */
    private static float scaleOf(android.widget.ImageView view) {
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        return m[android.graphics.Matrix.MSCALE_X];
    }
}
