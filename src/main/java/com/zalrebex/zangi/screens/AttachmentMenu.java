package com.zalrebex.zangi.screens;

import com.zalrebex.zangi.callbacks.MenuController;

/**
 * Keeps the chat's voice record/playback controller and whether its panel is showing; the states a record can be in
 * (ConversationOptions) and how a record was started (MenuItemListener).
 */
public class AttachmentMenu {

    /** Voice record state of the chat input. */
    public enum ConversationOptions {
        NONE, LOCK, PROCESS
    }

    /** How recording was triggered: not at all, by a tap, or by holding the mic. */
    public enum MenuItemListener {
        NONE, CLICK, HOLD
    }

    private MenuController controller;
    private Object owner;
    private boolean hidden = true;

    /** Binds the controller of a chat screen and shows the panel. */
    public void attach(MenuController controller, Object owner) {
        this.controller = controller;
        this.owner = owner;
        controller.setListener(MenuItemListener.NONE);
        show();
    }

    public Object getOwner() {
        return owner;
    }

    public void show() {
        hidden = false;
        if (controller != null) controller.show();
    }

    public void start() {
        if (controller != null) controller.start();
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Hides the panel and stops its updates. */
    public void hide() {
        hidden = true;
        if (controller != null) controller.pause();
    }
}
