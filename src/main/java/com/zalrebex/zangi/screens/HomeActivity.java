/*
 * Runs the main tabbed home screen: a pager with four pages (recent calls, contacts, the
 * "more"/settings page and messages) under a tab bar, a floating button whose icon and action
 * follow the current page, and count badges for missed calls and unread messages. The selected
 * page is kept in MainZangiActivity.getArguments() under CURRENT_TAB_POSITION; tab selection,
 * onPause and checkCalling write it, while tab setup, showFABButton and setMissedBadge read it.
 * Broadcast receivers are built and registered in onResume and unregistered in onPause, so they
 * only act while the screen is in the foreground. Billing is set up in onStart and disposed in
 * onStop; a successful registration event queries owned purchases and has the server verify each
 * one before it is consumed.
 */
package com.zalrebex.zangi.screens;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NonSwipbleViewPager;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.SettingsPagerAdapter;
import com.zalrebex.zangi.billing.utils.BillingInventory;
import com.zalrebex.zangi.billing.utils.BillingPurchase;
import com.zalrebex.zangi.billing.utils.BillingResult;
import com.zalrebex.zangi.billing.utils.BillingSkuDetails;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.IabHelper.IabAsyncInProgressException;
import com.zalrebex.zangi.callbacks.VisibilityControl;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.database2.MessageDao;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.extended.ScrollingFABBehavior;
import com.zalrebex.zangi.types.ActivityNavigation;
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen;
import com.zalrebex.zangi.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.recent.RecentsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.MoreFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.SmsTabFragment;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.bus.EventBus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements VisibilityControl so the messages page can swap the toolbar for an extension bar and
 * back. Implements the long-click callback so that page can hand over a bar view to show.
 */
public class HomeActivity extends AppModeNotifierActivity implements  VisibilityControl,  SmsTabFragment.ItemLongClickListener {

    private static final String TAG = HomeActivity.class.getCanonicalName();
    /**
     * Weakly held, so the static accessor never keeps a destroyed activity alive. It is set at the
     * end of onCreate and cleared in onDestroy; until then getInstance returns null.
     */
    private static WeakReference<HomeActivity> thisWeak = new WeakReference<HomeActivity>(null);

    private BroadcastReceiver connectionStateChanged;
    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver mSMSReceiver;
    private BroadcastReceiver loginSuccess;
    private BroadcastReceiver callBroadcastResiver;

    private NonSwipbleViewPager viewPager;
    private SettingsPagerAdapter mTabsAdapter;
    private View returnToCall;
    private FloatingActionButton mFABButton;
    /**
     * Static, so it holds the tab bar of the most recently created instance; it is assigned in
     * setupTabsWithBadge.
     */
    public static TabLayout tabLayout;
    private BadgeView smsBadge;
    private BadgeView recentBadge;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Created in onCreate. Its selection mode is checked when the messages tab is unselected and
     * in scrollToChatScreen, and it is cleared whenever the pager settles.
     */
    private SmsTabFragment mSelectedListener;
    private RelativeLayout extendBarContainer;
    /**
     * Last title chosen by setBarTitleByTab. It is kept even when the toolbar is not updated, so
     * connectionStatusChanged can restore it once the connection returns.
     */
    private String title;
    private AppBarLayout appbarLayout;
    private AppBarLayout.Behavior behavior;
    private CoordinatorLayout rootLayout;
    private Handler handler = new Handler();
    private Runnable runnable = null;
    private IabHelper iabHelper;
    /**
     * Set to true only by a successful setup callback. queryIab and destroyIab both require it.
     */
    private Boolean iabStarted = false;
    /**
     * Product ids passed to the inventory query; refilled in initIab on every start.
     */
    List skus = new ArrayList();
    /**
     * Details returned by the inventory query. validatePurchase searches this list for the price
     * and currency of a purchased product.
     */
    List<BillingSkuDetails> skudLst = new ArrayList<BillingSkuDetails>();
    /**
     * Last state passed to connectionStatusChanged. The delayed check reads it, so a reconnect
     * inside the delay cancels the "waiting for network" title.
     */
    private Boolean isNetwork = true;

    /**
     * Returns null before onCreate has finished or after onDestroy. It is synchronized together
     * with setInstance, so readers see whole reference swaps.
     */
    public static synchronized HomeActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(HomeActivity ins) {
        thisWeak  = new WeakReference<HomeActivity>(ins);
    }

    /**
     * Back is handled in a fixed order: a live call returns to the call screen, then an open
     * conversation is closed, then the current page's fragment gets a chance, and only then does
     * the base class act. Example: on the messages page in selection mode, Back clears the
     * selection and restores the toolbar instead of leaving the screen.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (AvSession.hasLiveSession()) {
                getScreenService().back();
                return true;
            }
            if(backConversationView()) {
                return true;
            }
            switch (viewPager.getCurrentItem()) {
                case 0:
                    RecentsFragment fragment = (RecentsFragment) mTabsAdapter.getFragmentAt(0);
                    // Short-circuit order matters: onMenuAnimationEnd is only called while search
                    // is expanded, and Back is consumed only if it returns true.
                    if (fragment != null && fragment.isSearchExpanded() && fragment.onMenuAnimationEnd()) {
                        return true;
                    }
                    break;
                case 1:
                    ContactsFragment contactFragment = (ContactsFragment) mTabsAdapter.getFragmentAt(1);
                    if (contactFragment != null && contactFragment.canHandleBack() && contactFragment.handleBack()) {
                        return true;
                    }
                    break;
                case 2:
                    MoreFragment moreFragment = (MoreFragment) mTabsAdapter.getFragmentAt(2);
                    break;
                case 3:
                    SmsTabFragment smsTabFragment = (SmsTabFragment) mTabsAdapter.getFragmentAt(3);
                    // Selection mode is checked before handleBack, so the first Back only leaves
                    // selection and a second one reaches the fragment's own back handling.
                    if(smsTabFragment != null && smsTabFragment.isSelectionMode()) {
                        smsTabFragment.clearSelection();
                        setVisibilityToolbar();
                        return true;
                    }
                    if (smsTabFragment != null && smsTabFragment.canHandleBack() && smsTabFragment.handleBack()) {
                        return true;
                    }
                    break;
            }
        }
        return super.processKeyDown(keyCode, event);
    }

    /**
     * ConversationManager keeps only a reference to the conversation fragment. This returns true,
     * and so consumes the key, whenever that fragment still exists and is visible; the result of
     * handleBack itself is not checked.
     */
    public boolean backConversationView() {
        if (ConversationManager.INSTANCE.getConversationFragmentRef() != null) {
            ConversationFragment conversationFragment = ConversationManager.INSTANCE.getConversationFragmentRef().get();
            if(conversationFragment != null && conversationFragment.isVisible()) {
                conversationFragment.handleBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the grant results, when the request with code 1006 returns, broadcasts ask the
        // contact list and the image cache to refresh.
        if (requestCode == 1006) {
            sendBroadcast(new Intent("com.simusamobi.voip.updateContactListUI"));
            sendBroadcast(new Intent("com.simusamobi.voip.updateImageCache"));
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A pending language-change flag is cleared and committed before the base onCreate runs.
        if (NotificationEngine.getInstance().getConfigurationService().getBoolean(Constants.isLanguageChangeAction, false)) {
            NotificationEngine.getInstance().getConfigurationService().putBooleanAndCommit(Constants.isLanguageChangeAction, false, true);
        }
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        });
        // Stores a quarter of the saved screen width as the sticker row width. Example: a saved
        // width of 1080 gives 270; if no width has been saved yet, the result is 0.
        getConfigurationService().putInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b",
                getConfigurationService().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 4);
        // With a default of true, an unset key is also written as false. The numpad flag starts
        // false on every creation.
        if (getConfigurationService().getBoolean(Constants.showStatusIconKey, true)) getConfigurationService().putBooleanAndCommit(Constants.showStatusIconKey, false, true);
        getConfigurationService().putBooleanAndCommit(Constants.numpadAction, false, true);

        // Display size is measured only once: when no size is stored, or the stored size is 0.
        if (getConfigurationService().getInt(PreferenceKeys.DISPLAY_SIZE_KEY, 0) == 0) {
            getConfigurationService().putIntAndCommit(PreferenceKeys.DISPLAY_SIZE_KEY, DimenUtils.getDisplaySize(this), true);
        }

        // Only the Lollipop layout has the coordinator and app bar, so appbarLayout and rootLayout
        // stay null on older versions. That is why the toolbar collapse, expand and color code
        // checks for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
            // Context.getColor(int) exists only from M; older versions use the Resources variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getColor(R.color.status_bar_color));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
        } else  {
            setContentView(R.layout.home_activity);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        extendBarContainer = (RelativeLayout) findViewById(R.id.container_extend_bar);
        mSelectedListener = new SmsTabFragment();
        mFABButton = (FloatingActionButton) findViewById(R.id.fabButton);
        mFABButton.setOnClickListener(fabClickLisnener);
        returnToCall = findViewById(R.id.return_to_call_tv);
        // The return-to-call banner brings back the call screen and hides itself. onResume shows
        // it again while a live call session exists.
        returnToCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getScreenService().back();
                returnToCall.setVisibility(View.GONE);

            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title is first set for the messages page. Selecting a tab later sets the title of
        // the page actually shown.
        setBarTitleByTab(3);
        // Must run before setupTabsWithBadge: the tab position it writes into the shared arguments
        // (0 or 1) is what the pager opens on.
        checkCalling(getIntent());
        setupTabsWithBadge();
        notifyUnreadMessages();
        showFreeMinutes();
        // First-run branch, taken when "continue" is unset or the first-login flag is on. Coming
        // from login opens the contacts page, and before M the Play services availability is
        // checked, showing the library's error dialog with request code 69. "continue" is only
        // committed once signaling is registered, while "isRegistred" is always committed.
        if (!(getConfigurationService().getBoolean("continue", false)) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {

            if (MainZangiActivity.getArguments().getBoolean("com.simusamobi.voip.fromLogin", false)) {
                viewPager.setCurrentItem(1);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (resultCode != ConnectionResult.SUCCESS) {
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 69);
                        dialog.show();
                    }
                }
            }
            if (getSignalingService().isRegistered())
                getConfigurationService().putBooleanAndCommit("continue", true, true);
            getConfigurationService().putBooleanAndCommit("isRegistred", true, true);
        }
        // Navigation extras are applied after the pager exists, because both the conversation
        // opening and missedCallChecker rely on the screen being built.
        if (getIntent().getExtras() != null) SwitchScreenIfNeeded(getIntent().getExtras());
        if (getIntent() != null) {
            missedCallChecker(getIntent());
        }
        setInstance(this);
        // Registered last, after the instance is published, so events delivered to this activity
        // find a fully built screen.
        EventBus.getInstance().register(this);
    }

    /**
     * Reads NAVIGATION_TYPE as an ActivityNavigation value. SHOW_CHAT opens the conversation
     * described by the bundle into the drawer_layout container; SHOW_CONTACT resets the
     * cached-avatar flag and starts contact info. Any other value, or a missing key, does nothing.
     */
    private void SwitchScreenIfNeeded(Bundle extras) {
        if (extras != null && extras.containsKey("com.simusamobi.voip.NAVIGATION_TYPE")) {
            ActivityNavigation type = (ActivityNavigation) extras.get("com.simusamobi.voip.NAVIGATION_TYPE");
            if (type != null) {
                switch (type) {
                    case SHOW_CHAT:
                        ConversationManager.INSTANCE.openFromBundle(extras, this, R.id.drawer_layout);
                        break;
                    case SHOW_CONTACT:
                        AvatarManager.instance.setCachedAvatarFlag(false);
                        AbstractZangiActivity.startContactInfoACtivity(this, false);
                        break;
                }
            }
        }
    }

    /**
     * The order in which tabs are added fixes the positions used throughout: 0 recent, 1 contacts,
     * 2 profile/more, 3 messages. An indicator height of 0 hides the underline.
     */
    private void setupTabsWithBadge() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts_ind));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_proffile).setIcon(R.drawable.tab_proffile));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (NonSwipbleViewPager) findViewById(R.id.pager);

        // Each time the pager settles (offset 0), any message selection is cleared and the normal
        // toolbar is restored. On every scroll callback, the activity is also attached as
        // long-click listener of the messages fragment once the adapter has created it.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (positionOffset == 0 && positionOffsetPixels == 0) {
                    mSelectedListener.clearSelection();
                    setVisibilityToolbar();
                }
                SmsTabFragment fragment1 = (SmsTabFragment)mTabsAdapter.getFragmentAt(3);
                if (fragment1 != null) {
                    fragment1.setItemLongClickListener(HomeActivity.this);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // There are four pages and an offscreen limit of 3. Since the farthest page is at most 3
        // away, all four fragments stay alive, which lets getFragmentAt find any of them.
        mTabsAdapter = new SettingsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);
        viewPager.setOffscreenPageLimit(3);
        // Keeps the tab bar's selection in step with pager swipes and programmatic page changes.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Reopens on the stored page, defaulting to recents (0).
        int currentTab = MainZangiActivity.getArguments().getInt("com.simusamobi.voip.CURRENT_TAB_POSITION", 0);
        viewPager.setCurrentItem(currentTab);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving the messages page in selection mode restores the toolbar. Leaving
                // recents with missed calls pending zeroes the count, then refreshes the app icon
                // badge and the tab badge.
                int position = tab.getPosition();
                if (position == 3 && mSelectedListener.isSelectionMode()) setVisibilityToolbar();
                if (position == 0 && getConfigurationService().getInt(Constants.missedCallsCountKey, 0) > 0) {
                    getConfigurationService().putInt(Constants.missedCallsCountKey, 0);
                    ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                    setMissedBadge();
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Expands the app bar and slides the floating button back in, so a new page never
                // opens with them scrolled away.
                expandToolbar();
                ScrollingFABBehavior.slideButtonByScroll(mFABButton, -1);
                int position = tab.getPosition();
                setBarTitleByTab(position);
                setFABButtonByTab(position);
                viewPager.setCurrentItem(tab.getPosition());

                MainZangiActivity.getArguments().putInt("com.simusamobi.voip.CURRENT_TAB_POSITION", position);
                // Opening recents zeroes the missed-call count. The position is stored above
                // first, so when setMissedBadge sees 0 and re-selects the stored page, it stays on
                // this tab.
                if (position == 0) {
                    getConfigurationService().putInt(Constants.missedCallsCountKey, 0);
                    ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                    setMissedBadge();
                }

                if (position == 1) {
                    getContactService().syncContacts();
                }
                // Net effect of these writes: the numpad flag ends up true on pages 0 to 2 and
                // false on page 3.
                if (position == 2) {
                    getConfigurationService().putBooleanAndCommit(Constants.numpadAction, true, true);
                }
                if (position != 3) {
                    getConfigurationService().putBooleanAndCommit(Constants.numpadAction, true, true);
                } else {
                    getConfigurationService().putBooleanAndCommit(Constants.numpadAction, false, true);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // If a badge cannot be built, the exception is logged and the field stays null.
        // setMessagesBadge and setMissedBadge then return early.
        try {
            recentBadge = new BadgeView(this, tabLayout, 0);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {
            smsBadge = new BadgeView(this, tabLayout, 3);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onStart() {
        // Billing setup starts each time the screen becomes visible; onStop disposes it.
        initIab(); // init IAB lib
        super.onStart();
    }

    @Override
    protected void onStop() {
        // An asynchronous billing operation still in progress makes dispose throw; the exception
        // is only logged, and the stop continues.
        try {
            destroyIab();
        } catch (IabAsyncInProgressException e) {
            ThrowableExtension.printStackTrace(e);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setInstance(null);
    }

    @Override
    public void onBackPressed() {
        // Before default back handling, the normal status bar color is restored and the toolbar is
        // re-attached as the action bar, in case a page changed them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            setSupportActionBar(toolbar);
        }
        super.onBackPressed();
    }

    /**
     * With billing enabled, the helper is disposed only after a successful setup, and the
     * reference is dropped either way. With billing disabled, nothing is touched.
     */
    private void destroyIab() throws IabAsyncInProgressException {
        if(!Constants.inAppBillingEnabled) return;
        if (iabHelper != null && iabStarted) {
            iabHelper.dispose();
            iabStarted = false;
        }
        iabHelper = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) missedCallChecker(intent);
        Logger.debug(TAG, "!!!!!onNewIntent=" + intent);
        checkCalling(intent);
        SwitchScreenIfNeeded(intent.getExtras());
    }

    /**
     * Only REGISTRATION_OK acts, on the UI thread. It marks the screen connected, syncs and
     * reloads contacts, reconciles the user's own profile, then queries billing. For the profile,
     * setOnline is only called when the state is not 1. Example: state 2 with setOnline returning
     * false updates the avatar; state 2 with setOnline returning true updates nothing.
     */
    public void actionRegisterEvent(ZangiRegistrationEventArgs data) {
        final ZangiRegistrationEventArgs registartionData = data;
        runOnUiThread(new Runnable() {
            public void run() {
                switch (registartionData.getEventType()) {
                    case REGISTRATION_OK:
                        connectionStatusChanged(true);
                        getContactService().syncContacts();
                        getContactService().reload();
                        String key = PhoneNumbers.getDisplayNameOrDefault("");
                        ProfileService profileService = NotificationEngine.getInstance().getProfileService();
                        Profile profile = profileService.getProfileByNumber(key);
                        if (profile == null) {
                            profileService.removeProfile(key);
                        } else if (profile.getState() == 1 ||
                                !profileService.setOnline(key, true) && (profile.getState() == 5 || profile.getState() == 2)) {
                            profileService.updateProfile(profile, key, "avatar");
                        }
                        // Billing failures are logged so they cannot interrupt the registration
                        // handling above.
                        try {
                            queryIab();
                        } catch (Exception e) {
                            Logger.error(TAG, e.getMessage());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Acts on the page currently shown. Recents opens the dialer, contacts opens an empty
     * add-contact form, the more page does nothing (the button is hidden there), and messages
     * opens a new one-to-one conversation.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tab_position = viewPager.getCurrentItem();
            switch (tab_position) {
                case 0:
                    startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
                    break;
                case 1:
                    AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "");
                    break;
                case 2:
                    break;
                case 3:
                    Conversation conv = new Conversation();
                    conv.setNew(true);
                    conv.setGroup(false);
                    ConversationManager.INSTANCE.openConversation(conv, HomeActivity.getInstance(), R.id.drawer_layout, null);
                    break;
            }
        }
    };

    /**
     * Fresh receiver objects are built on every resume. They are paired with
     * registerBroadcastRecvs in onResume and unRegisterBroadcastRecvs in onPause.
     */
    private void initBroadcastRecvs() {

        connectionStateChanged = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a "result" extra counts as connected.
                Boolean result = intent.getBooleanExtra("result", true);
                connectionStatusChanged(result);
            }
        };
        mMissedCallReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };

        mSMSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMessagesBadge();
            }
        };

        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Applies the same first-run condition as onCreate. After a login, it commits
                // "continue" and clears the first-login flag, so later launches skip that branch.
                if (!(getConfigurationService().getBoolean("continue", false)) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (MainZangiActivity.getArguments().getBoolean("com.simusamobi.voip.fromLogin", false)) {
                        getConfigurationService().putBooleanAndCommit("continue", true, true);
                        getConfigurationService().putBooleanAndCommit("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
            }
        };

        callBroadcastResiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // When a call ends or waits to terminate while the return-to-call banner is
                // showing, the screen goes back and the banner is hidden.
                if ("com.simusamobi.voip.ACTION_UI_EVENT".equals(intent.getAction())) {
                    ZangiUIEventArgs data  = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_KEY);
                    if (data != null) {
                        switch (data.getEventType()) {
                            case TERMWAIT:
                            case TERMINATED:
                            {
                                if (returnToCall.getVisibility() == View.VISIBLE) {
                                    getScreenService().back();
                                    returnToCall.setVisibility(View.GONE);
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Registers the same five receivers that unRegisterBroadcastRecvs removes; the two must stay
     * in step.
     */
    private void registerBroadcastRecvs() {
        registerReceiver(mSMSReceiver, new IntentFilter("com.simusamobi.voip.ScreenTabSms.badge"));
        registerReceiver(mMissedCallReceiver, new IntentFilter("com.simusamobi.voip.ScreenRecent.badge"));
        registerReceiver(connectionStateChanged, new IntentFilter("connection_state_changed"));
        registerReceiver(loginSuccess, new IntentFilter("com.simusamobi.voip.LOGIN_SUCCESS"));
        registerReceiver(callBroadcastResiver, new IntentFilter("com.simusamobi.voip.ACTION_UI_EVENT"));

    }

    private void unRegisterBroadcastRecvs() {
        unregisterReceiver(mSMSReceiver);
        unregisterReceiver(mMissedCallReceiver);
        unregisterReceiver(connectionStateChanged);
        unregisterReceiver(loginSuccess);
        unregisterReceiver(callBroadcastResiver);
    }

    /**
     * Under the first-run condition, this only clears and commits the first-login flag.
     */
    public void showFreeMinutes() {
        if (!(getConfigurationService().getBoolean("continue", false)) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().putBooleanAndCommit("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    /**
     * Called from onCreate, before this activity's own SMS receiver is registered in onResume, so
     * the broadcast reaches other receivers of that action; onResume then sets the badge directly.
     */
    private void notifyUnreadMessages() {
        sendBroadcast(new Intent("com.simusamobi.voip.ScreenTabSms.badge"));
    }

    /**
     * Reads the action extra, with -1 when absent. If a calling screen exists and the action is
     * set and is not 4, this screen finishes and returns to the call. Action 7 (the path logged as
     * a missed notification) selects recents, closes any conversation and refreshes the missed
     * badge. Action 3 selects contacts.
     */
    private void checkCalling(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        int action = intent.getIntExtra(Constants.zangiActionExtra, -1);
        if (CallingFragmentActivity.getInstance() != null && action != -1 && action != 4) {
            finish();
            getScreenService().back();
        } else if (7 == action) {
            Logger.debug(TAG, "!!!!!Missed notification");
            MainZangiActivity.getArguments().putInt("com.simusamobi.voip.CURRENT_TAB_POSITION", 0);
            backConversationView();
            ZangiApplication.getContext().sendBroadcast(new Intent("com.simusamobi.voip.ScreenRecent.badge"));
        } else if (3 == action) {
            MainZangiActivity.getArguments().putInt("com.simusamobi.voip.CURRENT_TAB_POSITION", 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the visible page before the receivers go away, so the next setup or showFABButton
        // reads the page the user left.
        MainZangiActivity.getArguments().putInt("com.simusamobi.voip.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        unRegisterBroadcastRecvs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the return-to-call banner while a live call session exists.
        if(AvSession.hasLiveSession() && returnToCall !=null ) returnToCall.setVisibility(View.VISIBLE);
        setMessagesBadge();
        setMissedBadge();
        ZangiMainApplication.setAppIconBadge(this);
        initBroadcastRecvs();
        registerBroadcastRecvs();
        Logger.debug("TAG", "Screen Home Resume!!!!!");
        // A set FROM_CALL_ACTIVITY flag opens the dialer on every resume while it stays set.
        if (getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
        }

        // Receivers were not registered while paused, so the current signaling state is read here
        // to bring the title up to date. A connected state also reloads contacts.
        switch (getSignalingService().getConnectionState()) {
            case CONNECTED:
                connectionStatusChanged(true);
                getContactService().reload(); // also when signed in before this screen was there to hear it
                break;
            case TERMINATED:
            case NONE:
            case CONNECTING:
            case TERMINATING:
                connectionStatusChanged(false);
                break;
        }
    }

    /**
     * A tab position of 2 in the intent switches the pager to recents and refreshes the adapter.
     * The extra is then removed from the activity's intent, so it is not applied again.
     */
    private void missedCallChecker(Intent intent) {
        int currentTabPosition = intent.getIntExtra("com.simusamobi.voip.CURRENT_TAB_POSITION", 0);
        if (currentTabPosition == 2) {
            viewPager.setCurrentItem(0);
            mTabsAdapter.notifyDataSetChanged();
            getIntent().removeExtra("com.simusamobi.voip.CURRENT_TAB_POSITION");
        }
    }

    private void setMessagesBadge() {
        if(smsBadge == null) return;
        int unreadMessageCount = 0;
        // Counts unread messages from the database on every call; no count is cached.
        unreadMessageCount = new MessageDao(ZangiApplication.getContext()).getUnreadCount();
        if (unreadMessageCount > 0) {
            smsBadge.setText(Integer.toString(unreadMessageCount));
            // Pop-in animation: scale from 0 to 1.2 over 300 ms, then from 1.2 to 1 over 150 ms.
            // Type 1 is relative-to-self, so both scale around the badge centre (0.5, 0.5).
            ScaleAnimation a = new ScaleAnimation(0, (float) 1.2, 0, (float) 1.2, 1, 0.5f, 1, 0.5f);
            ScaleAnimation a1 = new ScaleAnimation((float) 1.2, 1, (float) 1.2, 1, 1, 0.5f, 1, 0.5f);
            a.setFillAfter(false);
            a.setDuration(300);
            a1.setDuration(150);
            smsBadge.show(a, a1);
        } else {
            smsBadge.hide();
        }
    }

    private void setMissedBadge() {
        if(recentBadge == null) return;
        // The missed-call count is read from configuration, where the tab listeners and this class
        // reset it to 0.
        int missedCallCount = getConfigurationService().getInt(Constants.missedCallsCountKey, 0);

        if (viewPager == null) {
            return;
        }
        if (missedCallCount > 0) {
            recentBadge.setText(Integer.toString(missedCallCount));
            ScaleAnimation a = new ScaleAnimation(0, (float) 1.2, 0, (float) 1.2, 1, 0.5f, 1, 0.5f);
            ScaleAnimation a1 = new ScaleAnimation((float) 1.2, 1, (float) 1.2, 1, 1, 0.5f, 1, 0.5f);
            a.setFillAfter(false);
            a.setDuration(300);
            a1.setDuration(150);
            recentBadge.show(a, a1);
        }
        // A zero count hides the badge, re-selects the stored page and clears the missed-call
        // notification through the engine.
        if(missedCallCount == 0) {
            recentBadge.hide();
            viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.simusamobi.voip.CURRENT_TAB_POSITION", 0));
            getEngine().clearMissedCallsNotification();
        }

    }

    public void hideFABButton() {
        mFABButton.setVisibility(View.GONE);
    }

    /**
     * The button stays visible unless the stored page is contacts (1) or messages (3). The two
     * reads use different defaults, 0 and 2; with nothing stored, neither matches and the button
     * stays visible. Example: a stored 3 first sets it visible, then the second check hides it.
     */
    public void showFABButton() {
        if (MainZangiActivity.getArguments().getInt("com.simusamobi.voip.CURRENT_TAB_POSITION", 0) == 1) {
            mFABButton.setVisibility(View.GONE);
        } else {
            mFABButton.setVisibility(View.VISIBLE);
        }
        if (MainZangiActivity.getArguments().getInt("com.simusamobi.voip.CURRENT_TAB_POSITION", 2) == 3) {
            mFABButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the icon for each page and hides the button on page 2. Any unknown position falls back
     * to the numpad icon.
     */
    public void setFABButtonByTab(int tabPosition) {
        switch (tabPosition) {
            case 0:
                mFABButton.setImageResource(R.drawable.numpad_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                mFABButton.setImageResource(R.drawable.add_contact_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                mFABButton.setVisibility(View.GONE);
                break;
            case 3:
                mFABButton.setImageResource(R.drawable.new_message_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            default:
                mFABButton.setImageResource(R.drawable.numpad_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Chooses the title for a page and stores it in title. The toolbar only shows it when no
     * contact info screen is visible and the action bar does not show the waiting-for-network
     * text. Without a support action bar, nothing changes.
     */
    public void setBarTitleByTab(int tabPosition) {
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        switch (tabPosition) {
            case 0:
                title = getResources().getString(R.string.indicator_recent);
                break;
            case 1:
                title = getResources().getString(R.string.indicator_contacts);
                break;
            case 2:
                title = getResources().getString(R.string.indicator_settings);
                break;
            case 3:
                title = getResources().getString(R.string.indicator_messages);
                break;
            default:
                title = getResources().getString(R.string.titel_zangi);
                break;
        }
        ContactInfoScreen contactInfoScreen = (ContactInfoScreen)getSupportFragmentManager().findFragmentByTag(ContactInfoScreen.class.getCanonicalName());
        if (!(contactInfoScreen != null && contactInfoScreen.isVisible()) && actionBar.getTitle() != getResources().getString(R.string.waiting_network)) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Simulates a fling on the app bar's behavior: velocity 10000 with consumed set to true
     * collapses it. This only applies to the Lollipop layout, where the app bar exists.
     */
    public void collapseToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if(behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout,null,0, 10000, true);
                }
            }
        }
    }

    public void expandToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if(behavior != null) {
                    // The opposite fling, velocity -10000 and not consumed, expands the app bar
                    // fully.
                    behavior.onNestedFling(rootLayout, appbarLayout,null,0, -10000, false);
                }
            }
        }
    }

    /**
     * Resets both product lists, adds the two product ids, and starts asynchronous billing setup
     * with the key from Constants. iabStarted becomes true only when the setup callback reports
     * success; until then queryIab returns without querying.
     */
    private void initIab() {
        if(!Constants.inAppBillingEnabled) return;
        skus.clear();
        skudLst.clear();
        skus.add("com.zalrebex.zangi.consumable_2");
        skus.add("com.zalrebex.zangi.consumable_3");
        String base64EncodedPublicKey = Constants.keyPartC;
        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                } else {
                    iabStarted = true;
                }
            }
        });
    }

    /**
     * Returns silently unless the helper exists and setup succeeded. Otherwise it asynchronously
     * queries details and ownership for the listed products.
     */
    private void queryIab() throws IabAsyncInProgressException {
        if (iabHelper == null || !(iabStarted) || this == null)
            return;
        Logger.debug(TAG, "Iab setup successful");
        iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
                if (result.isFailure()) {
                    Logger.error(TAG, "Query inventory error: " + result);
                    return;
                }
                // For each product, its details are added before any owned purchase of it is
                // validated, so validatePurchase can find that product's price and currency.
                for (int i = 0; i < skus.size(); i++) {
                    BillingSkuDetails sku = inventory.getSkuDetails((String) skus.get(i));
                    if (sku != null) {
                        skudLst.add(sku);
                    }
                    if (inventory.hasPurchase((String) skus.get(i))) {
                        BillingPurchase purchase = inventory.getPurchase((String) skus.get(i));
                        try {
                            HomeActivity.this.validatePurchase(purchase, false);
                        } catch (IabAsyncInProgressException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                        Logger.debug(TAG, "has not consumed prods");
                    }
                }
            }
        });
    }

    /**
     * Looks up the purchased product's details; when none match, price and currency stay null. It
     * then asks the HTTP service to verify the purchase token. If the server confirms, the user is
     * notified, a balance refresh is broadcast, and the purchase is consumed, which removes it
     * from the owned purchases later queries report. An exception during verification leaves the
     * result null and is logged as no connection.
     */
    private void validatePurchase(BillingPurchase purchase, boolean toTransfer) throws IabAsyncInProgressException {
        if (purchase != null) {
            BillingSkuDetails sku = null;
            for (int i = 0; i < skudLst.size(); i++) {
                if (purchase.getSku().equals(skudLst.get(i).getSku())) {
                    sku = skudLst.get(i);
                    break;
                }
            }
            String price = null;
            String currencyCode = null;
            if (sku != null) {
                price = String.valueOf(sku.getPrice());
                currencyCode = sku.getCurrencyCode();
            }
            ServiceResult<Boolean> result = null;
            String packageName = getPackageName();
            String productId = purchase.getSku();
            String consumableKey = purchase.getToken();
            try {
                result = ZangiHttpService.getInstance().verifyAndroidPurchase(packageName, productId, consumableKey, price, currencyCode);
            } catch (Exception e) {
                Logger.error(TAG, "Error" + e.getMessage());
            }
            if (result != null) {
                if (result.isOk()) {
                    ToastHelper.showCustomToastRes(this, R.string.iab_purchase_earlier_purchase);
                    sendBroadcast(new Intent("com.simusamobi.voip.GET_BALANCE_REQUEST"));

                    iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(BillingPurchase purchase,
                                      BillingResult result) {
                        }
                    });
                    Logger.debug(TAG, "purchase validated successfully");
                } else {
                    Logger.debug(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                Logger.debug(TAG, "no connection");
            }
        }
    }

    /**
     * Fades in the extension bar and grays the status bar for message selection mode.
     */
    @Override
    public void setVisibilityMenu() {
        Animation animFadein = AnimationUtils.loadAnimation(this, R.anim.alpha_swipe);
        extendBarContainer.setVisibility(View.VISIBLE);
        extendBarContainer.startAnimation(animFadein);
        setStatusBarColor(R.color.status_bar_gray_color);
    }

    /**
     * Leaves selection mode visually: it hides the extension bar, shows the toolbar and restores
     * the app bar and status bar colors.
     */
    @Override
    public void setVisibilityToolbar() {
        extendBarContainer.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        if (appbarLayout != null) {
            appbarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        }
        setStatusBarColor(R.color.status_bar_color);
    }

    /**
     * Takes a color resource id, not a color value. Setting the system-bar drawing flag is needed
     * for setStatusBarColor to take effect; before Lollipop nothing changes.
     */
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, color));
        }
    }

    /**
     * Shows the banner while at least one call session exists, otherwise hides it.
     */
    public void returnToCallSetVisibility() {
        if(AvSession.getSessionCount() <= 0) returnToCall.setVisibility(View.GONE);
        else returnToCall.setVisibility(View.VISIBLE);
    }

    /**
     * Connected: the saved page title is restored at once. Disconnected: the title is only changed
     * if the drop lasts, checked again after 7000 ms. Example: a drop at 0 s and a reconnect at 3
     * s set isNetwork back to true, so the delayed check at 7 s changes nothing. If still
     * disconnected, the signaling state decides between the waiting-for-network text and the saved
     * title.
     */
    void connectionStatusChanged(Boolean isConnected) {
        Logger.debug(TAG, "connectionStatusChanged -> START");
        if (isConnected) {
            Logger.debug(TAG, "connectionStatusChanged -> isConnected == true, title = " + title);
            isNetwork = true;
            if (actionBar != null) {
                Logger.debug(TAG, "connectionStatusChanged -> setTitlel isConnected == true");
                actionBar.setTitle(title);
            }
        } else {
            Logger.debug(TAG, "connectionStatusChanged -> isConnected == false");
            isNetwork = false;
            ZangiMainApplication.getMainHandler().postDelayed(() -> {
                Logger.debug(TAG, "connectionStatusChanged -> async task start");
                if(!isNetwork) {
                    Logger.debug(TAG, "connectionStatusChanged -> !this.isNetwork isConnected == false");
                    if (actionBar == null) {
                    } else {
                        switch (getSignalingService().getConnectionState()) {
                            case CONNECTING:
                            case TERMINATED:
                            case TERMINATING:
                            case NONE: {
                                actionBar.setTitle(R.string.waiting_network);
                            } break;
                            case CONNECTED: {
                                isNetwork = true;
                                actionBar.setTitle(title);
                            } break;
                        }
                    }
                }
            }, 7000);
        }
        Logger.debug(TAG, "connectionStatusChanged -> FINISH");
    }

    /**
     * Resets pager scroll and selects recents with its title and button. It stores position 0,
     * clears the numpad flag and ends message selection mode, restoring the toolbar.
     */
    public void scrollToChatScreen() {
        viewPager.scrollTo(0, 0);
        expandToolbar();
        ScrollingFABBehavior.slideButtonByScroll(mFABButton, -1);
        setBarTitleByTab(0);
        setFABButtonByTab(0);
        viewPager.setCurrentItem(0);
        MainZangiActivity.getArguments().putInt("com.simusamobi.voip.CURRENT_TAB_POSITION", 0);
        getConfigurationService().putBooleanAndCommit(Constants.numpadAction, false, true);
        mFABButton.setImageResource(R.drawable.numpad_btn);
        mFABButton.setVisibility(View.VISIBLE);
        if (mSelectedListener.isSelectionMode()) {
            mSelectedListener.clearSelection();
            setVisibilityToolbar();
        }
    }

    /**
     * Adds the given bar view to the extension container and shows the container; a null bar is
     * ignored.
     */
    @Override
    public void onItemLongClicked(ExtendedBar bar) {
        if (bar != null) {
            extendBarContainer.setVisibility(View.VISIBLE);
            extendBarContainer.addView(bar);
        }
    }
}
