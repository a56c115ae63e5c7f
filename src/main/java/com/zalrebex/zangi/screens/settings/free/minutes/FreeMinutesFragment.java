/*
 * Builds the promotions screen, which has three expandable rows: rate, share and send gift. Each
 * row has a header that opens its drop-down menu and a button that leads to another screen.
 * onCreateView inflates the layout, looks up the views and attaches the listeners. The share row
 * is shown and wired only when Constants.facebookShareEnabled is set at view creation; otherwise
 * it is removed with GONE. Each header listener first closes whichever menu is open through
 * collapseOpenDropDown, then animates its own menu open, so the listeners share the three menu
 * views and their arrow images.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.services.impl.DisabledService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FreeMinutesFragment extends BaseScreenFragment {
    DisabledService minutesService;
    private static final String TAG = FreeMinutesFragment.class.getCanonicalName();
    private RelativeLayout shareGetDropDownMenu;
    private RelativeLayout sendGiftDropDownMenu;
    private Button rateGetButton;
    private Button sendGiftButton;
    private RelativeLayout rateGetDropDownMenu;
    private RelativeLayout freeMinutesProgressLayout;
    private RelativeLayout rateGetLayout;
    private RelativeLayout sendGiftLayout;
    private AsyncTask task;
    private boolean isActive;
    private TextView timerHourText;
    private TextView timerMinText;
    private TextView timerSecText;
    private TextView timerMilsText;
    private ImageView sendGiftDividerLine;
    private ImageView rateGetItemImage;
    private ImageView sendGiftItemImage;
    private ImageView shareGetItemImage;
    private TextView rateGateTextView;
    private TextView shareGetTextView;
    private TextView sendGiftTextView;
    private TextView sendGiftText;

    private long startTime = 0L;

    private Handler handler3 = new Handler();

    long savedMillis = 0;
    long savedSeconds = 0;
    long savedMinutes = 0;

    /**
     * Passes the canonical class name to the base class's setPendingNumber and tags the screen as
     * USER_PROMOTIONS, so both values are set before any view is created.
     */
    public FreeMinutesFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.USER_PROMOTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would give the view a parent twice.
        View view = inflater.inflate(R.layout.get_free_minutes_fragment, container, false);
        minutesService = new DisabledService();
        freeMinutesProgressLayout = (RelativeLayout) view.findViewById(R.id.free_minutes_progress_layout);
        Calendar disableDate = Calendar.getInstance();
        String dateStr = new SimpleDateFormat("dd:MMMM:yyyy").format(disableDate.getTime());
        rateGateTextView = (TextView) view.findViewById(R.id.rate_gate_text_view);
        shareGetTextView = (TextView) view.findViewById(R.id.share_get_text_view_id);
        sendGiftTextView = (TextView) view.findViewById(R.id.send_gift_text_view_id);
        sendGiftText = (TextView) view.findViewById(R.id.send_gift_text);
        sendGiftDividerLine = (ImageView) view.findViewById(R.id.send_gift_divider_line);
        timerMilsText = (TextView) view.findViewById(R.id.timer_value_mils);
        timerSecText = (TextView) view.findViewById(R.id.timer_value_sec);
        timerMinText = (TextView) view.findViewById(R.id.timer_value_min);
        timerHourText = (TextView) view.findViewById(R.id.timer_value_hour);
        rateGetItemImage = (ImageView) view.findViewById(R.id.rate_get_item_image);
        shareGetItemImage = (ImageView) view.findViewById(R.id.share_get_item_image);
        sendGiftItemImage = (ImageView) view.findViewById(R.id.send_gift_item_image);

        rateGetButton = (Button) view.findViewById(R.id.rate_get_button);
        // The share button and share row are local because they are only touched here, to set
        // their visibility and listeners.
        Button shareGetBtn = (Button) view.findViewById(R.id.share_get_btn);
        sendGiftButton = (Button) view.findViewById(R.id.send_gift_btn);

        // Both buttons hand navigation to the screen service with a target fragment class, while
        // the share button (wired below) starts an activity directly.
        rateGetButton.setOnClickListener(rateGetButtonListener);
        sendGiftButton.setOnClickListener(sendGiftButtonListener);

        rateGetLayout = (RelativeLayout) view.findViewById(R.id.rate_get);
        rateGetDropDownMenu = (RelativeLayout) view.findViewById(R.id.rate_get_drop_down_menu);

        // Tapping a row header, not its button, expands that row's drop-down.
        rateGetLayout.setOnClickListener(rateGetToggleListener);

        RelativeLayout shareGetLayout = (RelativeLayout) view.findViewById(R.id.share_get);
        shareGetDropDownMenu = (RelativeLayout) view.findViewById(R.id.share_get_drop_down_menu);

        sendGiftLayout = (RelativeLayout) view.findViewById(R.id.send_gift);
        sendGiftDropDownMenu = (RelativeLayout) view.findViewById(R.id.send_gift_drop_down_menu);

        sendGiftLayout.setOnClickListener(sendGiftToggleListener);

        // With the flag off, the share row's views get no listeners and are removed from layout,
        // but shareGetDropDownMenu is still looked up, so collapseOpenDropDown can read its
        // visibility either way.
        if (Constants.facebookShareEnabled) {
            shareGetBtn.setVisibility(View.VISIBLE);
            shareGetLayout.setVisibility(View.VISIBLE);
            shareGetBtn.setOnClickListener(shareFacebookListener);
            shareGetLayout.setOnClickListener(shareGetToggleListener);
        } else {
            shareGetBtn.setVisibility(View.GONE);
            shareGetLayout.setVisibility(View.GONE);
        }
        return view;
    }

    private View.OnClickListener rateGetButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes RateGetMinutesFragment's class to the screen service and ignores any value it
            // returns, so the call is made only for its effect there.
            getScreenService().isActivityVisible(RateGetMinutesFragment.class);
        }
    };

    private View.OnClickListener shareFacebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Explicit intent for ShareFacebookActivity built from the host activity. It is
            // reachable only when the share flag was on, since the listener is attached only in
            // that branch.
            Intent intent = new Intent(getActivity(), ShareFacebookActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener sendGiftButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getScreenService().isActivityVisible(SendGiftFragment.class);
        }
    };

    private View.OnClickListener rateGetToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The arrow is flipped before collapseOpenDropDown runs. If this same row is the open
            // one, that call resets this arrow to the plain drawable and hides this menu before it
            // is shown again.
            rateGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            // Closing the open menu first keeps a single drop-down expanded, as long as no more
            // than one was visible beforehand.
            collapseOpenDropDown();
            ViewUtils.showWithAnimation(rateGetDropDownMenu);
        }
    };

    private View.OnClickListener shareGetToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            collapseOpenDropDown();
            ViewUtils.showWithAnimation(shareGetDropDownMenu);
        }
    };


    private View.OnClickListener sendGiftToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendGiftItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            collapseOpenDropDown();
            ViewUtils.showWithAnimation(sendGiftDropDownMenu);
        }
    };

    /**
     * Checks the menus in a fixed order (rate, share, send gift) and hides only the first visible
     * one, resetting its arrow. With none visible it does nothing. It relies on at most one menu
     * being open.
     */
    private void collapseOpenDropDown() {
        if (rateGetDropDownMenu.getVisibility() == View.VISIBLE) {
            rateGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            ViewUtils.hideWithAnimation(rateGetDropDownMenu);
        } else if (shareGetDropDownMenu.getVisibility() == View.VISIBLE) {
            shareGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            ViewUtils.hideWithAnimation(shareGetDropDownMenu);
        } else if (sendGiftDropDownMenu.getVisibility() == View.VISIBLE) {
            sendGiftItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            ViewUtils.hideWithAnimation(sendGiftDropDownMenu);
        }
    }

    @Override
    public void onDetach() {
        // The task field is cancelled only when set. cancel(true) allows the worker thread to be
        // interrupted if the task is running.
        if (task != null) {
            task.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }
}
