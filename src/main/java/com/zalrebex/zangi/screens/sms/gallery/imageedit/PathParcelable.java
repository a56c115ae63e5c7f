/*
 * Extends Path so that each moveTo, lineTo and quadTo both draws and appends a step to a flat
 * float array. writeToParcel writes that array out, and the Parcel constructor replays it through
 * the same methods, which rebuilds the record too. addPath() replays another recorded path's steps
 * through a matrix, so the copy is recorded as well, and reset() empties both the path and the
 * record.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Path that remembers the strokes it was built from, so a drawing can be kept in a Parcel and
 * replayed (scaled) on another view or on the full-size bitmap.
 */
public class PathParcelable extends Path implements Parcelable {
    /**
     * Step kinds are stored as floats so they share the array with the coordinates.
     */
    private static final float MOVE = 0, LINE = 1, QUAD = 2;
    // each step: kind followed by its points (x, y pairs)
    private float[] steps = new float[32];
    private int size;

    public PathParcelable() {
    }

    /**
     * A QUAD step takes five floats and any other kind takes three; a kind that is neither QUAD
     * nor MOVE is replayed as a line.
     */
    protected PathParcelable(Parcel in) {
        float[] read = in.createFloatArray();
        for (int i = 0; i < read.length; ) {
            float kind = read[i];
            if (kind == QUAD) {
                quadTo(read[i + 1], read[i + 2], read[i + 3], read[i + 4]);
                i += 5;
            } else {
                if (kind == MOVE) moveTo(read[i + 1], read[i + 2]);
                else lineTo(read[i + 1], read[i + 2]);
                i += 3;
            }
        }
    }

    private void record(float... values) {
        // The array grows to double its size, or to exactly what is needed if that is more, so
        // appends stay cheap on average.
        if (size + values.length > steps.length) {
            float[] bigger = new float[Math.max(steps.length * 2, size + values.length)];
            System.arraycopy(steps, 0, bigger, 0, size);
            steps = bigger;
        }
        System.arraycopy(values, 0, steps, size, values.length);
        size += values.length;
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        record(MOVE, x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        record(LINE, x, y);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        record(QUAD, x1, y1, x2, y2);
    }

    /** Appends the strokes of another recorded path, mapped through the matrix. */
    public void addPath(PathParcelable src, Matrix matrix) {
        for (int i = 0; i < src.size; ) {
            float kind = src.steps[i];
            int count = kind == QUAD ? 4 : 2;
            float[] pts = new float[count];
            // The points are copied out so that mapping them leaves the source's record unchanged.
            System.arraycopy(src.steps, i + 1, pts, 0, count);
            if (matrix != null) matrix.mapPoints(pts);
            if (kind == QUAD) quadTo(pts[0], pts[1], pts[2], pts[3]);
            else if (kind == MOVE) moveTo(pts[0], pts[1]);
            else lineTo(pts[0], pts[1]);
            // Skips the kind float and its points: 3 floats for a move or line, 5 for a quad.
            i += count + 1;
        }
    }

    @Override
    public void reset() {
        super.reset();
        size = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the used part of the array is written, not its spare capacity.
        float[] out = new float[size];
        System.arraycopy(steps, 0, out, 0, size);
        dest.writeFloatArray(out);
    }

    public static final Creator<PathParcelable> CREATOR = new Creator<PathParcelable>() {
        @Override
        public PathParcelable createFromParcel(Parcel in) {
            return new PathParcelable(in);
        }

        @Override
        public PathParcelable[] newArray(int n) {
            return new PathParcelable[n];
        }
    };
}
