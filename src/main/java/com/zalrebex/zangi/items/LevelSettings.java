package com.zalrebex.zangi.items;

/** A font scale level of the font size list, and whether it is the chosen one. */
public class LevelSettings {
    private final float level;
    private final boolean enabled;

    public LevelSettings(float level, boolean enabled) {
        this.level = level;
        this.enabled = enabled;
    }

    public float getLevel() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
