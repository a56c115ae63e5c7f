/*
 * Menu contract with start, pause, show and hide calls, plus a setter for an AttachmentMenu item
 * listener.
 */
package com.zalrebex.zangi.callbacks;

import com.zalrebex.zangi.screens.AttachmentMenu;

public interface MenuController {
    void start();

    void setListener(AttachmentMenu.MenuItemListener listener);

    void pause();

    void hide();

    void show();
}
