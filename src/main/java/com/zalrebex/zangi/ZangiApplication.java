/*
 * Keeps static access to the one Application object and the helpers built on it: a main-thread
 * handler, a shared thread pool, a foreground flag fed by AppForegroundTracker, a single wake
 * lock, and device and network checks. onCreate must run before any static helper that reads
 * instance, or those helpers throw a NullPointerException.
 */
package com.zalrebex.zangi;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.zalrebex.zangi.core.services.impl.ContactServiceImpl;
import com.zalrebex.zangi.core.util.AppForegroundTracker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The core Application: the app's context, its main-thread handler, the shared background executor and device helpers. */
public class ZangiApplication extends Application implements AppForegroundTracker.ForegroundListener {

    private static ZangiApplication instance;
    private static Handler mainHandler;
    /**
     * A cached pool starts threads on demand and reuses idle ones, so a submitted task runs at
     * once rather than waiting in a queue.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * volatile because the tracker callbacks write it while any thread may read it; it reads true
     * until the first foreground callback.
     */
    private static volatile boolean inBackground = true;
    private static PowerManager.WakeLock powerLock;
    private static AudioTrack audioTrack;
    private ContactServiceImpl countryStorage;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        // Registers this object for onForeground and onBackground, which keep inBackground
        // current.
        AppForegroundTracker.init(this).addListener(this);
    }

    @Override
    public void onForeground(android.app.Activity activity) {
        inBackground = false;
    }

    @Override
    public void onBackground(android.app.Activity activity) {
        inBackground = true;
    }

    public static ZangiApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // One background pool serves every executor the callers ask for by their different names.
    public static ExecutorService getMainExecutorService() {
        return executor;
    }

    public static ExecutorService getAppExecutor() {
        return executor;
    }

    public static ExecutorService getMainThreadExecutor() {
        return executor;
    }

    public static ExecutorService getMainTaskExecutor() {
        return executor;
    }

    public static ExecutorService getTaskExecutor() {
        return executor;
    }

    public static boolean isAppInBackground() {
        return inBackground;
    }

    /** The country table (a store of Country items by ISO code). */
    public synchronized ContactServiceImpl getZangiCommonStorageService() {
        // Made lazily, once; synchronized so two threads cannot both create one.
        if (countryStorage == null) {
            countryStorage = new ContactServiceImpl();
        }
        return countryStorage;
    }

    public void setAudioTracks(AudioTrack track) {
        audioTrack = track;
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getModelSDKString() {
        return Build.MANUFACTURER + " " + Build.MODEL + " SDK " + Build.VERSION.SDK_INT;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network, or the network is not
        // yet connected.
        return info != null && info.isConnected();
    }

    public static boolean isDeviceScreenOn() {
        PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    @SuppressWarnings("deprecation")
    public static synchronized void acquireFullWakeLock(long timeout) {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, rather than only
        // keeping it on.
        acquireLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, timeout);
    }

    public static synchronized void acquirePowerLock(long timeout) {
        acquireLock(PowerManager.PARTIAL_WAKE_LOCK, timeout);
    }

    static synchronized void acquireLock(int flags, long timeout) {
        PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        // Only one lock is kept: a held one is released before the new one replaces it, so calls
        // never stack.
        if (powerLock != null && powerLock.isHeld()) {
            powerLock.release();
        }
        powerLock = pm.newWakeLock(flags, "zangi:power");
        // A positive timeout releases the lock by itself after that many milliseconds; 0 or less
        // holds it until releaseLock.
        if (timeout > 0) {
            powerLock.acquire(timeout);
        } else {
            powerLock.acquire();
        }
    }

    static synchronized void releaseLock() {
        if (powerLock != null && powerLock.isHeld()) {
            powerLock.release();
        }
        // Nulled so a later acquireLock starts fresh.
        powerLock = null;
    }

    /** Processor cores times the highest clock in kHz: the call code picks its codecs by it. */
    public static int getComputingPower() {
        // Used when the max-frequency file is missing or unreadable.
        int maxKHz = 1500000;
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            maxKHz = Integer.parseInt(reader.readLine().trim());
        } catch (Exception ignored) {
        }
        // E.g. 8 cores at 1,800,000 kHz give 14,400,000, and 4 cores with the fallback give
        // 6,000,000.
        return Runtime.getRuntime().availableProcessors() * maxKHz;
    }

    /** The audio track is made again when the route changed while one was playing. */
    public static boolean isAudioRecreateRequired() {
        // Only a stored track that is playing right now counts.
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuaweiTablet() {
        // A tablet here is a smallest screen width of at least 600 dp.
        return isHuawei() && instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isNexus7() {
        return "Nexus 7".equals(Build.MODEL);
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
