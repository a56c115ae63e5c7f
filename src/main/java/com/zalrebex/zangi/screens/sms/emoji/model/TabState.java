/*
 * Holds one emoji tab's TabType, reported through TabProvider, and optionally a sticker pack and a
 * show flag set by the three-argument constructor.
 */
package com.zalrebex.zangi.screens.sms.emoji.model;

import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.screens.sms.emoji.contract.TabProvider;

public class TabState implements TabProvider {

    private TabType tabType;
    private StickerPack stickerModel;
    private boolean showSticker;

    /**
     * Tabs built this way have no sticker pack, so getSticker returns null and the flag stays
     * false.
     */
    public TabState(TabType tabType) {
        this.tabType = tabType;
    }

    public TabState(TabType tabType, StickerPack stickerModel, boolean showSticker) {
        this.tabType = tabType;
        this.stickerModel = stickerModel;
        this.showSticker = showSticker;
    }

    public StickerPack getSticker() {
        return stickerModel;
    }

    private TabType resolveTabType() {
        return tabType;
    }

    @Override
    public TabType getTabType() {
        return resolveTabType();
    }
}
