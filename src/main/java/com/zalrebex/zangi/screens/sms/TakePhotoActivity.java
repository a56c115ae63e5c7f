package com.zalrebex.zangi.screens.sms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;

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
        boolean video = getIntent().getBooleanExtra("video", false);
        File dir = new File(ZangiServiceImpl.TEMP_DIR);
        dir.mkdirs();
        output = new File(dir, "capture_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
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
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }
}
