/*
 * Holds one lazily created engine, built as a NotificationEngine, which hands out the app's
 * service singletons through many getters, several of which return the same object under different
 * names. start() walks a fixed list of services calling isActive() on each, and adds the
 * signalling service only when the stored "isRegistred" flag is true. stop() calls isConnected()
 * on the signalling service and then on the same list in reverse. A started flag makes repeated
 * calls of either method return at once, and both are synchronized on the engine. The engine also
 * tracks the resumed activity through lifecycle callbacks and keeps the event listener it passes
 * to the signalling and messaging services.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zalrebex.zangi.core.services.ServiceState;
import com.zalrebex.zangi.core.services.impl.BlockNumberServiceImpl;
import com.zalrebex.zangi.core.services.impl.ContactsServiceImpl;
import com.zalrebex.zangi.core.services.impl.MediaRouteController;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.MuteManager;
import com.zalrebex.zangi.core.services.impl.NetworkMonitorService;
import com.zalrebex.zangi.core.services.impl.NetworkSettingsService;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.RecentCallService;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.RegistrationServiceImpl;
import com.zalrebex.zangi.core.services.impl.SettingsStorageImpl;
import com.zalrebex.zangi.core.services.impl.SoundService;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;

/**
 * The service locator: one engine holds the app's services, starts them in order and stops them.
 * The services' ServiceState.isActive() is their start and isConnected() their stop.
 * The one instance is the app's NotificationEngine, which adds the notifications.
 */
public class ZangiEngine {

    /**
     * The single engine, created on the first getInstance() call as a NotificationEngine.
     */
    private static ZangiEngine instance;
    /**
     * Milliseconds the server clock is ahead of the device clock, negative when it is behind; zero
     * until setRegisterTime runs.
     */
    private static long serverTimeOffset;

    /**
     * True between a completed start() and the next stop(), so neither runs its services twice in
     * a row.
     */
    private boolean started;
    private boolean emojiMode;
    private boolean emojiPopUpShown;
    /**
     * Written by the lifecycle tracker and by setCurrentActivity; null before any activity resumes
     * and after the front one is destroyed.
     */
    private Activity currentActivity;

    /**
     * Synchronized so two threads racing on first use cannot build two engines, each of which
     * would register its own lifecycle callbacks.
     */
    public static synchronized ZangiEngine getInstance() {
        if (instance == null) {
            instance = new NotificationEngine();
        }
        return instance;
    }

    /** The engine is its own service hub. */
    public static ZangiEngine getServiceHub() {
        return getInstance();
    }

    /**
     * Protected so only subclasses such as NotificationEngine construct it; other code goes
     * through getInstance().
     */
    protected ZangiEngine() {
        Context context = ZangiApplication.getContext();
        // Activity tracking is registered only when the application context is an Application;
        // otherwise currentActivity changes only through setCurrentActivity.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
    }

    // The order the services lean on each other: settings and storage first, the signalling last.
    private ServiceState[] services() {
        // Builds a fresh array on every call, but each getter returns its service's shared
        // instance, so start() and stop() act on the same objects. The signalling service is left
        // out here and handled separately by both methods.
        return new ServiceState[]{getPreferencesService(), getDatabaseService(), getAppInfoService(),
                getConnectivityService(), getContactService(), getProfileService(), getBlockNumberService(),
                getMuteService(), getRecentService(), getStickerService(), getMessagingService(), getSoundService(),
                getAudioRouteManager()};
    }

    /**
     * Returns true in every case. If a service throws, started stays false and the exception
     * escapes, so a later call runs every service's isActive() again from the first.
     */
    public synchronized boolean start() {
        if (started) {
            return true;
        }
        for (ServiceState service : services()) {
            service.isActive();
        }
        // the signalling connects only with an identity the registration gave
        if (getPreferencesService().getBoolean("isRegistred", false)) {
            getSignalingService().isActive();
        }
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        if (!started) {
            return true;
        }
        // The signalling goes down first, and is called whether or not start() activated it.
        getSignalingService().isConnected();
        ServiceState[] services = services();
        // Reverse of the start order: the audio route manager goes first and preferences last, so
        // each service goes down before the ones started ahead of it.
        for (int i = services.length - 1; i >= 0; i--) {
            services[i].isConnected();
        }
        started = false;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    public static void setRegisterTime(long serverTime) {
        // Example: a server time of 1,000,500 ms read while the device clock shows 1,000,000 ms
        // gives an offset of 500, and adding that to later local times approximates the server
        // clock.
        serverTimeOffset = serverTime - System.currentTimeMillis();
    }

    public static long getServerTimeOffset() {
        return serverTimeOffset;
    }

    /** The signalling registered: the services that wait for it start now. */
    public static void onRegistrationSuccess() {
        // Only stores and commits the flag. start() reads it but returns at once while already
        // started, so the signalling service is activated on the next start() from a stopped
        // engine.
        getInstance().getPreferencesService().putBooleanAndCommit("isRegistred", true, true);
    }

    /**
     * This and getBackgroundMode return the same application-level value.
     */
    public boolean isInBackground() {
        return ZangiApplication.isAppInBackground();
    }

    public boolean getBackgroundMode() {
        return ZangiApplication.isAppInBackground();
    }

    public void setEmojiMode(boolean emojiMode) {
        this.emojiMode = emojiMode;
    }

    public boolean isEmojiPopUpShown() {
        return emojiPopUpShown;
    }

    public void setEmojiPopUpShown(boolean shown) {
        emojiPopUpShown = shown;
    }

    public Context getContext() {
        return ZangiApplication.getContext();
    }

    /** The activity in front (the last one resumed), or null. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Same field as getCurrentActivity, not a separately tracked main screen.
     */
    public Activity getMainActivity() {
        return currentActivity;
    }

    public Context getMainContext() {
        // Falls back to the application context, so callers that need a Context still get one when
        // no screen is in front.
        return currentActivity != null ? currentActivity : ZangiApplication.getContext();
    }

    // ---- settings ----
    public SettingsStorageImpl getPreferencesService() {
        // Every settings getter below returns this same instance, so a value written under one
        // name is read back under any other.
        return SettingsStorageImpl.getInstance();
    }

    public SettingsStorageImpl getConfigurationService() {
        return getPreferencesService();
    }

    public SettingsStorageImpl getConfigService() {
        return getPreferencesService();
    }

    public SettingsStorageImpl getSettingsService() {
        return getPreferencesService();
    }

    public SettingsStorageImpl getSettingsStorage() {
        return getPreferencesService();
    }

    public SettingsStorageImpl getZangiConfigurationService() {
        return getPreferencesService();
    }

    public SettingsStorageImpl getSettings() {
        return getPreferencesService();
    }

    public SettingsStorageImpl getPreferences() {
        return getPreferencesService();
    }

    // ---- storage ----
    public ZangiServiceImpl getDatabaseService() {
        // getStorageService returns this same instance.
        return ZangiServiceImpl.getInstance();
    }

    public ZangiServiceImpl getStorageService() {
        return getDatabaseService();
    }

    // ---- contacts, profiles, blocking ----
    public ContactsServiceImpl getContactService() {
        // The contacts, profile and block getters each have aliases that return the same shared
        // instance; getSmsService also returns the block-number service.
        return ContactsServiceImpl.getInstance();
    }

    public ContactsServiceImpl getContactsService() {
        return getContactService();
    }

    public ProfileServiceImpl getProfileService() {
        return ProfileServiceImpl.getInstance();
    }

    public ProfileServiceImpl getZangiProfileService() {
        return getProfileService();
    }

    public BlockNumberServiceImpl getBlockNumberService() {
        return BlockNumberServiceImpl.getInstance();
    }

    public BlockNumberServiceImpl getBlockContactService() {
        return getBlockNumberService();
    }

    public BlockNumberServiceImpl getSmsService() {
        return getBlockNumberService();
    }

    public RecentCallService getRecentService() {
        return RecentCallService.getInstance();
    }

    // ---- messages ----
    public MessagingService getMessagingService() {
        return MessagingService.getInstance();
    }

    public MessagingService getConversationService() {
        return getMessagingService();
    }

    public MessagingService getChatService() {
        return getMessagingService();
    }

    /**
     * Unlike getSignalingService, this returns RegistrationServiceImpl, a different class from
     * RegistrationService.
     */
    public RegistrationServiceImpl getMessenger() {
        return RegistrationServiceImpl.getInstance();
    }

    public StickerServiceImpl getStickerService() {
        return StickerServiceImpl.getInstance();
    }

    public MuteManager getMuteService() {
        return MuteManager.getInstance();
    }

    // ---- network, signalling, calls ----
    public RegistrationService getSignalingService() {
        // getCallService returns this same instance, the one start() activates only once
        // registered.
        return RegistrationService.getInstance();
    }

    public RegistrationService getCallService() {
        return getSignalingService();
    }

    public NetworkSettingsService getConnectivityService() {
        return NetworkSettingsService.getInstance();
    }

    public NetworkSettingsService getConnectionService() {
        return getConnectivityService();
    }

    /**
     * getNetworkService returns this same network monitor instance.
     */
    public NetworkMonitorService getAppInfoService() {
        return NetworkMonitorService.getInstance();
    }

    public NetworkMonitorService getNetworkService() {
        return getAppInfoService();
    }

    public ZangiHttpService getSyncService() {
        return ZangiHttpService.getInstance();
    }

    // ---- sound and audio route ----
    public SoundService getSoundService() {
        return SoundService.getInstance();
    }

    public MediaRouteController getAudioRouteManager() {
        return MediaRouteController.getInstance();
    }

    public MediaRouteController getAudioDevice() {
        return getAudioRouteManager();
    }

    /** Keeps the activity in front for getCurrentActivity(). */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * The last resumed activity becomes current. Pause and stop leave it in place, so a
         * backgrounded activity stays current until another resumes or it is destroyed.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Compared by reference so that destroying an activity not in front keeps the current
            // one: with A resumed, then B resumed, then A destroyed, B stays current.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    // ---- events: the one listener of the signalling, network and recents events (the app's ConversationManager) ----
    private com.zalrebex.zangi.core.services.impl.ZangiEventListener eventListener;

    /**
     * Events are served by the engine itself rather than by a separate service object.
     */
    public ZangiEngine getEventService() {
        return this;
    }

    public com.zalrebex.zangi.core.services.impl.ZangiEventListener getEventListener() {
        return eventListener;
    }

    /** Sets the listener and hands it to the signalling (registration, invites) and the messaging. */
    public void setEventListener(com.zalrebex.zangi.core.services.impl.ZangiEventListener listener) {
        // Each call replaces the listener in all three places; passing null clears the field and
        // hands null to both services.
        eventListener = listener;
        getSignalingService().setCallListener(listener);
        getMessagingService().setNotifier(listener);
    }

    // ---- screens ----
    private com.zalrebex.zangi.navigation.ScreenNavigator screenNavigator;

    /**
     * Synchronized lazy creation; getBackend and getNavigator return this same navigator.
     */
    public synchronized com.zalrebex.zangi.navigation.ScreenNavigator getScreenService() {
        if (screenNavigator == null) {
            screenNavigator = new com.zalrebex.zangi.navigation.ScreenNavigator();
        }
        return screenNavigator;
    }

    public com.zalrebex.zangi.navigation.ScreenNavigator getBackend() {
        return getScreenService();
    }

    public com.zalrebex.zangi.navigation.ScreenNavigator getNavigator() {
        return getScreenService();
    }

    /** The chat-background downloader (fetches the backgrounds of a screen density). */
    public com.zalrebex.zangi.core.services.BackgroundDownloader getResourceService() {
        // Fetched through the downloader's companion accessor and not listed in services(), so
        // start() and stop() never touch it.
        return com.zalrebex.zangi.core.services.impl.BackgroundDownloadManager.Companion.getInstance();
    }

    /** The call sounds and audio route: ringtone, busy, hold and end-of-call sounds. */
    public MediaRouteController getAudio() {
        // Same instance as getAudioRouteManager and getAudioDevice.
        return MediaRouteController.getInstance();
    }

    /** The generated tones: the ringback heard while an outgoing call rings. */
    public SoundService getTones() {
        // Same instance as getSoundService, which start() and stop() already include.
        return SoundService.getInstance();
    }

    /**
     * The file transfers of messages: the messaging service starts the downloads (onMessageSent) and uploads
     * (uploadFile) through its TransferInfoFetcher, registers progress callbacks (setMessageCallback), cancels
     * (hasMessagesFor) and resends what is pending (resetMessages).
     */
    public MessagingService getTransferService() {
        // Transfers have no separate service: this and getTransfer both return the messaging
        // instance.
        return getMessagingService();
    }

    public MessagingService getTransfer() {
        return getMessagingService();
    }
}
