// Stand-in for Lottie's LottieAnimationView (the served 2.8.0 needs AndroidX, which is not served here).
// A plain ImageView that keeps the animation's name and progress but draws no animation (they are decorative).
package com.airbnb.lottie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    private float progress;

    public LottieAnimationView(Context context) {
        super(context);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAnimation(String assetName) {
        progress = 0f;
    }

    public void setAnimation(int rawRes) {
        progress = 0f;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
    }

    public float getProgress() {
        return progress;
    }

    public void playAnimation() {
    }

    public void cancelAnimation() {
    }
}
