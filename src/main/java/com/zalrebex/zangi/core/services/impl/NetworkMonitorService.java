/*
 * Watches the device's connectivity and reports changes to the engine's event listener. isActive
 * records the current network type and IPv4 address as a baseline, then registers a receiver for
 * connectivity broadcasts. Each broadcast starts a thread that replaces any pending timer with one
 * that runs handleNetworkChange 1500 ms later, so broadcasts closer together than that produce one
 * check. handleNetworkChange compares the active network with the static lastNetworkType and
 * lastIpAddress and sends INTERNET_CONECTED or INTERNET_CONECTION_FAILED. isConnected cancels the
 * pending check and unregisters the receiver; one instance is reached through getInstance.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.NetworkChangeType;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.services.AppInfoService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class NetworkMonitorService extends BaseService implements AppInfoService {

    private static final String LOG_TAG = NetworkMonitorService.class.getCanonicalName();

    /**
     * Guards the swap of changeTimer and changeTimerTask in scheduleNetworkChange, where several
     * broadcast threads can arrive at once.
     */
    private final static Object lock = new Object();
    /**
     * -1 means no connected network is known; handleNetworkChange resets it to -1 on loss, so the
     * next connection counts as a type change.
     */
    private static int lastNetworkType = -1;

    private BroadcastReceiver networkReceiver;
    /**
     * Set only after registerReceiver has run, so isConnected unregisters only a receiver that was
     * registered.
     */
    private boolean receiverRegistered = false;

    /**
     * isConnected does nothing and returns false unless this is set.
     */
    private boolean started;

    /**
     * Dotted IPv4 text from getLocalIpAddress(false), or null when unknown or after the network
     * was lost.
     */
    private static String lastIpAddress;

    private NetworkMonitorService() {}

    /**
     * The holder class is initialized, and the instance built, on the first call; JVM class
     * initialization makes this happen once across threads.
     */
    public static NetworkMonitorService getInstance() {
        return NetworkMonitorServiceHolder.INSTANCE;
    }

    
    @Override
    public boolean isActive() {
        Logger.info(LOG_TAG, "Starting...");

        // The receiver is built once; a later call while it exists only sets started again.
        if (networkReceiver == null) {
        	Context context = ZangiApplication.getContext();
        	// With no context nothing is registered, yet started is still set and true is
        	// returned.
        	if (context != null) {
	        	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            if (cm != null) {
	            	final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	                // Seeds the baseline so that a broadcast finding the same type and address
	                // sends no event.
	                if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
	                	lastNetworkType = activeNetwork.getType();
	                	lastIpAddress = getLocalIpAddress(false);
	                }
	            }
        
	            IntentFilter filter = new IntentFilter();
	            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

	            // Each broadcast spawns a fresh thread that only schedules the check; the check
	            // itself runs later on the timer's thread.
	            networkReceiver = new BroadcastReceiver() {
	                @Override
	                public void onReceive(final Context context, final Intent intent) {
	                    final Runnable runnable = new Runnable() {
	                        @Override
	                        public void run() {
	                        	scheduleNetworkChange(context, intent);
	                        }
	                    };

	                    new Thread(runnable).start();
	                }
	            };

	            context.registerReceiver(networkReceiver, filter);
	            receiverRegistered = true;
        	}
        }
        
        started = true;
        return true;
    }
    
    /**
     * Debounces broadcasts: any pending timer and task are cancelled, so only the newest intent is
     * handled, 1500 ms after it arrived. Example: broadcasts at 0 ms and 1000 ms give a single
     * check at about 2500 ms, using the second intent.
     */
    private void scheduleNetworkChange(final Context context, final Intent intent) {
    	synchronized (lock) {
			if (changeTimer != null) {
				changeTimer.cancel();
				changeTimer.purge();
				changeTimer = null;
				changeTimerTask.cancel();
				changeTimerTask = null;
			}
			// A fresh timer is made each time rather than reusing the cancelled one.
			changeTimer = new NamedTimer("Network change timer");
			changeTimerTask = createNetworkChangeTask(context, intent);
			changeTimer.schedule(changeTimerTask, 1500L);
		}
	}
    
    /**
     * Written under lock by scheduleNetworkChange and cleared by isConnected; null when no check
     * is pending.
     */
    private NamedTimer changeTimer = null;
    private TimerTask changeTimerTask = null;
    
    private TimerTask createNetworkChangeTask(final Context context, final Intent intent) {
    	return new TimerTask() {
			
			@Override
			public void run() {
				Logger.debug(LOG_TAG, "getNetworkChangeTimerTask() run()");
				
				handleNetworkChange(context, intent);
			}
		};
	}

   
    @Override
    public boolean isConnected() {
        Logger.info(LOG_TAG, "Stopping...");

        // Stopping when not started, or stopping a second time, returns false and changes nothing.
        if (!started) {
            Logger.warning(LOG_TAG, "Not started...");
            return false;
        }

	    // Cancelling here keeps a check that has not yet run from firing an event after stop; a
	    // check already running still completes.
	    if (changeTimer != null) {
	        changeTimer.cancel();
	        changeTimer.purge();
	        changeTimer = null;
	    }

	    if (changeTimerTask != null) {
	        changeTimerTask.cancel();
	        changeTimerTask = null;
	    }
        
        if (networkReceiver != null) {
        	Context context = ZangiApplication.getContext();
        	if (context != null) {
        		// unregisterReceiver is reached only with a context and a registered receiver;
        		// networkReceiver is cleared either way.
        		if (receiverRegistered) {
		            context.unregisterReceiver(networkReceiver);
		            receiverRegistered = false;
    			}
        	}
            networkReceiver = null;
        }

        started = false;
        return true;
    }
    
    /**
     * useIPv4 false keeps only IPv4 addresses and true keeps only IPv6 ones. Addresses from each
     * up interface go into a map keyed by interface name, so an interface with two matching
     * addresses keeps the last one seen. The first entry that is not loopback (and, for IPv6, not
     * link-local) wins; failing that, any entry is returned. The result is null when nothing
     * matched or the lookup threw.
     */
    public String getLocalIpAddress(boolean useIPv4) {
        HashMap<String, InetAddress> ipAddressList = new HashMap<String, InetAddress>();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                if (networkInterface.isUp()) {
                    for (Enumeration<InetAddress> inetAddress = networkInterface
                            .getInetAddresses(); inetAddress.hasMoreElements();) {
                        InetAddress inetA = inetAddress.nextElement();
                    	Logger.info(LOG_TAG, inetA.getHostAddress());
                        if ((inetA instanceof Inet4Address && !useIPv4)
                                || (inetA instanceof Inet6Address && useIPv4)) {
                            ipAddressList.put(networkInterface.getName(), inetA);
                        }
                    }
                }
            }
            if (ipAddressList.size() > 0) {
                // HashMap iteration order is unspecified, so with two usable interfaces, such as
                // Wi-Fi and mobile, which address is returned is not fixed.
                for (Map.Entry<String, InetAddress> entry : ipAddressList
                        .entrySet()) {
                    // filter out loopback and local address
                    InetAddress inetAddress = entry.getValue();
                    // The cast runs only when useIPv4 is true, and then the map holds only
                    // Inet6Address values, so it holds; with false, the short-circuit skips it.
                    if (!inetAddress.isLoopbackAddress() && (!useIPv4 || !((Inet6Address)inetAddress).isLinkLocalAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
                InetAddress address = ipAddressList.values().iterator().next();
                return address.getHostAddress();
            }
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.toString());
        }

        return null;
    }

    /**
     * There are three outcomes. A new network type stores the type and, once an address is found,
     * stores it and sends CONNECTED. The same type sends CONNECTED only when the address differs
     * from the stored one. No usable network clears both fields and sends FAILED on every such
     * broadcast. Example: switching from Wi-Fi to mobile changes the type and yields one CONNECTED
     * event.
     */
    private void handleNetworkChange(final Context context, final Intent intent) {
        final String action = intent.getAction();
        Logger.info(LOG_TAG, "NetworkService::BroadcastReceiver(" + action + ")");

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

        if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
            Logger.debug(LOG_TAG, activeNetwork.toString());

            if (lastNetworkType != activeNetwork.getType()) {
                Logger.debug(LOG_TAG, "RECONNECT" + " network type changed " + lastNetworkType + ",  lastNetworkType = " + activeNetwork.getType());

                lastNetworkType = activeNetwork.getType();
                final String currentIp = getLocalIpAddress(false);
                // With no address yet, the type is stored but no event is sent; the next broadcast
                // takes the same-type branch and sends CONNECTED once an address differing from
                // the stored one appears.
                if (null != currentIp) {
                	lastIpAddress = currentIp;
                	notifyNetworkChange(context, new ZangiNetworkChangeEventArgs(NetworkChangeType.INTERNET_CONECTED));
                }
            } else {
                final String currentIp = getLocalIpAddress(false);
                if (null != currentIp && (lastIpAddress == null ||!lastIpAddress.equals(currentIp))) {
                    Logger.debug(LOG_TAG, String.format("RECONNECT ip changed %s->%s type=%d", "lastIpAddress = "+lastIpAddress, currentIp, activeNetwork.getType()));
                    // The event fires before lastIpAddress is updated, so a listener calling
                    // getVersionName inside onNetworkChange may still see the old address; the
                    // type-change branch stores the address first.
                    notifyNetworkChange(context, new ZangiNetworkChangeEventArgs(NetworkChangeType.INTERNET_CONECTED));
                    lastIpAddress = currentIp;
                }
            }
        } else {
            Logger.debug(LOG_TAG, "NONE");

            // Clearing both makes the next connected broadcast a type change.
            lastIpAddress = null;
            lastNetworkType = -1;
            notifyNetworkChange(context, new ZangiNetworkChangeEventArgs(NetworkChangeType.INTERNET_CONECTION_FAILED));

        }
    }

    @Override
    public int getVersionCode() {
        // The last type seen, not a live query; -1 after loss or before any connection was seen.
        return lastNetworkType;
    }

    @Override
    public boolean isDebugBuild() {
    	// The answer comes from ZangiApplication, not from this service's fields.
    	return ZangiApplication.isNetworkConnected();
    }

    private void notifyNetworkChange(final Context context, ZangiNetworkChangeEventArgs args) {
        // Called synchronously on the caller's thread, which for handleNetworkChange is the
        // timer's thread.
        ZangiEngine.getInstance().getEventService().getEventListener().onNetworkChange(args);
    }

    @Override
    public String getVersionName() {
        // Filled lazily on first use; after that, the stored value is returned until
        // handleNetworkChange updates or clears it.
        if(lastIpAddress == null) {
            lastIpAddress = getLocalIpAddress(false);
        }
        return lastIpAddress;
    }

    private static class NetworkMonitorServiceHolder {
        private static final NetworkMonitorService INSTANCE = new NetworkMonitorService();
    }

    /** The kind of the active network ("WIFI", "MOBILE"), or "" with none; a call's stats report it. */
    public String getNetworkName() {
        // A live query, unlike the cached fields.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ZangiApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null ? info.getTypeName() : "";
    }

    /** The active network's ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE, ...), -1 with none. */
    public int getNetworkType() {
        // Live, unlike getVersionCode, which returns the last type seen by handleNetworkChange.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ZangiApplication.getContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null ? info.getType() : -1;
    }
}
