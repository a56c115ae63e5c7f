/*
 * Draws square file-type icons: a solid background coloured by extension group, with the extension
 * label centred in white on top. One Canvas, TextPaint and bounds Rect are built in the
 * constructor and reused for every icon. Because of that, calls on one instance need to run one at
 * a time.
 */
package com.zalrebex.zangi.screens.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

public class FileExtensionIconRenderer {

    private final TextPaint textPaint;
    private final int tailTextSize;
    private final Rect textBounds = new Rect();
    private final Canvas canvas;

    public FileExtensionIconRenderer(Context context) {
        Resources resources = context.getResources();
        canvas = new Canvas();
        this.textPaint = new TextPaint();
        this.textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        this.textPaint.setColor(0xffffffff);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setAntiAlias(true);

        // Text size in pixels, read from a dimension resource and applied before each measure and
        // draw.
        tailTextSize = resources.getDimensionPixelSize(R.dimen.extension_tail_size);
    }

    public Bitmap createExtensionIcon(final FileExtensionType type, final Context context) {
        // A 35 dp square, for example 105 px at density 3. RGB_565 has no alpha, so the background
        // is fully opaque.
        final int width = DimenUtils.dpToPx(35);
        final int height = width;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        String tail;
        // UNKNOWN and UNSUPPORTED_DOCUMENT are labelled "FILE"; every other type uses its type
        // string.
        if (!type.equals(FileExtensionType.UNKNOWN) && !type.equals(FileExtensionType.UNSUPPORTED_DOCUMENT)) {
            tail = type.getTypeStr();
        } else {
            tail = "FILE";
        }

        Canvas canvas = this.canvas;
        canvas.setBitmap(bitmap);
        canvas.drawColor(getExtensionColor(type, context));

        TextPaint textPaint = this.textPaint;
        textPaint.setTextSize(tailTextSize);
        textPaint.getTextBounds(tail, 0, tail.length(), this.textBounds);
        // The x value is the centre because the paint aligns text to the centre. Moving the
        // baseline down by half the text height centres the glyph box: with height 105 and bounds
        // top -20, bottom 0, the baseline is 52 + 10 = 62.
        canvas.drawText(tail, 0, tail.length(), width / 2, height / 2 + (textBounds.bottom - textBounds.top) / 2, this.textPaint);

        return bitmap;
    }

    /**
     * Groups extensions into three named colours; UNKNOWN, UNSUPPORTED_DOCUMENT and any unlisted
     * type get other_files_color.
     */
    private int getExtensionColor(final FileExtensionType type, Context context) {
        switch (type) {
            case PPT:
            case PPTX:
            case ZIP:
            case RAR:
            case PDF:
                return context.getResources().getColor(R.color.pdf_ppt_pptx_zip_color);
            case DOC:
            case DOCX:
            case TXT:
            case RTF:
                return context.getResources().getColor(R.color.doc_docs_rtf_txt_color);
            case XLS:
            case XLSX:
            case CSV:
            case APK:
            case EXE:
            case DMG:
                return context.getResources().getColor(R.color.csv_xls_xlsx_color);
            case UNSUPPORTED_DOCUMENT:
            case UNKNOWN:
                return context.getResources().getColor(R.color.other_files_color);
            default:
                return context.getResources().getColor(R.color.other_files_color);
        }
    }
}
