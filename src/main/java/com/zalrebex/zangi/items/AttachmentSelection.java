package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.mute.MuteSetting;

/** One choice in a selection list (e.g. a mute period): its label, the value it stands for, whether chosen. */
public class AttachmentSelection {
    private String path;
    private MuteSetting.MuteType attachment;
    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MuteSetting.MuteType getAttachment() {
        return attachment;
    }

    public void setAttachment(MuteSetting.MuteType attachment) {
        this.attachment = attachment;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
