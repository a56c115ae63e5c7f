/*
 * A single sticker: the id and name inherited from StickerBase, plus its own sticker id and label.
 */
package com.zalrebex.zangi.core.model.sticker;

public class Sticker extends StickerBase {

    /**
     * Separate from the inherited id; the two are set independently.
     */
    private int stickerId;
    private String label;

    public int getStickerId() {
        return stickerId;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
