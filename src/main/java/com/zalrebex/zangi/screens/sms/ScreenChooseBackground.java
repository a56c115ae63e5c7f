/*
 * A three-column grid shows the choices in list order: "def" for the plain background, each file
 * in BACKGROUNDS_DIR, and a null entry for the gallery tile. Tapping "def" or a stored path
 * applies it at once. Tapping null opens a picker; onActivityResult copies the picked image into
 * BACKGROUNDS_DIR and applies the copy. apply stores the path either as the
 * DEFAULT_BACKGROUND_PATH preference or through ConversationManager for the number, returns it as
 * the result and finishes.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.ConversationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses a chat background: the plain one, the stored backgrounds, or a picture from the gallery. With an empty
 * number (extra Constants.userIndividualBackgroundAction) it becomes the default of all chats, else that chat's own.
 */
public class ScreenChooseBackground extends AppModeNotifierActivity {
    /**
     * Request code that lets onActivityResult pick out the gallery picker's answer.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Grid positions are indices into this list: with two stored files it holds four entries, and
     * position 3 is the gallery tile.
     */
    private final List<String> choices = new ArrayList<>();
    private String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same extra key brings the number in and carries the chosen path back in the result.
        number = getIntent().getStringExtra(Constants.userIndividualBackgroundAction);
        choices.add("def");
        // listFiles gives null when the folder is missing or unreadable; the grid then shows only
        // the plain and gallery tiles.
        File[] stored = new File(ZangiServiceImpl.BACKGROUNDS_DIR).listFiles(File::isFile);
        if (stored != null) for (File f : stored) choices.add(f.getAbsolutePath());
        choices.add(null);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return choices.size();
            }

            @Override
            public Object getItem(int position) {
                return choices.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView v = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ScreenChooseBackground.this);
                // 110 dp in pixels: at density 2.0 each tile is a 220 px square.
                int size = (int) (110 * getResources().getDisplayMetrics().density);
                v.setLayoutParams(new GridView.LayoutParams(size, size));
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String c = choices.get(position);
                // "def" and the gallery entry get no bitmap; a stored file whose bitmap comes back
                // null falls through to a white tile, as "def" does.
                Bitmap b = c == null || "def".equals(c) ? null : ImageUtils.loadBackground(c, true);
                if (b != null) v.setImageBitmap(b);
                else v.setImageResource(c == null ? android.R.drawable.ic_menu_gallery : android.R.color.white);
                v.setContentDescription(c == null ? getString(R.string.gallery_title) : c);
                return v;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            String c = choices.get(position);
            if (c == null) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            } else {
                apply(c);
            }
        });
        setContentView(grid);
    }

    private void apply(String path) {
        // A null or empty number sets the default for every chat.
        if (number == null || number.isEmpty()) {
            NotificationEngine.getInstance().getConfigurationService().putString("DEFAULT_BACKGROUND_PATH", path);
        } else {
            ConversationManager.INSTANCE.updateChatBackground(path, number);
        }
        setResult(RESULT_OK, new Intent().putExtra(Constants.userIndividualBackgroundAction, path));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled picker or a result with no URI leave the screen open and
        // change nothing.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        File dir = new File(ZangiServiceImpl.BACKGROUNDS_DIR);
        dir.mkdirs();
        // A timestamped name keeps earlier custom pictures, and they show up as stored choices the
        // next time the screen opens.
        File out = new File(dir, "custom_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            // Applied only once the copy is complete, which also closes this screen.
            apply(out.getAbsolutePath());
        } catch (Exception e) {
            // On any failure, including a null input stream, the partial file is removed and
            // nothing is applied.
            out.delete();
        }
    }
}
