/*
 * Describes one GIF with fixed fields, except for the frame, which layout code can replace through
 * setFrame. A null frame passed to a constructor becomes a new zero rectangle, so getFrame is
 * non-null unless setFrame is given null. The int constructor only widens the sizes. The
 * two-argument constructor uses the GIF URL as the thumbnail as well and sets a zero size. The
 * class and FloatRect are both Serializable, so a result can be stored in Serializable extras.
 */
package com.zalrebex.zangi.core.gif;

/** One GIF: its id, full and thumbnail URLs (or local paths), real size and its tile frame in a grid. */
public class GiphyResult implements java.io.Serializable {
    private final String id;
    private final String urlGif;
    private final String urlThumb;
    private final float realWidth;
    private final float realHeight;
    private FloatRect frame;

    public GiphyResult(String id, String urlGif, String urlThumb, float realWidth, float realHeight, FloatRect frame) {
        this.id = id;
        this.urlGif = urlGif;
        this.urlThumb = urlThumb;
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.frame = frame != null ? frame : FloatRect.createDefault();
    }

    public GiphyResult(String id, String urlGif, String urlThumb, int realWidth, int realHeight, FloatRect frame) {
        this(id, urlGif, urlThumb, (float) realWidth, (float) realHeight, frame);
    }

    public GiphyResult(String id, String urlGif) {
        this(id, urlGif, urlGif, 0f, 0f, null);
    }

    public String getId() { return id; }
    public String getUrlGif() { return urlGif; }
    public String getUrlThumb() { return urlThumb; }
    public float getRealWidth() { return realWidth; }
    public float getRealHeight() { return realHeight; }
    public FloatRect getFrame() { return frame; }
    public void setFrame(FloatRect frame) { this.frame = frame; }
}
