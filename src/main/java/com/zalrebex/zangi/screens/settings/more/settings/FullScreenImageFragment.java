/*
 * Shows a profile or group picture full screen, growing it from the rectangle of the view that
 * launched it. The activity's intent supplies that rectangle and one of three image sources: a
 * group file uid, a profile key, or a contact id. loadUserFullPhoto turns the source into a file
 * and sets the bitmap. A one-shot pre-draw listener measures where the image landed and derives
 * the translation and scale back to the start rectangle. runEnterAnimation plays that transform
 * forward, and animateClose plays it backward before running the caller's action. A receiver
 * registered in onCreateView and removed in onDestroy reloads the image when an update for the
 * same key arrives.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.simusamobi.voip.R;

import java.io.File;
import java.io.IOException;

public class FullScreenImageFragment extends BaseScreenFragment {

    /**
     * Black backdrop whose alpha is animated from 0 to 255 on enter and down to 0 on close.
     */
    private ColorDrawable background;
    private ImageView fullScreenImage;
    /**
     * Screen-space rectangle of the launching view, read from the intent extras.
     */
    private int startTop;
    private int startLeft;
    private int startWidth;
    private int startHeight;
    /**
     * Offset and scale that map the laid-out image back onto the start rectangle; they are
     * computed in onPreDraw and reused by both animations.
     */
    private int translateY;
    private int translateX;
    private float scaleXFactor;
    private float scaleYFactor;
    private BroadcastReceiver imageUpdateReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile_full_screen_image_fragment, container, false);
        fullScreenImage = (ImageView) v.findViewById(R.id.full_screen_image);

        Bundle extras = getActivity().getIntent().getExtras();
        // getInt returns 0 for any missing key, so an absent rectangle starts the image at the
        // screen's top-left corner with zero size.
        startTop = extras.getInt("top");
        startLeft = extras.getInt("left");
        startWidth = extras.getInt("width");
        startHeight = extras.getInt("height");

        background = new ColorDrawable(Color.BLACK);

        String profileImageKey = getActivity().getIntent().getStringExtra("com.simusamobi.voip.PROFILE_IMAGE_KEY");
        String fileName = getActivity().getIntent().getStringExtra("FiledUid");
        // Without the extra, contactId is 0.
        Long contactId = getActivity().getIntent().getLongExtra("com.simusamobi.voip.PROFILE_CONTACT_EXT_ID", 0L);
        if (fileName == null) {
            ZangiContact contact;
            // A profile key is treated as a number and used for lookup. Otherwise the contact is
            // found by id and the key comes from its picture suffix.
            if (profileImageKey != null) {
                contact = getContactImporter().getContactByNumber(profileImageKey);
            } else {
                contact = getContactImporter().getContactById(contactId);
                if (contact != null) {
                    profileImageKey = contact.getPpUriSuffix();
                } else {
                    // finish() does not return from this method. With no contact, profileImageKey
                    // stays null, so loadUserFullPhoto returns at once and the rest of setup still
                    // runs.
                    getActivity().finish();
                }
            }
            loadUserFullPhoto(contact, fullScreenImage, profileImageKey, false);
        } else {
            // Group images pass no contact and use the file uid as the key under the group chat
            // directory.
            loadUserFullPhoto(null, fullScreenImage, fileName, true);
        }

        // The receiver captures the profile key, not fileName, so for group images it matches only
        // when a profile key extra was also given.
        final String imageKey = profileImageKey;
        imageUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String imageKeyToUpdate = intent.getStringExtra("com.simusamobi.voip.PROFILE_FULL_IMAGE_KEY");
                // Updates read image.png only, without the avatar fallback, and decode it to the
                // view's measured width.
                if (imageKeyToUpdate.equals(imageKey)) {
                    StringBuilder builder = new StringBuilder(ZangiServiceImpl.PROFILE_PICTURE_DIR);
                    builder.append(imageKeyToUpdate).append("/image.png");
                    Uri uri = Uri.fromFile(new File(builder.toString()));
                    try {
                        Bitmap scaled = ImageUtils.loadBitmapForDisplay(uri.getPath(), fullScreenImage.getMeasuredWidth());
                        fullScreenImage.setImageBitmap(scaled);
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        };
        // Registered on the activity, so it must be unregistered in onDestroy; otherwise the
        // activity keeps a receiver pointing at this fragment.
        getActivity().registerReceiver(imageUpdateReceiver, new IntentFilter("com.simusamobi.voip.UPDATE_PROFILE_FULL_IMAGE"));

        fullScreenImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes it run once, on the first frame after layout,
                // when getWidth and getHeight are no longer 0.
                fullScreenImage.getViewTreeObserver().removeOnPreDrawListener(this);
                int[] screenLocation = new int[2];
                fullScreenImage.getLocationOnScreen(screenLocation);
                // Example: start rectangle at left 40, top 300, size 200x200, and the image laid
                // out at (0, 100) with size 1080x1080. This gives translateX 40, translateY 200,
                // and both scale factors 200/1080 ≈ 0.185.
                translateX = startLeft - screenLocation[0];
                translateY = startTop - screenLocation[1];
                scaleXFactor = (float) startWidth / fullScreenImage.getWidth();
                scaleYFactor = (float) startHeight / fullScreenImage.getHeight();
                runEnterAnimation();
                // Returning true lets this frame draw, with the start transform already applied by
                // runEnterAnimation.
                return true;
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(imageUpdateReceiver);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void animateClose(final Runnable runnable) {
        // Before API 16 the runnable runs at once with no animation, because withEndAction needs
        // that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            runnable.run();
            return;
        }
        TimeInterpolator sDecelerator = new AccelerateInterpolator();
        // Returns the image over 600 ms to the start transform computed in onPreDraw, around the
        // top-left pivot set on entry. The backdrop fades out in 300 ms, half that time.
        fullScreenImage.animate().setDuration(600).scaleX(scaleXFactor).scaleY(scaleYFactor).translationX(translateX)
                .translationY(translateY).setInterpolator(sDecelerator).withEndAction(runnable);

        ObjectAnimator bgAnim = ObjectAnimator.ofInt(background, "alpha", 0);
        bgAnim.setDuration(300);
        bgAnim.start();
    }

    public void runEnterAnimation() {
        // A top-left pivot makes the scale and translation line the image's corner up with the
        // start rectangle's corner.
        fullScreenImage.setPivotX(0);
        fullScreenImage.setPivotY(0);
        // The image starts drawn over the start rectangle and animates to scale 1 with no
        // translation, which is its laid-out position.
        fullScreenImage.setScaleX(scaleXFactor);
        fullScreenImage.setScaleY(scaleYFactor);
        fullScreenImage.setTranslationX(translateX);
        fullScreenImage.setTranslationY(translateY);

        TimeInterpolator sDecelerator = new AccelerateInterpolator();
        fullScreenImage.animate().setDuration(600).scaleX(1).scaleY(1).translationX(0).translationY(0)
                .setInterpolator(sDecelerator);

        // The backdrop fades in over the same 600 ms as the image grows.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(background, "alpha", 0, 255);
        bgAnim.setDuration(600);
        bgAnim.start();
    }

    // Shows the full-size picture: a user's under the profile pictures by its key (the user's number), a group's
    // (by its uid) under the group chats; image.png is the full picture, avatar.png the small one beside it.
    public void loadUserFullPhoto(ZangiContact contact, ImageView imageView, String key, boolean isGroupFile) {
        if (key == null) {
            return;
        }
        // Group uids resolve under the group chat directory and profile keys under the profile
        // picture directory.
        String dir = (isGroupFile ? ZangiServiceImpl.GROUP_CHAT_DIR : ZangiServiceImpl.PROFILE_PICTURE_DIR) + key;
        // Prefers image.png and falls back to avatar.png; if neither exists the view is left
        // unchanged.
        File file = new File(dir, "image.png");
        if (!file.exists()) {
            file = new File(dir, "avatar.png");
        }
        if (!file.exists()) {
            return;
        }
        try {
            // Decoded against the screen width in pixels rather than the view size, because the
            // view may not be measured yet.
            imageView.setImageBitmap(ImageUtils.loadBitmapForDisplay(file.getPath(), getResources().getDisplayMetrics().widthPixels));
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
