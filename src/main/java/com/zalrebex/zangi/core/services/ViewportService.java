package com.zalrebex.zangi.core.services;

/**
 * Contract for view adjustments. Zoom, offsets, rotation, scale, alpha, blur, brightness,
 * contrast, saturation, sharpness and tint each take an int, and most have a matching reset. reset
 * and apply act on them as a whole.
 */
public interface ViewportService extends ServiceState {
    void setZoom(int value);
    void resetZoom();
    void setOffsetX(int offset);
    void resetOffsetX();
    void setOffsetY(int offset);
    void resetOffsetY();
    void setRotation(int angle);
    void resetRotation();
    void setScale(int level);
    void resetScale();
    void resetAlpha();
    void setAlpha(int value);
    /**
     * Unlike most settings here, blur and brightness have no reset method of their own.
     */
    void setBlur(int value);
    void setBrightness(int value);
    void setContrast(int value);
    void resetContrast();
    void setSaturation(int value);
    void resetSaturation();
    void setSharpness(int value);
    void resetSharpness();
    void setTint(int value);
    void resetTint();
    void reset();
    void apply();
}
