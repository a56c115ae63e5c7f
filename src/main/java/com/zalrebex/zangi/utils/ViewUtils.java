/*
 * Static helpers over Android views, many of them several names for one body: the dp converters,
 * the show and hide pairs, the animator factories and the font setters each end in one shared
 * call, so changing that call changes every alias. The two fade helpers cooperate through the
 * view's shared ViewPropertyAnimator and the listener set on it. The animator factories only build
 * ObjectAnimators, which the caller must start.
 */
package com.zalrebex.zangi.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.screens.image.FileExtensionIconRenderer;

import java.util.Locale;

/** View helpers: dp sizes, showing and hiding (plain or faded), small animators, text and button styling. */
public final class ViewUtils {
    /**
     * Length of both fades, in milliseconds.
     */
    private static final long FADE_MILLIS = 200L;
    /**
     * One typeface built once and reused by every font helper and by setPasswordVisible.
     */
    private static final Typeface TEXT_FACE = Typeface.create("sans-serif", Typeface.NORMAL);

    private ViewUtils() {
    }

    // ---- sizes ----

    public static int dpToPx(int dp) { return DimenUtils.dpToPx(dp); }

    public static int dp(int dp) { return DimenUtils.dpToPx(dp); }

    public static int dpToPixels(int dp) { return DimenUtils.dpToPx(dp); }

    public static int toPx(int dp) { return DimenUtils.dpToPx(dp); }

    /**
     * Unlike the int versions, this one is not rounded; with density 2.0, 1.5f gives 3.0f.
     */
    public static float toPx(float dp) { return dp * android.content.res.Resources.getSystem().getDisplayMetrics().density; }

    public static int getActionBarHeight(Context context) {
        // Reads the theme's actionBarSize; when the theme does not set it, the 56dp default below
        // is used.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        try {
            return a.getDimensionPixelSize(0, DimenUtils.dpToPx(56));
        } finally {
            // Recycled in finally so the TypedArray is returned even if the read throws.
            a.recycle();
        }
    }

    public static float interpolate(float from, float to, float fraction) {
        // A fraction outside 0 to 1 extrapolates: from 10 to 20 at 0.25 gives 12.5, at 1.5 gives
        // 25.
        return from + (to - from) * fraction;
    }

    public static float lerp(float from, float to, float fraction) {
        return interpolate(from, to, fraction);
    }

    // ---- visibility ----

    public static void show(View view) { view.setVisibility(View.VISIBLE); }

    public static void showView(View view) { view.setVisibility(View.VISIBLE); }

    public static void hide(View view) { view.setVisibility(View.GONE); }

    public static void hideView(View view) { view.setVisibility(View.GONE); }

    public static void makeGone(View view) { view.setVisibility(View.GONE); }

    /**
     * The flag reads inverted: true hides the view (GONE) and false shows it.
     */
    public static void setVisible(View view, boolean gone) {
        view.setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    public static boolean isVisible(View view) { return view.getVisibility() == View.VISIBLE; }

    /**
     * True for both INVISIBLE and GONE.
     */
    public static boolean isHidden(View view) { return view.getVisibility() != View.VISIBLE; }

    public static void showWithAnimation(View view) {
        // A fully shown view is left alone; a view that is half faded restarts from transparent.
        if (view.getVisibility() == View.VISIBLE && view.getAlpha() == 1f) return;
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // Clearing the listener keeps the end callback left by hideWithAnimation from setting the
        // view GONE when this fade-in ends.
        view.animate().alpha(1f).setDuration(FADE_MILLIS).setListener(null);
    }

    public static void hideWithAnimation(final View view) {
        // Views already INVISIBLE or GONE are not faded.
        if (view.getVisibility() != View.VISIBLE) return;
        view.animate().alpha(0f).setDuration(FADE_MILLIS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // Alpha goes back to 1 so a later plain show() brings the view back opaque rather
                // than invisible.
                view.setAlpha(1f);
                // Drops this listener so later animate() calls on the view do not hide it again
                // when they end.
                view.animate().setListener(null);
            }
        });
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the given view is used, so any view attached to the focused window
        // works; a detached view gives a null token.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---- animators (not started) ----

    public static ObjectAnimator alphaAnimator(View view, float from, float to, long duration) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, from, to).setDuration(duration);
    }

    public static ObjectAnimator createAlphaAnimator(View view, float from, float to, long duration) {
        return alphaAnimator(view, from, to, duration);
    }

    public static ObjectAnimator fadeAlpha(View view, float from, float to, long duration) {
        return alphaAnimator(view, from, to, duration);
    }

    public static ObjectAnimator scaleAnimator(View view, float from, float to, long duration) {
        // Both axes move together, so the view keeps its aspect ratio.
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to)).setDuration(duration);
    }

    public static ObjectAnimator translationXAnimator(View view, float from, float to, long duration) {
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to).setDuration(duration);
    }

    public static ObjectAnimator createTranslationXAnimator(View view, float from, float to, long duration) {
        return translationXAnimator(view, from, to, duration);
    }

    public static ObjectAnimator translateY(View view, float from, float to, int duration) {
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, from, to).setDuration(duration);
    }

    // ---- text ----

    /** The app's text face on a view. */
    public static void applyFont(TextView view) { view.setTypeface(TEXT_FACE); }

    public static void applyStyle(TextView view) { applyFont(view); }

    public static void applyTextStyle(TextView view) { applyFont(view); }

    public static void configureTextView(TextView view) { applyFont(view); }

    public static void setupTextView(TextView view) { applyFont(view); }

    public static void styleTextView(TextView view) { applyFont(view); }

    public static void styleEditText(EditText view) { applyFont(view); }

    public static void configureEditText(EditText view) { applyFont(view); }

    public static void setPasswordVisible(EditText view, boolean visible) {
        // Changing the transformation method moves the cursor, so its position is saved first;
        // with no selection it is -1 and is not restored.
        int cursor = view.getSelectionEnd();
        view.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // Set again so the hidden and the shown states use the same face.
        view.setTypeface(TEXT_FACE);
        // Clamped to the text length in case the transformed text is shorter.
        if (cursor >= 0) view.setSelection(Math.min(cursor, view.length()));
    }

    public static String firstNonEmpty(String first, String second) {
        // A null or empty first value gives second, which may itself be null or empty.
        return first != null && !first.isEmpty() ? first : second;
    }

    /** Puts the rendered (HTML) text in place of the builder's source text. */
    public static void applySpans(StringBuilder builder, Spanned spanned) {
        if (builder == null || spanned == null) return;
        // The builder holds only characters, so the text of the spans is kept but their styling is
        // lost.
        builder.setLength(0);
        builder.append(spanned);
    }

    public static void appendSpanned(StringBuilder builder, Spanned spanned) {
        applySpans(builder, spanned);
    }

    /** A voice message's duration (its text, in milliseconds) as "m:ss". */
    public static void showDuration(String millis, TextView view) {
        long ms;
        try {
            // A null, empty or non-numeric value throws here and the view keeps its old text.
            ms = Long.parseLong(millis == null ? "" : millis.trim());
        } catch (NumberFormatException e) {
            return;
        }
        int seconds = DimenUtils.toSeconds(ms);
        // If toSeconds gives 125, the text is "2:05"; Locale.US keeps the digits ASCII.
        view.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    // ---- buttons, lists, icons ----

    /** A button's background in one colour when enabled and another when disabled. */
    public static void setButtonColors(View button, Context context, int enabledColorRes, int disabledColorRes) {
        // ColorStateList takes the first matching entry: the not-enabled set comes first, and the
        // empty set matches every other state, so it acts as the enabled colour.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        int[] colors = {context.getResources().getColor(disabledColorRes), context.getResources().getColor(enabledColorRes)};
        button.setBackgroundTintList(new ColorStateList(states, colors));
    }

    public static void setButtonBackgroundColors(View button, Context context, int enabledColorRes, int disabledColorRes) {
        setButtonColors(button, context, enabledColorRes, disabledColorRes);
    }

    public static void applyButtonColors(View button, Context context, int enabledColorRes, int disabledColorRes) {
        setButtonColors(button, context, enabledColorRes, disabledColorRes);
    }

    /** Makes a list (inside a scrolling parent) as tall as all its rows. */
    public static void resizeListView(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // Rows get the list's current width with UNSPECIFIED mode; before layout, the width is 0.
        int width = View.MeasureSpec.makeMeasureSpec(Math.max(listView.getWidth(), 0), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row is inflated for each position (no recycled view), so the cost grows with
            // the number of rows.
            View row = adapter.getView(i, null, listView);
            row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) return;
        // Dividers lie only between rows: three rows of 48px with a 2px divider give 3·48 + 2·2 =
        // 148.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void refreshListView(ListView listView) {
        resizeListView(listView);
        // Redraws the rows after the height change.
        listView.invalidateViews();
    }

    /** A file's icon: a tile with its extension. */
    public static void setFileTypeIcon(Context context, ImageView view, FileExtensionType type) {
        // A null type is drawn as UNKNOWN; a new renderer is made on every call.
        view.setImageBitmap(new FileExtensionIconRenderer(context).createExtensionIcon(type == null ? FileExtensionType.UNKNOWN : type, context));
    }

    public static void setFileIcon(Context context, ImageView view, FileExtensionType type) {
        setFileTypeIcon(context, view, type);
    }
}
