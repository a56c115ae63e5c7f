/*
 * Builds the whole chat layout in code in the constructor, stacking children of this
 * RelativeLayout in z order: background image, dim layer, content column, the visualizer pieces,
 * and last the call-back cover. The column holds the SwipeContainer, which takes the free height,
 * then the bottom sheet (detached from any earlier parent) and the fixed-height panel holder. The
 * chat controller reaches each piece through getters and drives its visibility; the GIF strip,
 * Lottie view, new-message label and removed-from-group bar are made only on first request. Taps
 * go to the delegate, and each call first checks that one is set.
 */
package com.zalrebex.zangi.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.simusamobi.voip.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.gifs.GifLinearLayout;
import com.zalrebex.zangi.screens.widget.VisualizerView;

/**
 * Root view of a chat: the user's background, the message list holder (R.id.conversationLinear2) with its overlays
 * (date label, scroll-down button, new-message info, search bar and contact filter list), the input bottom sheet,
 * the panel holder under it (R.id.bottom_view_fragment_holder), the recording visualizer, the call-back progress
 * cover and the "removed from group" bar. Taps are handed to the delegate.
 */
public class ConversationScreen extends RelativeLayout {

    /**
     * Gets the screen's events: onExtraAction from the jump-to-date button, onSecondaryAction from
     * the search-by-contact button, onContactFilterListShown after the filter list is rebuilt, and
     * the others from the views they are named after.
     */
    public interface ConversationScreenDelegate {
        void onScrollButtonClick();

        void onGoToZangiStoredInfoClick();

        void onExtraAction();

        void onContactFilterListShown();

        void onDeletedFromGroupClick();

        void onSecondaryAction();
    }

    /** The list area; swiping (horizontal drags reaching the list) can be switched off while a panel is open. */
    public static class SwipeContainer extends FrameLayout {
        private boolean swipingEnabled = true;

        public SwipeContainer(Context context) {
            super(context);
        }

        public void setSwipingEnabled(boolean enabled) {
            swipingEnabled = enabled;
        }

        public boolean isSwipingEnabled() {
            return swipingEnabled;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // With swiping off, each event asks the parents not to intercept, so an enclosing view
            // can't take the drag. It is sent on every event, the down event included, because a
            // ViewGroup clears this request at the start of each gesture.
            if (!swipingEnabled && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * May be null; every call site checks it before use.
     */
    private ConversationScreenDelegate delegate;
    private final boolean quickChat;
    /**
     * Chooses the side of the visualizer and the Lottie view: true pins them to the left edge,
     * false to the right.
     */
    private final boolean cancelRight;
    /**
     * May be null; every use in this class checks for that.
     */
    private final ConversationBottomSheet bottomSheet;
    private final ImageView backgroundView;
    private final View transparentLayer;
    private final RelativeLayout contentLayout;
    private final SwipeContainer viewActionsContentView;
    private final FrameLayout bottomViewContainer;
    private final ImageView scrollButton;
    private final TextView dateFooterView;
    private final LinearLayout searchLayout;
    private final TextView searchByContactLayout;
    /**
     * Not final, because destroyOldContactFilterListView replaces it; a reference taken earlier
     * then points to a detached view, so fetch it again through the getter.
     */
    private ListView contactFilterListView;
    private final TextView emptyConvInfo;
    private final LinearLayout emptyPersonalConvInfoContainer;
    private final TextView notStoredInfo;
    private final View visualizerBackground;
    private final VisualizerView visualizerView;
    private final RelativeLayout callBackProgressLayout;
    private final ProgressBar callBackProgressBar;
    private GifLinearLayout gifsLinearLayout;
    private LottieAnimationView lottieAnimationView;
    /**
     * Stays null until getInfoNewMessage first builds it.
     */
    public TextView _infoNewMessage;
    /**
     * Stays null until isVisibleKickBottomLayout(true) first builds it.
     */
    public LinearLayout _kickBottomLayout;

    public ConversationScreen(Context context, boolean quickChat, boolean cancelRight, ConversationBottomSheet bottomSheet) {
        super(context);
        this.quickChat = quickChat;
        this.cancelRight = cancelRight;
        this.bottomSheet = bottomSheet;

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        transparentLayer = new View(context);
        // Alpha 90 of 255, about 35% black, dims the background image while it is shown.
        transparentLayer.setBackgroundColor(Color.argb(90, 0, 0, 0));
        transparentLayer.setVisibility(GONE);
        addView(transparentLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        contentLayout = new RelativeLayout(context);
        contentLayout.setId(R.id.conversation_background); // a new chat's contacts picker goes here
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        viewActionsContentView = new SwipeContainer(context);
        // Height 0 with weight 1 gives the list area the column's height minus the bottom sheet
        // and, when visible, the panel holder.
        column.addView(viewActionsContentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        FrameLayout listHolder = new FrameLayout(context);
        // Added first, so every overlay added after it draws above it, since a FrameLayout stacks
        // later children on top.
        listHolder.setId(R.id.conversationLinear2);
        viewActionsContentView.addView(listHolder, frame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

        // The empty-chat notices sit centered over the list and start hidden until the controller
        // shows one.
        emptyConvInfo = text(context, R.string.no_messages_yet);
        emptyConvInfo.setVisibility(GONE);
        viewActionsContentView.addView(emptyConvInfo, frame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        emptyPersonalConvInfoContainer = new LinearLayout(context);
        emptyPersonalConvInfoContainer.setOrientation(LinearLayout.VERTICAL);
        emptyPersonalConvInfoContainer.addView(text(context, R.string.personal_messages));
        emptyPersonalConvInfoContainer.setVisibility(GONE);
        viewActionsContentView.addView(emptyPersonalConvInfoContainer, frame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        notStoredInfo = text(context, R.string.messages_not_stored_info);
        notStoredInfo.setOnClickListener(v -> {
            if (delegate != null) delegate.onGoToZangiStoredInfoClick();
        });
        notStoredInfo.setVisibility(GONE);
        viewActionsContentView.addView(notStoredInfo, frame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Passing 0 leaves the label empty; the controller fills in the date text.
        dateFooterView = text(context, 0);
        dateFooterView.setVisibility(GONE);
        viewActionsContentView.addView(dateFooterView, frame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        scrollButton = new ImageView(context);
        scrollButton.setImageResource(R.drawable.ic_arrow_down_blue);
        scrollButton.setVisibility(GONE);
        scrollButton.setOnClickListener(v -> {
            if (delegate != null) delegate.onScrollButtonClick();
        });
        // A 44 dp square anchored at the bottom end corner of the list area.
        viewActionsContentView.addView(scrollButton, frame(dp(44), dp(44), Gravity.BOTTOM | Gravity.END));

        searchLayout = new LinearLayout(context);
        searchLayout.setOrientation(LinearLayout.HORIZONTAL);
        searchLayout.setBackgroundColor(Color.WHITE);
        Button byDate = new Button(context);
        byDate.setText(R.string.jump_to_date);
        byDate.setOnClickListener(v -> {
            if (delegate != null) delegate.onExtraAction();
        });
        Button byContact = new Button(context);
        byContact.setText(R.string.search_by_contact);
        byContact.setOnClickListener(v -> {
            if (delegate != null) delegate.onSecondaryAction();
        });
        // Width 0 and weight 1 on both buttons split the bar's width equally.
        searchLayout.addView(byDate, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        searchLayout.addView(byContact, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        searchLayout.setVisibility(GONE);
        viewActionsContentView.addView(searchLayout, frame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        searchByContactLayout = text(context, R.string.search_by_contact);
        searchByContactLayout.setBackgroundColor(Color.WHITE);
        searchByContactLayout.setVisibility(GONE);
        viewActionsContentView.addView(searchByContactLayout, frame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Built after the search views, so the filter list draws above them.
        newContactFilterListView();

        if (bottomSheet != null) {
            // A view can have only one parent, and addView throws if the sheet is still attached
            // to an earlier screen, so it is detached first.
            if (bottomSheet.getParent() instanceof ViewGroup) ((ViewGroup) bottomSheet.getParent()).removeView(bottomSheet);
            column.addView(bottomSheet, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        bottomViewContainer = new FrameLayout(context);
        bottomViewContainer.setId(R.id.bottom_view_fragment_holder);
        // Gone by default, so the column gives its height back to the list until a panel opens.
        bottomViewContainer.setVisibility(GONE);
        // a panel takes the soft keyboard's height once the chat has measured it; until then a keyboard's usual height
        column.addView(bottomViewContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(250)));

        visualizerBackground = new View(context);
        // Alpha 120 of 255, about 47% white, washes out the screen behind the recording
        // visualizer.
        visualizerBackground.setBackgroundColor(Color.argb(120, 255, 255, 255));
        visualizerBackground.setVisibility(GONE);
        addView(visualizerBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        visualizerView = new VisualizerView(context);
        // A 160 dp square in the bottom corner on the side chosen by cancelRight.
        LayoutParams vp = new LayoutParams(dp(160), dp(160));
        vp.addRule(ALIGN_PARENT_BOTTOM);
        vp.addRule(cancelRight ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        addView(visualizerView, vp);

        callBackProgressLayout = new RelativeLayout(context);
        callBackProgressLayout.setBackgroundColor(Color.argb(120, 0, 0, 0));
        // Clickable so the cover consumes taps and nothing beneath reacts while the progress
        // shows.
        callBackProgressLayout.setClickable(true);
        callBackProgressLayout.setVisibility(GONE);
        callBackProgressBar = new ProgressBar(context);
        LayoutParams pp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pp.addRule(CENTER_IN_PARENT);
        callBackProgressLayout.addView(callBackProgressBar, pp);
        addView(callBackProgressLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private int dp(int v) {
        // Converts dp to pixels and truncates: at density 2.625, dp(250) = 656.25 → 656.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private static FrameLayout.LayoutParams frame(int w, int h, int gravity) {
        return new FrameLayout.LayoutParams(w, h, gravity);
    }

    private TextView text(Context context, int resId) {
        TextView t = new TextView(context);
        // 0 is never a valid resource id, so it means the label starts without text.
        if (resId != 0) t.setText(resId);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(4), dp(8), dp(4));
        return t;
    }

    private void newContactFilterListView() {
        contactFilterListView = new ListView(getContext());
        contactFilterListView.setBackgroundColor(Color.WHITE);
        contactFilterListView.setVisibility(GONE);
        FrameLayout.LayoutParams lp = frame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The 48 dp bottom margin keeps the list above the bottom edge, where the search bar is
        // anchored.
        lp.bottomMargin = dp(48);
        viewActionsContentView.addView(contactFilterListView, lp);
    }

    public ConversationScreenDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ConversationScreenDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isQuickChat() {
        return quickChat;
    }

    public ConversationBottomSheet getBottomSheet() {
        return bottomSheet;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public SwipeContainer getViewActionsContentView() {
        return viewActionsContentView;
    }

    public FrameLayout getBottomViewContainer() {
        return bottomViewContainer;
    }

    public ImageView getScrollButton() {
        return scrollButton;
    }

    public TextView getDateFooterView() {
        return dateFooterView;
    }

    public LinearLayout getSearchLayout() {
        return searchLayout;
    }

    public TextView getSearchByContactLayout() {
        return searchByContactLayout;
    }

    public ListView getContactFilterListView() {
        return contactFilterListView;
    }

    /** Replaces the contact filter list by an empty one and asks the delegate to fill it. */
    public void destroyOldContactFilterListView() {
        // Removes the old list before building the new one, so the container never holds two; the
        // delegate is called last, once the new empty list is in place to be filled.
        viewActionsContentView.removeView(contactFilterListView);
        newContactFilterListView();
        if (delegate != null) delegate.onContactFilterListShown();
    }

    public TextView getEmptyConvInfo() {
        return emptyConvInfo;
    }

    public LinearLayout getEmptyPersonalConvInfoContainer() {
        return emptyPersonalConvInfoContainer;
    }

    public void hideNotStoredInfo() {
        notStoredInfo.setVisibility(GONE);
    }

    public View getVisualizerBackground() {
        return visualizerBackground;
    }

    public VisualizerView getVisualizerView() {
        return visualizerView;
    }

    public RelativeLayout getCallBackProgressLayout() {
        return callBackProgressLayout;
    }

    public ProgressBar getCallBackProgressBar() {
        return callBackProgressBar;
    }

    public GifLinearLayout getGifsLinearLayout() {
        // Created once and attached to nothing until showGifLayout puts it into the bottom sheet.
        if (gifsLinearLayout == null) gifsLinearLayout = new GifLinearLayout(getContext());
        return gifsLinearLayout;
    }

    /** Shows the GIF strip again (it lives in the bottom sheet while open). */
    public void showGifLayout() {
        // the strip goes on top of the bottom sheet, which removes it again when the GIF search ends
        if (getGifsLinearLayout().getParent() == null && bottomSheet != null) bottomSheet.addView(gifsLinearLayout, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(120)));
        // When the strip already has a parent or there is no bottom sheet, it is only made visible
        // where it is; otherwise it is inserted at index 0 of the sheet with a height of 120 dp.
        getGifsLinearLayout().setVisibility(VISIBLE);
    }

    public LottieAnimationView getLottieAnimationView() {
        // Made on first request, hidden, 48 dp square in the bottom corner on the cancelRight
        // side; it is added after the constructor's children, so it draws above them.
        if (lottieAnimationView == null) {
            lottieAnimationView = new LottieAnimationView(getContext());
            lottieAnimationView.setVisibility(GONE);
            LayoutParams lp = new LayoutParams(dp(48), dp(48));
            lp.addRule(ALIGN_PARENT_BOTTOM);
            lp.addRule(cancelRight ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
            addView(lottieAnimationView, lp);
        }
        return lottieAnimationView;
    }

    /** The "new messages" label over the list, made on first use. */
    public TextView getInfoNewMessage() {
        if (_infoNewMessage == null) {
            _infoNewMessage = text(getContext(), 0);
            // Alpha 200 of 255, about 78% white, keeps the label readable over messages.
            _infoNewMessage.setBackgroundColor(Color.argb(200, 255, 255, 255));
            _infoNewMessage.setVisibility(GONE);
            viewActionsContentView.addView(_infoNewMessage, frame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        return _infoNewMessage;
    }

    public TextView get_infoNewMessage() {
        // Alias of getInfoNewMessage, so it builds the label too when called first.
        return getInfoNewMessage();
    }

    public LinearLayout get_kickBottomLayout() {
        return _kickBottomLayout;
    }

    /** Dims the background while messages are selected. */
    public void showTransparentLayerOnBackground(boolean show) {
        transparentLayer.setVisibility(show ? VISIBLE : GONE);
    }

    /** Shows the "you were removed from this group" bar in place of the input, or takes it away. */
    public void isVisibleKickBottomLayout(boolean visible) {
        // The bar is built only on the first call with true; a call with false before then only
        // changes the bottom sheet.
        if (visible && _kickBottomLayout == null) {
            _kickBottomLayout = new LinearLayout(getContext());
            _kickBottomLayout.setOrientation(LinearLayout.VERTICAL);
            _kickBottomLayout.setBackgroundColor(Color.WHITE);
            _kickBottomLayout.addView(text(getContext(), R.string.deleted_from_group_text));
            Button delete = new Button(getContext());
            delete.setText(R.string.deleted_from_group_button_action_text);
            delete.setOnClickListener(v -> {
                if (delegate != null) delegate.onDeletedFromGroupClick();
            });
            _kickBottomLayout.addView(delete);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_BOTTOM);
            addView(_kickBottomLayout, lp);
        }
        if (_kickBottomLayout != null) _kickBottomLayout.setVisibility(visible ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the sheet's space in the column, so the list above does
        // not grow while the bar covers the sheet.
        if (bottomSheet != null) bottomSheet.setVisibility(visible ? INVISIBLE : VISIBLE);
    }

    /** Loads the chat's own background (or the default one) off the main thread and shows it. */
    public void checkUserBackground(Conversation conversation) {
        String path = conversation != null ? conversation.getBackground() : null;
        // A null or empty path falls back to the configured DEFAULT_BACKGROUND_PATH, and to "def"
        // when that setting is missing.
        if (path == null || path.isEmpty()) {
            path = NotificationEngine.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "def");
        }
        final String file = path;
        // The bitmap is loaded on the app executor, and the result is posted to the main handler
        // because views must only be touched on the main thread. A null bitmap clears the image
        // and leaves a plain white background.
        ZangiApplication.getAppExecutor().execute(() -> {
            Bitmap bitmap = ImageUtils.loadBackground(file, false);
            ZangiApplication.getMainHandler().post(() -> {
                if (bitmap != null) {
                    backgroundView.setImageBitmap(bitmap);
                } else {
                    backgroundView.setImageDrawable(null);
                    backgroundView.setBackgroundColor(getResources().getColor(R.color.color_white, null));
                }
            });
        });
    }
}
