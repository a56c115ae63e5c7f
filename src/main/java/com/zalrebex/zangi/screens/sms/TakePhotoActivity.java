package com.zalrebex.zangi.screens.sms;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.screens.sms.gallery.a.DestinationType;

import java.io.File;

/**
 * Takes a photo (or video with extra "video") with the camera app into the temp folder and returns its path as the
 * result's data (extra "path").
 */
public class TakePhotoActivity extends AppModeNotifierActivity {
    private static final int REQUEST = 1;
    private static TakePhotoActivity instance;
    private File output;

    public static TakePhotoActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (savedInstanceState != null && savedInstanceState.getString("output") != null) {
            output = new File(savedInstanceState.getString("output"));
            return;
        }
        boolean video = getIntent().getBooleanExtra("video", false);
        File dir = new File(ZangiServiceImpl.TEMP_DIR);
        dir.mkdirs();
        output = new File(dir, "capture_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        // Android 7 to 10 refuse a file uri handed to another app (later ones make it a media store one for this
        // app's target level): there the camera gets one of the app's provider, as the group avatar's camera does
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 30 ? Uri.fromFile(output)
                : FileProvider.getUriForFile(this, "com.simusamobi.voip.provider", output));
        if (capture.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(capture, REQUEST);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST && resultCode == RESULT_OK && output.exists()) {
            setResult(RESULT_OK, new Intent().putExtra("path", output.getAbsolutePath()).setData(Uri.fromFile(output)));
            // the gallery's last step for what was taken: a caption and send (a photo), or the preview (a video)
            Conversation conversation = ZangiEngine.getInstance().getConversationService().getCurrentConversation();
            Bundle bundle = new Bundle();
            bundle.putString(ZangiFileGalleryActivity.TAKEN_MEDIA_PATH, output.getAbsolutePath());
            bundle.putString(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, conversation.getDestinationNumber());
            bundle.putBoolean(ZangiFileGalleryActivity.IS_FOR_GROUP, conversation.isGroup());
            BaseScreenFragment.getNavigator().openGalleryWithOptions(this, getIntent().getBooleanExtra("video", false)
                    ? DestinationType.ADD_DESCRIPTION_TO_VIDEO : DestinationType.ADD_DESCRIPTION_TO_IMAGE, bundle);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (output != null) outState.putString("output", output.getAbsolutePath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }
}
