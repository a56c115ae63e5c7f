/*
 * Provides a seek bar that acts as a color picker. Its track is drawn as a rounded bar with a
 * horizontal eight-color gradient, and it registers itself as its own change listener. When the
 * user drags, the progress value is turned into an opaque RGB color and passed to the
 * ColorChangeListener set through setListener.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zalrebex.zangi.utils.DimenUtils;

public class ColorPaletteSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG_DRAW = "myDrawLogs";
    ColorChangeListener listener;

    public ColorPaletteSeekBar(Context context) {
        super(context);
        initializing();
        setOnSeekBarChangeListener(this);
    }

    public ColorPaletteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializing();
        setOnSeekBarChangeListener(this);
    }

    public ColorPaletteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializing();
        setOnSeekBarChangeListener(this);
    }

    /**
     * All three constructors share this setup. The gradient spans 240dp, MIRROR tiling reflects it
     * on wider tracks, and each of the eight corner radii is 10dp.
     */
    private void initializing() {
        int width = DimenUtils.dpToPx(240);
        Shader shader = new LinearGradient(0, 0, width, 0, new int[]{Color.BLACK, Color.BLUE, Color.GREEN,
                Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE},
                null, Shader.TileMode.MIRROR);
        int def = DimenUtils.dpToPx(10);
        Shape shape = new RoundRectShape(new float[]{def, def, def, def, def, def, def, def}, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
        shapeDrawable.getPaint().setShader(shader);
        this.setProgressDrawable(shapeDrawable);
        // On API 24 only, the track is kept unsplit so the gradient is not cut around the thumb.
        if (Build.VERSION.SDK_INT == 24) {
            setSplitTrack(false);
        }
        // A max of 1791 gives seven 256-step segments covering progress 0 to 1791. The starting
        // value 680 falls in the third segment and does not notify the listener because it is not
        // from the user.
        this.setMax(256 * 7 - 1);
        this.setProgress(680);
    }

    public void setListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls are ignored, so only drags produce colors.
        if (!fromUser) {
            return;
        }
        // each 256-step segment of the progress blends between two palette colors
        int r = 0, g = 0, b = 0;
        if (progress < 256) {
            b = progress;
            g = 0;
            r = 0;
        } else if (progress < 512) {
            // For example, progress 300 gives 300 % 256 = 44, so blue is 212, green is 44 and red
            // is 0.
            b = 256 - progress % 256;
            g = progress % 256;
            r = 0;
        } else if (progress < 768) {
            b = progress % 256;
            g = 255;
            r = 0;
        } else if (progress < 1024) {
            b = 256 - progress % 256;
            g = 256 - progress % 256;
            r = progress % 256;
        } else if (progress < 1280) {
            b = progress % 256;
            g = 0;
            r = 255;
        } else if (progress < 1536) {
            b = 256 - progress % 256;
            g = progress % 256;
            r = 255;
        } else if (progress >= 1792) {
            b = 0;
            g = 0;
            r = 0;
        } else {
            b = progress % 256;
            g = 255;
            r = 255;
        }
        int color = Color.argb(255, r, g, b);
        // listener is used without a null check, so setListener must be called before the user can
        // drag.
        listener.setColorChange(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
