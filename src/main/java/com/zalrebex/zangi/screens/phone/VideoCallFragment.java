/*
 * Runs the in-call video screen for the live AvSession. It binds a local camera preview and a
 * remote GL renderer to the session, shows call controls that hide themselves on timers, and lets
 * the user move audio between speaker, earpiece/headset and bluetooth. In portrait the video can
 * shrink into a half-width strip while a chat panel slides up from the bottom; animateChatPanel,
 * animate and setCollapsed drive this, and the collapsed and isVideoFullScreen flags track it.
 * onAttach registers the audio listeners and a broadcast receiver, and onDetach removes them.
 * Timer tasks post their UI work through runOnUiThread, and call-layer events arrive through
 * processUIEvent and the processVideoCall callbacks.
 */
package com.zalrebex.zangi.screens.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.PreviewAvailableListener;
import com.zalrebex.zangi.core.media.audio.AudioDeviceListener;
import com.zalrebex.zangi.core.media.audio.AudioRouteListener;
import com.zalrebex.zangi.core.media.audio.AudioSessionListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.StatisticsListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.extended.SoftKeyboardHandledLinearLayout;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.phone.interfaces.AudioRouteStateListener;
import com.zalrebex.zangi.screens.phone.listeners.CallScreenListener;
import com.zalrebex.zangi.screens.phone.interfaces.InCallActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements the audio session, route, device, statistics and call-screen listener interfaces so
 * the audio route manager, the statistics wrapper and the call layer can push events into this
 * screen. Most fields are view references that onCreateView fills, so they are null until that
 * method has run.
 */
public class VideoCallFragment extends BaseScreenFragment implements AudioSessionListener, AudioRouteListener, AudioDeviceListener, StatisticsListener, AudioRouteStateListener, CallScreenListener {
	private static final String TAG = VideoCallFragment.class.getCanonicalName();

	/**
	 * Static flag that onCreateView and the chat toggles set to true and onDetach sets to false.
	 * Because it is static, it is shared across instances.
	 */
	public static boolean screenVisible;

	private FrameLayout frameLayout;
	private FrameLayout remoteFrameLayout;
	private LinearLayout layoutOptions;
	private LinearLayout layoutOptionsNested;
	private TextView timerTextView;
	private ImageView chooseCameraButton;
	private LinearLayout endCallButton;
	private ImageView microphoneButton;
	private MyProxyVideoProducerPreview localPreview;
	private NativeGL20RendererYUV remoteRenderer;
	private RelativeLayout slidingLayout;
	private RelativeLayout dragView;
	private AbsoluteLayout remoteAbsLayout;
	private ImageView maximizeView;
	private ImageView videoCallUnderline;
	private LinearLayout lowDataInfoLayout;
	private TextView lowDataTv;

	private RelativeLayout speakerOptions;
	private RelativeLayout bluetoothLayout;
	private RelativeLayout headsetLayout;
	private RelativeLayout speakerLayout;
	private RelativeLayout localVideoLayout;

	private ImageView bluetoothOpt;
	private ImageView headsetOpt;
	private ImageView speakerOpt;
	private ImageView selectedImg;
	private FrameLayout poorConnectionLayout;

	private ImageView toggleCameraImageView;
	private View videoVerticalDivider;
	private ImageView turnOnCameraInSwipe;
	/**
	 * Starts as true so that the first in-call timer tick on a running, unheld call calls
	 * enableAudioWhileCall and turns the controls on.
	 */
	private boolean audioDisabled = true;

	private AvSession call;

	private SoftKeyboardHandledLinearLayout rootLayout;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Non-null only while the screen waits for call audio to start. The AUDIO,
	 * CLOSE_ANSWERING_INCOMING, NO_AUDIO and TERMINATED events and the end-call button cancel it
	 * and set it back to null.
	 */
	private TimerTask audioWaitTask = null;
	private long callDuration;
	private NamedTimer audioWaitTimer;
	private boolean keyboardVisible;

	private TextView bcCountTextView;

	private TextView rxTextView;
	private TextView txTextView;
	private TextView avTextView;
	private MenuItem switchCameraMenuItem;
	private MenuItem speakerMenuItem;

	private boolean headsetConnected;
	private boolean bluetoothConnected;

	private NamedTimer inCallTimer;
	private NamedTimer videoCallTimer;
	private NamedTimer videoOffTimer;
	private NamedTimer keyboardTimer;
	private TimerTask inCallTimerTask = null;

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

	private Toolbar toolbar;
	int speakerIconRes;
	int switchIconRes;
	/**
	 * Final and computed once in the constructor, so a network change later in the call does not
	 * update it. When true, the low-data info row is shown while the chat panel is closed.
	 */
	private final boolean bundWidthUsage;
	private String conversationAddress;

	/**
	 * Static split-mode flag. setCollapsed sets it to true when video shrinks into the strip above
	 * the chat and to false when it expands again. onDestroy and onDetach clear it, and many
	 * layout decisions branch on it.
	 */
	public static boolean isVideoFullScreen;

	/**
	 * Decides low-bandwidth mode from two stored preferences and the current network type. The
	 * Wi-Fi flag counts only on TYPE_WIFI, and the cellular flag covers both TYPE_MOBILE and
	 * TYPE_ETHERNET. For example, cellular flag true and type TYPE_ETHERNET gives true, while
	 * Wi-Fi flag true on TYPE_MOBILE gives false.
	 */
	public VideoCallFragment() {
		this.setPendingNumber(TAG);
		this.setCurrentScreen(ScreenType.VIDEO_CALL);
		boolean isLowBandWidthWifi = getContactManager().getBoolean(Constants.lowBandwidthModeWifiUri, false);
		boolean isLowBandWidthCellular = getContactManager().getBoolean(Constants.lowBandwidthModeCellularUri, false);
		int type = ZangiEngine.getInstance().getNetworkService().getNetworkType();

		bundWidthUsage = (isLowBandWidthWifi && type == ConnectivityManager.TYPE_WIFI) ||
				(isLowBandWidthCellular && type == ConnectivityManager.TYPE_MOBILE) ||
				(isLowBandWidthCellular && type == ConnectivityManager.TYPE_ETHERNET);
		Logger.w(TAG, "usageIsBundWidth:   " + bundWidthUsage);
	}

	/**
	 * Weak static handle to the showing fragment. onCreateView sets it and onDestroy clears it;
	 * because the reference is weak, the static field does not keep the fragment alive.
	 */
	public static WeakReference<VideoCallFragment> activeInstance;

	/**
	 * Runs the camera toggle behind a permission check that uses request code 1009. When the check
	 * passes at once, the video toggles directly. Otherwise the callback toggles it later, and
	 * only if the permission is granted.
	 */
	private View.OnClickListener chooseCameraListener = view -> {
		if (PermissionHelper.checkPermission(getActivity(), 1009, true, (permissions, granted) -> {
			if (granted) {
				toggleVideo();
			}
		})) {
			toggleVideo();
		}
	};

	/**
	 * Flips local video. Turning video off stops the camera and resets the button icon. If the
	 * remote side is also not rendering, no video is left in the call, so the call helper is
	 * disabled and the activity is asked to processInCall(true). Turning video on restarts the
	 * camera, re-arms the drag listener and queries video with value 1.
	 */
	private void toggleVideo() {
		if (call.isVideoOn()) {
			startStopVideo(false);
			hideSpeakerOptions();
			chooseCameraButton.setImageResource(R.drawable.video_unselect);
			if (!call.isRendering()) {
				CallHelper.setCallsEnabled(false);
				if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
					// Clears the session microphone mute when the speakerphone is active.
					call.setMicMuted(false);
				}
				if (getActivity() != null) {
					((InCallActivity) getActivity()).processInCall(true);
				}
			}
		} else {
			startStopVideo(true);
			// Re-attaches the drag handler so the local preview can be moved again once video is
			// back.
			localVideoLayout.setOnTouchListener(dragTouchListener);
			setLocalVideoEnabled(true);
			chooseCameraButton.setImageResource(R.drawable.video_select);
		}
	}

	private View.OnClickListener sendMessageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (speakerOptions.getVisibility() == View.VISIBLE
					) {
				speakerOptions.setVisibility(View.INVISIBLE);
			}
			Logger.d(TAG, "sendMessageClickListener");
			animateChatPanel(!collapsed);
			screenVisible = true;
		}
	};

	/**
	 * Routes audio to bluetooth and marks bluetooth as the current route. It hides the bluetooth
	 * row so the options list offers only the other two routes. The headset and speaker listeners
	 * below follow the same pattern: each switches the route, sets the icon, unmutes the mic and
	 * hides its own row.
	 */
	private View.OnClickListener bluetoothClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NotificationEngine.getInstance().getAudioRouteManager().switchToBluetooth();
			setSpeakerIcon(R.drawable.bluetooth);
			call.setMicMuted(false);
			bluetoothLayout.setVisibility(View.GONE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Earpiece route, shown with the headset icon; the headset row is hidden while the other two
	 * rows stay visible.
	 */
	private View.OnClickListener headsetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NotificationEngine.getInstance().getAudioRouteManager().switchToEarpiece();
			setSpeakerIcon(R.drawable.headset);
			call.setMicMuted(false);
			bluetoothLayout.setVisibility(View.VISIBLE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.GONE);
			speakerLayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Speaker route; the speaker row is hidden while bluetooth and headset stay offered.
	 */
	private View.OnClickListener speakerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NotificationEngine.getInstance().getAudioRouteManager().switchToSpeaker();
			setSpeakerIcon(R.drawable.speaker);
			call.setMicMuted(false);
			bluetoothLayout.setVisibility(View.VISIBLE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Closes the open route options list first so it does not stay over the controls, then toggles
	 * mute.
	 */
	private View.OnClickListener microphoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (speakerOptions.getVisibility() == View.VISIBLE
					) {
				speakerOptions.setVisibility(View.INVISIBLE);
			}
			toggleMicrophone(microphoneButton);
		}
	};

	/**
	 * Muting sets both the mute-selected flag and the session mute. Unmuting here clears only the
	 * selected flag and swaps the icon. onCreateView reads the selected flag later to apply the
	 * session mute.
	 */
	private void toggleMicrophone(ImageView microphoneButton) {
		if (call.isMuteSelected()) {
			call.setMuteSelected(false);
			microphoneButton.setImageResource(R.drawable.mic_video);
		} else {
			call.setMuteSelected(true);
			call.setMuted(true);
			microphoneButton.setImageResource(R.drawable.mic_select);
		}
	}

	/**
	 * Forwards the flag to queryVideo as 1 for true and 0 for false. The camera-switch paths
	 * choose the value from which camera is in use.
	 */
	private void setLocalVideoEnabled(boolean enabled) {
		call.queryVideo(true, enabled ? 1 : 0);
	}

	@Override
	public void updateStatistic(final int avMos, final int avJitter, final double avPacketLoss, final double avRx, final double avTx, int avColor, int txColor) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	/**
	 * Hides the count label on the UI thread and stores avGateway under BC_COUNT. onCreateView
	 * reads this value for the label text, with 6 as the default. The preference write runs on the
	 * calling thread, not on the UI thread.
	 */
	@Override
	public void updateBCStatistic(final int avGateway, int runId, final int en) {
		Logger.d("statisticsBCHandler", "ScreenVideoCall");
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bcCountTextView.setVisibility(View.GONE);
				}
			});
		}
		getPreferences().putInt("BC_COUNT", avGateway);
	}

	/**
	 * Central on/off switch for local video. With no session the hosting activity is finished.
	 * Video is marked on only if the remote side is not holding the call, but the preview attach
	 * below still depends only on the argument.
	 */
	private void startStopVideo(boolean on) {
		Logger.i(TAG, "startStopVideo =" + on);

		if (call == null) {
			if (getActivity() != null) {
				getActivity().finish();
			}
			return;
		}
		Logger.i(TAG, "isRemoteHeld =" + call.isRemoteHeld());
		call.setVideoOn(on && !call.isRemoteHeld());
		if (localPreview != null) {
			if (on) {
				if (switchCameraMenuItem != null) {
					switchCameraMenuItem.setVisible(true);
				}
				// Attaches the preview as the session's video producer before bringing it forward,
				// so frames have a surface to draw on.
				call.attachVideoProducer(localPreview, getActivity());
				localPreview.bringToFront();
				videoVerticalDivider.bringToFront();
				// The off branch removes only the preview, which leaves exactly two children. In
				// that case the children are rebuilt in the order preview, toggle icon, divider,
				// so the preview is drawn first and the icon and divider stay on top of it.
				if (localVideoLayout.getChildCount() == 2) {
					localVideoLayout.removeAllViews();
					localVideoLayout.addView(localPreview);
					localVideoLayout.addView(toggleCameraImageView);
					localVideoLayout.addView(videoVerticalDivider);
				}
				updateLocalPreviewLayout();
			} else {
				CallHelper.setCallsEnabled(false);
				if (switchCameraMenuItem != null) {
					switchCameraMenuItem.setVisible(false);
				}
				// Clears the turnOnLocalVideoAction flag in the main activity arguments so the
				// camera is marked as deliberately off.
				MainZangiActivity.getArguments().putBoolean(Constants.turnOnLocalVideoAction, false);
				localVideoLayout.removeView(localPreview);
			}
			localVideoLayout.setVisibility(on ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Attaches the remote renderer to the session, but only when neither side has the call on
	 * hold. It returns early when the renderer view is missing.
	 */
	@TargetApi(13)
	private void startPreviewRenderer(boolean start) {
		if (remoteRenderer == null) {
			return;
		}
		if (start) {
			WindowManager wm = (WindowManager) (getActivity().getSystemService(Context.WINDOW_SERVICE));
			Point displaySize = new Point();
			if (Build.VERSION.SDK_INT >= 11) {
			Display display = wm.getDefaultDisplay();
				display.getSize(displaySize);
			}

			if (call != null && !call.isRemoteHeld() && !call.isOnHold()) {
				call.attachRenderer(ZangiMainApplication.getContext(), remoteRenderer);
			}
		}
	}

	private void hideSpeakerOptions() {
		if (speakerOptions.getVisibility() == View.VISIBLE) {
			speakerOptions.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Looks up the platform status_bar_height dimension by name and returns 0 when the resource
	 * does not exist.
	 */
	public int getStatusBarHeight() {
		Resources resources = ZangiMainApplication.getContext().getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	/**
	 * Inflates the menu and then re-applies the cached icon resource IDs. setSpeakerIcon and
	 * setSwitchCameraIcon can run before the menu exists; they store the ID in speakerIconRes and
	 * switchIconRes so the icons can be restored here.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.video_call_menu, menu);
		switchCameraMenuItem = menu.findItem(R.id.switch_camera_button);
		speakerMenuItem = menu.findItem(R.id.speaker_button);
		setSpeakerIcon(speakerIconRes);
		setSwitchCameraIcon(switchIconRes);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The switch-camera action is visible only while local video is on. This depends on
	 * onCreateOptionsMenu having set switchCameraMenuItem.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (call != null && call.isVideoOn()) {
			switchCameraMenuItem.setVisible(true);
		} else {
			switchCameraMenuItem.setVisible(false);
		}
	}

	/**
	 * The home/up arrow toggles the chat panel instead of navigating. The other two items switch
	 * the camera or open the audio route options.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				toggleChatPanel();
				break;
			case R.id.switch_camera_button:
				toggleCameraSwitch();
				break;
			case R.id.speaker_button:
				toggleSpeakerOptions();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the chat when it is closed and closes it when it is open, going by the collapsed flag.
	 * It hides the route options first.
	 */
	private void toggleChatPanel() {
		if (speakerOptions.getVisibility() == View.VISIBLE) {
			speakerOptions.setVisibility(View.INVISIBLE);
		}
		Logger.d(TAG, "sendMessageClickListener");
		animateChatPanel(!collapsed);
		screenVisible = true;
	}

	/**
	 * While video is on, this re-queries local video with a value chosen by which camera is
	 * active. While video is off, it starts the camera and lays it out as the split-mode square.
	 * For example, screenWidth 1080 gives 540 by 540.
	 */
	private void toggleCameraSwitch() {
		if (call.isVideoOn()) {
			if (!com.zalrebex.zangi.core.media.CameraHelper.isUsingFrontCamera()) {
				setLocalVideoEnabled(true);
			} else {
				setLocalVideoEnabled(false);
			}
		} else {
			startStopVideo(true);
			applyVideoLayout(screenWidth / 2, screenWidth / 2);
			turnOnCameraInSwipe.setBackgroundResource(R.drawable.switch_camera);
			turnOnCameraInSwipe.bringToFront();
		}
	}

	/**
	 * Uses isShown, so the list counts as open only when it and its parents are visible. Routes
	 * that are not connected are dimmed to alpha 125 and disabled, and connected routes get alpha
	 * 250 and are enabled.
	 */
	private void toggleSpeakerOptions() {
		if (speakerOptions.isShown()) {
			speakerOptions.setVisibility(View.GONE);
		} else {
			if (headsetConnected) {
				headsetOpt.getBackground().setAlpha(250);
				headsetLayout.setEnabled(true);
			} else {
				headsetOpt.getBackground().setAlpha(125);
				headsetLayout.setEnabled(false);
			}
			if (bluetoothConnected) {
				bluetoothOpt.getBackground().setAlpha(250);
				bluetoothLayout.setEnabled(true);
			} else {
				bluetoothOpt.getBackground().setAlpha(125);
				bluetoothLayout.setEnabled(false);
			}
			speakerOptions.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without setHasOptionsMenu(true), Android does not call onCreateOptionsMenu for this
	 * fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.d(TAG, "!!!!!onCreateView");
		// Publishes this fragment through the weak static handle before any views exist.
		activeInstance = new WeakReference<VideoCallFragment>(this);
		// Keeps the display on for the whole call, both on the window and on the root layout
		// below.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		rootLayout = (SoftKeyboardHandledLinearLayout) inflater.inflate(R.layout.view_call_incall_video, container, false);
		Bundle bundle = new Bundle();
		bundle.putBoolean("ankap", true);
		toolbar = (Toolbar) rootLayout.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
		((AppCompatActivity) getActivity()).getSupportActionBar().setShowHideAnimationEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
		if (!rootLayout.getKeepScreenOn()) {
			rootLayout.setKeepScreenOn(true);
		}
		// Registers this fragment weakly for statistics callbacks.
		ZangiWrapper.setStatisticListener(new WeakReference<>(this));
		// Takes the live session once. Almost every method afterwards dereferences call.
		call = AvSession.getLiveSession();
		// Width and height come from stored preferences with 0 as the default. screenHeight must
		// be read before getNavigationBarHeight, which compares against it.
		screenHeight = getPreferences().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
		screenWidth = getPreferences().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0);
		int navbar = getNavigationBarHeight(ZangiMainApplication.getContext(), Configuration.ORIENTATION_PORTRAIT);
		// chatMaxSize is the screen height minus the half-width video strip, the navigation bar
		// and the status bar. For example, 1920 - 540 - 0 - 72 = 1308 px for a 1080 by 1920 screen
		// with a 72 px status bar and no navigation bar.
		chatMaxSize = screenHeight - screenWidth / 2 - navbar;
		chatMaxSize = chatMaxSize - getStatusBarHeight();

		// Shrinks the chat panel while the soft keyboard is up. Deltas above 100 and below 200 are
		// treated as 0, and deltas over 300 have savedDelta subtracted. The panel height becomes
		// min(current height, chatMaxSize) minus delta; for example, 1308 - 700 = 608.
		// setDragViewHeight changes the height only in split mode.
		rootLayout.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.KeyboardVisibilityListener() {
			int savedDelta = 0;

			@Override
			public void onKeyboardShown() {
				if (rootLayout.delta > 100 && rootLayout.delta < 200) {
					rootLayout.delta = 0;
				}
				if (rootLayout.delta > 300) {
					rootLayout.delta = rootLayout.delta - savedDelta;
				}
				setDragViewHeight(Math.min(dragView.getHeight(), chatMaxSize) - rootLayout.delta);
				keyboardVisible = true;
			}

			// On hide with a leftover delta, the full panel height is restored after a 200 ms
			// timer rather than at once. With no delta it is restored immediately.
			@Override
			public void onKeyboardHidden() {
				savedDelta = 0;
				if (rootLayout.delta > 0) {
					keyboardTimer = new NamedTimer("keyboard_timer");
					keyboardTimer.schedule(createKeyboardHideTask(), 200);
				} else {
					setDragViewHeight(chatMaxSize);
				}
				keyboardVisible = false;
			}
		});
		dragView = (RelativeLayout) rootLayout.findViewById(R.id.dragView);
		frameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
		remoteAbsLayout = (AbsoluteLayout) rootLayout.findViewById(R.id.remote_abs_layout);
		slidingLayout = (RelativeLayout) rootLayout.findViewById(R.id.sliding_layout);
		localVideoLayout = (RelativeLayout) rootLayout.findViewById(R.id.local_video_relative_layout);
		poorConnectionLayout = (FrameLayout) rootLayout.findViewById(R.id.poor_connection_layout);
		toggleCameraImageView = (ImageView) rootLayout.findViewById(R.id.toggle_camera_image_view);
		videoVerticalDivider = rootLayout.findViewById(R.id.video_vertical_divider_line);
		turnOnCameraInSwipe = (ImageView) rootLayout.findViewById(R.id.turn_on_camera_in_swipe);
		maximizeView = (ImageView) rootLayout.findViewById(R.id.maximize_view);
		videoCallUnderline = (ImageView) rootLayout.findViewById(R.id.video_call_underline);
		// Resets the drag origin for the local preview to the top-left corner.
		baseX = 0;
		baseY = 0;
		snapSmall = 50;
		snapMedium = 100;
		snapLarge = 150;
		snapMinimum = 100;
		layoutOptions = (LinearLayout) rootLayout.findViewById(R.id.layout_options);
		lowDataTv = (TextView) rootLayout.findViewById(R.id.low_data_tv);
		final TextView lowDataBubble = (TextView) rootLayout.findViewById(R.id.low_data_bubble);
		// Tapping the low-data label shows or hides its explanation bubble.
		lowDataTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (lowDataBubble.getVisibility() == View.VISIBLE) {
					lowDataBubble.setVisibility(View.GONE);
				} else {
					lowDataBubble.setVisibility(View.VISIBLE);
				}
			}
		});
		layoutOptionsNested = (LinearLayout) rootLayout.findViewById(R.id.layout_options_nested);
		lowDataInfoLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_low_data_info);
		// The low-data row appears only in low-bandwidth mode; animateChatPanel hides it while the
		// chat is open.
		if(bundWidthUsage) {
			lowDataInfoLayout.setVisibility(View.VISIBLE);
		}
		frameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
		timerTextView = (TextView) rootLayout.findViewById(R.id.timer_text_view);
		chooseCameraButton = (ImageView) rootLayout.findViewById(R.id.choose_camera_button);
		speakerOptions = (RelativeLayout) rootLayout.findViewById(R.id.speaker_options);
		speakerOpt = (ImageView) rootLayout.findViewById(R.id.speaker_opt);
		endCallButton = (LinearLayout) rootLayout.findViewById(R.id.end_call_button);
		microphoneButton = (ImageView) rootLayout.findViewById(R.id.microphone_button);
		localPreview = (MyProxyVideoProducerPreview) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
		remoteRenderer = (NativeGL20RendererYUV) rootLayout.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
		remoteFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.remote_frame_layout);
		bluetoothLayout = (RelativeLayout) rootLayout.findViewById(R.id.bluetooth_layout);
		headsetLayout = (RelativeLayout) rootLayout.findViewById(R.id.headset_layout);
		headsetOpt = (ImageView) rootLayout.findViewById(R.id.headset_opt);
		bluetoothOpt = (ImageView) rootLayout.findViewById(R.id.bluetooth_tm);
		speakerLayout = (RelativeLayout) rootLayout.findViewById(R.id.speaker_layout);
		selectedImg = (ImageView) rootLayout.findViewById(R.id.selected_img);
		RelativeLayout videoSettingsLayout = (RelativeLayout) rootLayout.findViewById(R.id.video_settings_layout);
		bcCountTextView = (TextView) rootLayout.findViewById(R.id.bc_count);
		rxTextView = (TextView) rootLayout.findViewById(R.id.rx_text_view);
		txTextView = (TextView) rootLayout.findViewById(R.id.tx_text_view);
		avTextView = (TextView) rootLayout.findViewById(R.id.av_text_view);

		chooseCameraButton.setOnClickListener(chooseCameraListener);
		endCallButton.setOnClickListener(endCallListener);
		microphoneButton.setOnClickListener(microphoneClickListener);
		bluetoothLayout.setOnClickListener(bluetoothClickListener);
		headsetLayout.setOnClickListener(headsetClickListener);
		speakerLayout.setOnClickListener(speakerClickListener);
		// Attaches the drag handler to the local preview container. Its behaviour depends on the
		// render state; see dragTouchListener.
		localVideoLayout.setOnTouchListener(dragTouchListener);

		videoSettingsLayout.setVisibility(View.GONE);

		// Starts the camera at once when the activity arguments ask for local video.
		if (getActivityArguments().getBoolean(Constants.turnOnLocalVideoAction, false)) {
			startStopVideo(true);
			chooseCameraButton.setImageResource(R.drawable.video_select);
		} else {
			chooseCameraButton.setImageResource(R.drawable.video_unselect);
		}
		// Taps on the remote video show or hide the controls. Returning false leaves the event
		// unconsumed, so the view's own handling still runs.
		remoteRenderer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Logger.d("VIDEO_CALL_SCREEN", "mViewRemoteVideoPreview");
				toggleControlsVisibility(isVideoFullScreen);
				return false;
			}
		});

		rootLayout.setKeepScreenOn(true);

		screenVisible = true;

		// Returns true so the frame receives the whole gesture. Android delivers MOVE and UP only
		// to a view that consumed DOWN, and handleDragEvent needs both DOWN and UP.
		frameLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				handleDragEvent(event);
				return true;
			}
		});

		turnOnCameraInSwipe.setOnClickListener(switchCameraListener);
		maximizeView.setOnClickListener(maximizeListener);
		bcCountTextView.setText(String.format("bc: %d", getPreferences().getInt("BC_COUNT", 6)));
		startPreviewRenderer(true);

		// One-shot callback. When the preview first becomes available it applies the layout for
		// the current mode and then removes itself, so later frames do not relayout.
		localPreview.prevAvail= new PreviewAvailableListener() {
			@Override
			public void onPreviewAvailable() {
				if (localPreview != null) {
					if (isVideoFullScreen) {
						applyVideoLayout(screenWidth / 2, screenWidth / 2);
					} else {
						updateLocalPreviewLayout();
					}
					localPreview.prevAvail = null;
				}
			}
		};

		// Messaging service stays enabled while video is full size; setCollapsed disables it in
		// split mode.
		NotificationEngine.getInstance().getMessagingService().setEnabled(true);
		setSwitchCameraIcon(R.drawable.switch_camera);
		// If audio has not started yet, the answering hint is scheduled for 1500 ms later, and the
		// AUDIO event starts the duration timer instead. If audio is already running, the timer
		// starts now.
		if (call != null) {
			if (!call.isAudioRunning()) {
				audioWaitTimer = new NamedTimer("Audio Waiting Timer");
				audioWaitTask = createAnsweringTask();
				audioWaitTimer.schedule(audioWaitTask, 1500);
			} else {
				startCallTimer();
			}
			if (call != null && call.isMuteSelected()) {
				call.setMuted(true);
				microphoneButton.setImageResource(R.drawable.mic_select);
			}
			// Applies the saved mute selection to the session and to the microphone icon, so mute
			// state carries over when the screen is rebuilt.
			if (call != null) {
				if (call.isMuteSelected()) {
					call.setMuted(true);
					microphoneButton.setImageResource(R.drawable.mic_select);
				} else {
					call.setMuted(false);
					microphoneButton.setImageResource(R.drawable.mic_video);
				}
			} else {
				getActivity().finish();
			}
			// Resolves the remote party's contact and sets conversationAddress through
			// startConversation. The chat panel paths compare and open conversationAddress, so
			// this must run before the panel is used.
			ZangiContact contact = getContactImporter().findContactByNumber(call.getRemotePartyNumber());
			startConversation(call.getRemotePartyNumber(), contact);
		} else {
			getActivity().finish();
		}
		return rootLayout;
	}

	/**
	 * The local variable first holds a stored display size, not a resource ID. The navigation bar
	 * height is looked up only when screenHeight exceeds that stored size by more than 90 px. For
	 * example, 1920 - 1794 = 126 looks up the portrait or landscape dimension, while 1920 - 1860 =
	 * 60 returns 0.
	 */
	private int getNavigationBarHeight(Context context, int orientation) {
		int resourceId = getPreferences().getInt(PreferenceKeys.DISPLAY_SIZE_KEY, 0);
		if (screenHeight - resourceId > 90) {
			Resources resources = context.getResources();
			resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
			if (resourceId > 0) {
				return resources.getDimensionPixelSize(resourceId);
			}
		}
		return 0;
	}

	int sliderOffset = 0;
	/**
	 * Full height of the chat panel in pixels, computed in onCreateView.
	 */
	int chatMaxSize = 0;
	/**
	 * True while the chat panel is open and the video sits in the half-width strip.
	 */
	boolean collapsed = false;

	/**
	 * Resizes the bottom-anchored chat container only in split mode and only when its height
	 * actually changes, so repeated calls do not trigger extra layout passes.
	 */
	private void setDragViewHeight(int size) {
		if (dragView.getHeight() != size && isVideoFullScreen) {
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, size);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dragView.setLayoutParams(params);
		}
	}

	/**
	 * Behaves in two ways. If the remote is not rendering, or the screen is in split mode, a
	 * finger lift toggles the controls and the gesture feeds the chat swipe logic. Otherwise the
	 * local preview is a movable picture-in-picture and is dragged by margins, with each move
	 * measured from baseX and baseY.
	 */
	private View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent p_event) {
			int y = (int) p_event.getY();
			int x = (int) p_event.getX();
			if (!call.isRendering() || isVideoFullScreen) {
				if (p_event.getAction() == MotionEvent.ACTION_UP) {
					Logger.d("VIDEO_CALL_SCREEN", "p_event.getAction()");
					toggleControlsVisibility(isVideoFullScreen);
				}
				handleDragEvent(p_event);
				return true;
			}
			switch (p_event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartX = p_event.getX();
					touchStartY = (int) p_event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					deltaX = p_event.getX() - touchStartX;
					deltaY = p_event.getY() - touchStartY;
					// New position = last accepted position + finger delta. For example, baseX 100
					// with a move of 30 px gives newX 130. baseY is shared with handleDragEvent,
					// which also writes it.
					newX = baseX + deltaX;
					newY = baseY + deltaY;

					// Set boundaries for the drag
					if ((newX > 0)
							&& (newY > 0)
							&& ((newX + view.getWidth()) < slidingLayout
							.getWidth())
							&& ((newY + view.getHeight()) < slidingLayout
							.getHeight())) {

						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								view.getMeasuredWidth(), view.getMeasuredHeight());
						layoutParams.setMargins((int) newX, (int) newY, 0, 0);
						view.setLayoutParams(layoutParams);

						baseX = newX;
						baseY = newY;
					}
					break;
				default:
					break;
			}
			return true;
		}
	};

	float dragOffset = 0.0F;
	float touchStartX;
	float touchStartY;
	float newX;
	float newY;
	float baseX;
	float baseY;
	float snapSmall;
	float snapMedium;
	float snapLarge;
	float snapMinimum;
	float deltaX;
	float deltaY;

	/**
	 * Turns vertical swipes into panel commands. An upward swipe of more than 300 px that starts
	 * above the bottom 100 px opens the chat. For example, with screenHeight 1920, DOWN at 1500
	 * and UP at 1100 gives 400 > 300 and 1500 < 1820, so it opens. While the chat is open, a
	 * downward swipe of more than 100 px closes it.
	 */
	private void handleDragEvent(MotionEvent p_event) {
		int y = (int) p_event.getY();
		switch (p_event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartY = y;
				Logger.d(TAG, "!!!!!m_lastTouchY =" + touchStartY);
				break;
			case MotionEvent.ACTION_MOVE:
				baseY = y;
				break;
			case MotionEvent.ACTION_UP:
				if (!collapsed && touchStartY - y > 300 && touchStartY < screenHeight - 100 ) {
					animateChatPanel(true);
				} else if (collapsed && y - touchStartY > 100) {
					animateChatPanel(false);
				}
				break;
			default:
		}
	}

	/**
	 * Does nothing when the state already matches. Collapsing shrinks the frame to screenWidth by
	 * screenWidth/2, locks portrait, sets the split-mode flags, turns off the messaging service
	 * and shows black behind any missing video. Expanding restores the full-size layouts and
	 * unlocks the orientation.
	 */
	private void setCollapsed(boolean collapse) {
		if (collapsed == collapse) return;
		if (collapse) {

			frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
			applyVideoLayout(screenWidth / 2, screenWidth / 2);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			videoCallUnderline.setVisibility(View.GONE);
			collapsed = true;
			isVideoFullScreen = true;
			NotificationEngine.getInstance().getMessagingService().setEnabled(false);

			if (!call.isRendering()) {
				remoteRenderer.setBackgroundColor(Color.BLACK);
			}
			if (!call.isVideoOn()) {
				localVideoLayout.setVisibility(View.VISIBLE);
				localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 2, screenWidth / 2));
				localVideoLayout.setBackgroundColor(Color.BLACK);
			}

			Logger.d("VIDEO_CALL_SCREEN", "START ANIMATION");
			toggleControlsVisibility(isVideoFullScreen);
			// Marks the active chat's messages as seen, clears its notification, and broadcasts a
			// badge refresh, because the chat is now visible.
			getContactManager().getMessageIndex(ConversationManager.INSTANCE.getActiveJid());
			getZangiApp().clearMessageNotification(ConversationManager.INSTANCE.getActiveJid());
			if (getActivity() != null)
				getActivity().sendBroadcast(new Intent("com.simusamobi.voip.ScreenTabSms.badge"));
		} else {
			if (!call.isRendering()) {
				remoteRenderer.setBackgroundResource(0);
			}
			if (!call.isVideoOn()) {
				localVideoLayout.setVisibility(View.GONE);
			}
			// Cancels any pending keyboard-hide resize, since the panel is about to close.
			if (keyboardTimer != null) {
				keyboardTimer.cancel();
				keyboardTimer = null;
			}
			hideKeyboard(rootLayout);
			isVideoFullScreen = false;
			NotificationEngine.getInstance().getMessagingService().setEnabled(true);
			Logger.d("VIDEO_CALL_SCREEN", "STOP ANIMATION)");
			toggleControlsVisibility(isVideoFullScreen);
			videoCallUnderline.setVisibility(View.VISIBLE);
			if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			updateLocalPreviewLayout();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 0, 0);
			remoteAbsLayout.setLayoutParams(params);
			remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
			// If a different chat became active during the call, the call's own conversation is
			// reopened in the chat container. conversationAddress must be non-null here.
			if (!conversationAddress.equals(ConversationManager.INSTANCE.getActiveJid())) {
				ConversationManager.INSTANCE.openConversationByJid(conversationAddress, getActivity(), false, null, null, R.id.conversation_list_layout);
				isVideoFullScreen = true;
				if (ConversationManager.INSTANCE.getConversationFragmentRef() != null && ConversationManager.INSTANCE.getConversationFragmentRef().get() != null) {
					((ConversationFragment) ConversationManager.INSTANCE.getConversationFragmentRef().get()).refreshOnResume();
				}
			}
		}
		collapsed = collapse;
	}

	/**
	 * Works only in portrait (height > width); in landscape it returns without any change. When
	 * opening, the container is set to chatMaxSize and the low-data row is hidden before the
	 * slide. When closing, setCollapsed(false) restores the video first, and the slide then runs.
	 */
	private void animateChatPanel(final boolean open) {
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getRotation();

		int height = display.getHeight();
		int width = display.getWidth();
		if (!(height > width)) {
			return;
		}

		final int finalSize = open ? chatMaxSize : 0;

		if (!open) {
			if (bundWidthUsage) {
				lowDataInfoLayout.setVisibility(View.VISIBLE);
			}
			setCollapsed(open);
		} else {
			if (bundWidthUsage) {
				lowDataInfoLayout.setVisibility(View.GONE);
			}

			Logger.d(TAG, "!!!!!animate chatFragmentMaxSize=" + finalSize);
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, finalSize);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dragView.setLayoutParams(params);
		}
		animate(open, finalSize);
	}

	/**
	 * Slides the chat container over 300 ms. Opening moves it from chatMaxSize px below its place
	 * up to 0, and closing moves it from 0 down by chatMaxSize. At the end the height is fixed at
	 * finalSize, which is 0 when closed. The later setCollapsed call returns early on close
	 * because animateChatPanel already collapsed it.
	 */
	private void animate(final boolean open, final int finalSize) {
		int startY = open ? chatMaxSize : 0;
		int endY = open ? 0 : chatMaxSize;

		Animation slide = new TranslateAnimation(0, 0, startY, endY);
		slide.setDuration(300);
		dragView.startAnimation(slide);

		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (!open) {
					videoVerticalDivider.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams params;
				params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, finalSize);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				dragView.setLayoutParams(params);
				if (open) {
					// Once the slide ends, the call's conversation is opened in the chat container
					// and refreshed.
					ConversationManager.INSTANCE.setForwardingInProgress(true);
					ConversationManager.INSTANCE.openConversationByJid(conversationAddress, getActivity(), false, null, null, R.id.conversation_list_layout);
					isVideoFullScreen = true;
					if (ConversationManager.INSTANCE.getConversationFragmentRef() != null && ConversationManager.INSTANCE.getConversationFragmentRef().get() != null) {
						((ConversationFragment) ConversationManager.INSTANCE.getConversationFragmentRef().get()).refreshOnResume();
					}
				}
				setCollapsed(open);
				if (open) {
					videoVerticalDivider.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * Runs once on the timer thread 1500 ms after the screen opens. If audio still has not
	 * started, it sets the answering title on the UI thread.
	 */
	private TimerTask createAnsweringTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (!call.isAudioRunning() && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toolbar.setTitle(R.string.answering);
						}
					});
				}
			}
		};
	}

	/**
	 * Converts the remote number or JID into a number without the plus sign. If that fails, it
	 * shows an error and returns, which leaves conversationAddress unset. When the caller gives no
	 * contact, it falls back to a storage lookup by number.
	 */
	private void startConversation(String numberOrJid, ZangiContact contact) {
		//  Convert number or jid into number
		final String number = PhoneNumbers.toNumberWithoutPlus(numberOrJid, PhoneNumbers.getZipCode(), false);

		Logger.d(TAG, "!!!!!Start conversation with " + number);
		if (number == null) {
			showMessageRes(R.string.invalid_number);
			return;
		}

		if (contact == null) {
			contact = getStorageService().getContactByNumber(number);
		}

		ZangiContact finalContact = contact;
		conversationAddress = number;
		if (getStorageService().getConversationByNumber(conversationAddress) == null) {
			Conversation conversation = new Conversation();
			conversation.setGroup(false);

			if (finalContact != null) {
				conversation.setContactInfo(finalContact, number);
				conversation.setContact(finalContact);
			} else {
				conversation.setNumber(number);
			}
		}
	}

	/**
	 * If the session already has video on when the view is built, the preview is restarted. Video
	 * is queried as enabled only when the front camera is not in use.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.d(TAG, "!!!!!onViewCreated");
		Logger.d("VIDEO CALL SCREEN", "!!!!!onViewCreated");
		if (call != null && call.isVideoOn()) {
			startStopVideo(true);
			if (com.zalrebex.zangi.core.media.CameraHelper.isUsingFrontCamera()) {
				chooseCameraButton.setImageResource(R.drawable.video_select);
			} else {
				setLocalVideoEnabled(true);
				chooseCameraButton.setImageResource(R.drawable.video_select);
			}
		}
	}

	/**
	 * Fires 12 s after the controls appear in full-size mode. It hides the toolbar, timer and
	 * bottom bar, slides the bar down 100 px over 200 ms, and cancels its own timer. It exits when
	 * the fragment is no longer attached.
	 */
	private TimerTask createHideControlsTask() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> {
					hideSpeakerOptions();
					timerTextView.setVisibility(View.GONE);
					layoutOptionsNested.setVisibility(View.GONE);
					toolbar.setVisibility(View.GONE);
					speakerOptions.setVisibility(View.GONE);
					Animation animation;
					animation = new TranslateAnimation(0, 0, 0, 100);
					animation.setDuration(200);
					layoutOptionsNested.startAnimation(animation);
					if (videoCallTimer != null) {
						videoCallTimer.cancel();
						videoCallTimer = null;
					}
				});
			}
		};
		return task;
	}

	/**
	 * Split-mode version of the auto-hide: after 12 s it hides only the timer, the camera button
	 * and the maximize button, then cancels its own timer.
	 */
	private TimerTask createHideButtonsTask() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideSpeakerOptions();
						timerTextView.setVisibility(View.GONE);
						turnOnCameraInSwipe.setVisibility(View.GONE);
						maximizeView.setVisibility(View.GONE);
						if (videoCallTimer != null) {
							videoCallTimer.cancel();
							videoCallTimer = null;
						}
					}
				});
			}
		};
		return task;
	}

	/**
	 * Restores the chat panel to full height 200 ms after the keyboard closes, then drops its
	 * timer.
	 */
	private TimerTask createKeyboardHideTask() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> {
					setDragViewHeight(chatMaxSize);
					if (keyboardTimer != null) {
						keyboardTimer.cancel();
						keyboardTimer = null;
					}
				});
			}
		};
		return task;
	}

	/**
	 * Every call passes isVideoFullScreen as the argument. In full-size mode a tap hides a visible
	 * control bar and cancels the auto-hide; otherwise it shows the bar with a 100 ms slide-in and
	 * arms a 12 s auto-hide. In split mode any visible bar is hidden first, and the tap then
	 * toggles the maximize and camera buttons with their own 12 s auto-hide.
	 */
	private void toggleControlsVisibility(boolean collapsed22) {
		if (!collapsed22) {
			maximizeView.setVisibility(View.GONE);
			turnOnCameraInSwipe.setVisibility(View.GONE);
			if (layoutOptionsNested.isShown()) {
				timerTextView.setVisibility(View.GONE);
				hideSpeakerOptions();
				if (videoCallTimer != null) {
					videoCallTimer.cancel();
					videoCallTimer = null;
				}
				call.isVideoOn();
				layoutOptionsNested.setVisibility(View.GONE);
				toolbar.setVisibility(View.GONE);
				speakerOptions.setVisibility(View.GONE);
			} else {
				if (call.isVideoOn()) {
					Camera.getNumberOfCameras();
				}
				timerTextView.setVisibility(View.VISIBLE);
				layoutOptionsNested.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
				Animation animation;
				animation = new TranslateAnimation(0, 0, 200, 0);
				animation.setDuration(100);
				layoutOptions.startAnimation(animation);
				videoCallTimer = new NamedTimer("Video call Timer");
				videoCallTimer.schedule(createHideControlsTask(), 12000);
			}
		} else {
			if (layoutOptionsNested.isShown()) {
				hideSpeakerOptions();
				timerTextView.setVisibility(View.GONE);
				if (videoCallTimer != null) {
					videoCallTimer.cancel();
					videoCallTimer = null;
				}
				call.isVideoOn();
				layoutOptionsNested.setVisibility(View.GONE);
				toolbar.setVisibility(View.GONE);
				speakerOptions.setVisibility(View.GONE);
			}
			if (maximizeView.isShown()) {
				if (videoCallTimer != null) {
					videoCallTimer.cancel();
					videoCallTimer = null;
				}
				timerTextView.setVisibility(View.GONE);
				maximizeView.setVisibility(View.GONE);
				turnOnCameraInSwipe.setVisibility(View.GONE);
			} else {
				timerTextView.setVisibility(View.VISIBLE);
				maximizeView.setVisibility(View.VISIBLE);
				turnOnCameraInSwipe.setVisibility(View.VISIBLE);
				videoCallTimer = new NamedTimer("Video call Timer");
				videoCallTimer.schedule(createHideButtonsTask(), 12000);
			}
		}
	}

	/**
	 * Starts the one-second title ticker at most once, since inCallTimerTask must be null, and
	 * only for an active session. Each tick shows the hold text, the remote-hold text, or the
	 * elapsed time. The activity is captured when the ticker starts and is reused on every tick.
	 */
	private void startCallTimer() {
		final Activity activity = getActivity();

		if (call != null && inCallTimerTask == null && call.isActive()) {
			inCallTimer = new NamedTimer("Timer In Call");
			inCallTimerTask = new TimerTask() {
				@Override
				public void run() {
					if (call == null) {
						return;
					}
					String st = "";
					// While the call is on hold on an incoming audio route, the controls are
					// disabled once; the running-call branch below re-enables them.
					if (call.isOnHold()) {
						st = getString(R.string.call_on_hold);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (getZangiApp().getAudioRouteManager().isIncoming() && !audioDisabled) {
									disableAudioWhileCall();
								}
							}
						});
					} else if (call.isRemoteHeld()) {
						st = getString(R.string.is_on_anoter_call_hold);
					} else if (timerTextView != null) {
						// Elapsed time since the session start, formatted as minutes and leftover
						// seconds. For example, 125000 ms gives 2 minutes and 125 - 120 = 5
						// seconds, so "02:05". Minutes are not wrapped at 60, so 75 minutes shows
						// as "75:03".
						callDuration = SystemClock.elapsedRealtime() - call.getStartTime();
						String time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(callDuration),
								TimeUnit.MILLISECONDS.toSeconds(callDuration) -
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callDuration)));
						st = time;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (audioDisabled) {
									enableAudioWhileCall();
								}
							}
						});
					} else {
						st = "";
					}

					if (activity != null) {
						final String title = st;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (title != null) {
									toolbar.setTitle(title);
								}
							}
						});
					}
				}
			};
			inCallTimer.schedule(inCallTimerTask, 0, 1000);
		}
	}

	/**
	 * Greys out the camera and microphone buttons to alpha 125 and disables them along with the
	 * speaker menu item. speakerMenuItem must already exist.
	 */
	private void disableAudioWhileCall() {
		speakerMenuItem.setEnabled(false);
		chooseCameraButton.setEnabled(false);
		microphoneButton.setEnabled(false);
		chooseCameraButton.getBackground().setAlpha(125);
		microphoneButton.getBackground().setAlpha(125);
		audioDisabled = true;
		Logger.d(TAG, "disableAudioWhileCall from video call");
	}

	/**
	 * Returns early until the options menu has been created. audioDisabled then stays true, so the
	 * next timer tick tries again.
	 */
	private void enableAudioWhileCall() {
		if (speakerMenuItem == null || chooseCameraButton == null || microphoneButton == null) {
			return;
		}
		speakerMenuItem.setEnabled(true);
		chooseCameraButton.setEnabled(true);
		microphoneButton.setEnabled(true);
		microphoneButton.getBackground().setAlpha(250);
		headsetOpt.getBackground().setAlpha(250);
		bluetoothOpt.getBackground().setAlpha(250);
		speakerOpt.getBackground().setAlpha(250);
		Logger.d(TAG, "enableAudioWhileCall from video call !!!!!!!!!!!!!");
		audioDisabled = false;
	}


	/**
	 * Stops the local camera and resets the static flags so a later screen starts with video at
	 * full size.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (call != null) {
			call.stopVideo();
			if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
				call.setMicMuted(false);
			}
		}
		isVideoFullScreen = false;
		activeInstance = null;

		hideKeyboard(rootLayout);

		Logger.d(TAG, "!!!!!onDestroy");
	}

	/**
	 * Removes the portrait lock left by the chat mode and records callScreenAction in the activity
	 * arguments. It syncs the audio route UI and maps display rotation to preview rotation: 90
	 * gives 270, 270 gives 90, and 0 gives 0, while 180 leaves the preview rotation as it was.
	 * With no session the activity is finished.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "!!!!!onResume");
		if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		getActivityArguments().putInt(Constants.callScreenAction, 3);

		refreshAudioRoute();
		if (ImageLoader.getInstance() != null) {
			ImageLoader.getInstance().resume();
		}

		if (call != null) {
			WindowManager wm = (WindowManager) (getActivity().getSystemService(Context.WINDOW_SERVICE));
			Display display = wm.getDefaultDisplay();
			int rotation = display.getRotation();
			switch (rotation) {
				case Surface.ROTATION_90: {
					call.setPreviewRotation(true, 270);
					break;
				}
				case Surface.ROTATION_180:
					break;
				case Surface.ROTATION_270:
					call.setPreviewRotation(true, 90);
					break;
				default:
					call.setPreviewRotation(true, 0);
					break;

			}
		} else {
			getActivity().finish();
		}
	}

	/**
	 * Shows the underline only in portrait. It maps each display rotation to a preview rotation
	 * (90 to 270, 180 to 180, 270 to 90, otherwise 0) and recomputes the preview layout for the
	 * new shape.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (call != null) {
			WindowManager wm = (WindowManager) (getActivity().getSystemService(Context.WINDOW_SERVICE));
			Display display = wm.getDefaultDisplay();
			int rotation = display.getRotation();
			int height = display.getHeight();
			int width = display.getWidth();
			if (height > width) {
				// portrait
				videoCallUnderline.setVisibility(View.VISIBLE);
			} else {
				videoCallUnderline.setVisibility(View.GONE);
			}

			switch (rotation) {
				case Surface.ROTATION_90: {
					call.setPreviewRotation(true, 270);
					updateLocalPreviewLayout();
					break;
				}
				case Surface.ROTATION_180: {
					call.setPreviewRotation(true, 180);
					updateLocalPreviewLayout();
					break;
				}
				case Surface.ROTATION_270: {
					call.setPreviewRotation(true, 90);
					updateLocalPreviewLayout();
					break;
				}
				default: {
					call.setPreviewRotation(true, 0);
					updateLocalPreviewLayout();
					break;
				}
			}
		}
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Returns {width, height} of the full display including system bars. API 17 and above use
	 * getRealMetrics. API 14 to 16 call the raw size methods by reflection and fall back to
	 * getWidth and getHeight on any exception. Older versions use getWidth and getHeight directly.
	 */
	private int[] getRealDisplaySize() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int[] resolutions = new int[2];
		if (Build.VERSION.SDK_INT >= 17) {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getRealMetrics(metrics);
			resolutions[0] = metrics.widthPixels;
			resolutions[1] = metrics.heightPixels;
		} else if (Build.VERSION.SDK_INT >= 14) {
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				resolutions[0] = (Integer) mGetRawW.invoke(display);
				resolutions[1] = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				resolutions[0] = display.getWidth();
				resolutions[1] = display.getHeight();
				Logger.e("Display Info", "Couldn't use reflection to get the real display metrics.");
			}
		} else {
			resolutions[0] = display.getWidth();
			resolutions[1] = display.getHeight();
		}
		return resolutions;
	}

	/**
	 * Returns {width, height} of the area available to the app, as reported by Display.getSize.
	 */
	private int[] getDisplaySize() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int[] resolutions = new int[2];
		Point size = new Point();
		display.getSize(size);
		resolutions[0] = size.x;
		resolutions[1] = size.y;
		return resolutions;
	}

	/**
	 * Sizes the preview and its container to the target area and scales the preview only when it
	 * is smaller in some dimension. scalex takes the height ratio and scaley the width ratio. For
	 * example, target 540 by 960 with preview 480 by 640 gives scalex = 960/640 = 1.5 and scaley =
	 * 540/480 = 1.125. Float division is used because the preview sizes are floats.
	 */
	private void setPreviewScaleFit(int displayWidth, int displayHeight, float previewWidth, float previewHeight) {
		float scalex = 1;
		float scaley = 1;
		if (!((previewWidth > displayWidth) && (previewHeight > displayHeight))) {
			if ((previewHeight < displayHeight) && (previewWidth < displayWidth)) {
				scalex = displayHeight / previewHeight;
				scaley = displayWidth / previewWidth;
			} else if ((previewHeight < displayHeight)) {
				scalex = displayHeight / previewHeight;
			} else if ((previewWidth < displayWidth)) {
				scaley = displayWidth / previewWidth;
			}
		}
		int xPivot = displayWidth / 2, yPivot = displayHeight / 2;
		Matrix mat = new Matrix();
		mat.setScale(scalex, scaley, xPivot, yPivot);
		localPreview.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, displayHeight));
		localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, displayHeight));
		localPreview.setTransform(mat);
		localPreview.invalidate();
	}

	/**
	 * Makes the preview taller than the target by the long-to-short aspect ratio and then centres
	 * it with a negative top margin. For example, target 540 by 540 with preview 480 by 640 gives
	 * a height of 540 × 640/480 = 720 and a margin of -(720 - 540)/2 = -90. Scaling gives 720/640
	 * = 1.125 and 540/480 = 1.125.
	 */
	private void setPreviewScaleFill(int displayWidth, int displayHeight, float previewWidth, float previewHeight) {
		int setHeight;
		if (previewHeight > previewWidth) {
			setHeight = (int) (displayHeight * (previewHeight / previewWidth));
		} else {
			setHeight = (int) (displayHeight * (previewWidth / previewHeight));
		}
		float scalex = 1;
		float scaley = 1;
		if (!((previewWidth > displayWidth) && (previewHeight > setHeight))) {
			if ((previewHeight < setHeight) && (previewWidth < displayWidth)) {
				scalex = setHeight / previewHeight;
				scaley = displayWidth / previewWidth;
			} else if ((previewHeight < setHeight)) {
				scalex = setHeight / previewHeight;
			} else if ((previewWidth < displayWidth)) {
				scaley = displayWidth / previewWidth;
			}
		}
		int xPivot = displayWidth / 2, yPivot = setHeight / 2;
		int height = -(setHeight - displayHeight) / 2;
		Matrix mat = new Matrix();
		mat.setScale(scalex, scaley, xPivot, yPivot);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(displayWidth, setHeight);
		layoutParams.setMargins(0, height, 0, 0);
		localPreview.setLayoutParams(layoutParams);
		localVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, setHeight));
		localPreview.setTransform(mat);
		localPreview.invalidate();
	}

	/**
	 * Returns when the fragment is detached or local video is off. Portrait is decided from the
	 * full display size, and the fit uses the app area. With no remote video the local preview
	 * fills the screen, with its dimensions swapped in portrait. Otherwise it becomes a small tile
	 * a quarter of the screen wide.
	 */
	@TargetApi(13)
	private void updateLocalPreviewLayout() {
		if (getActivity() != null) {
			if (!call.isVideoOn()) {
				return;
			}
			int displayRealWidth = 0;
			int displayRealHeight = 0;

			int displayWidth = 0;
			int displayHeight = 0;
			int[] displaySize = getRealDisplaySize();
			int[] realDisplaySize = getDisplaySize();
			displayRealWidth = displaySize[0];
			displayRealHeight = displaySize[1];

			displayWidth = realDisplaySize[0];
			displayHeight = realDisplaySize[1];
			Logger.d("VIDEO CALL SCREEN", "DISPLAY SIZE    displayRealWidth ===== " + displayRealWidth + "displayRealHeight ======= " + displayRealHeight);
			boolean portrait = displayRealWidth < displayRealHeight;

			float dwd = getResources().getDisplayMetrics().density;
			int previewWidth = this.call.getVideoWidth();
			int previewHeight = this.call.getVideoHeight();
			Logger.d("VIDEO CALL SCREEN", "PREVIEW SIZE    previewWidth ===== " + previewWidth + "previewHeight ======= " + previewHeight);
			double scale;
			if (portrait) {
				// Both orientations use the long-to-short side ratio of the camera frame. For
				// example, 640 by 480 gives 1.333.
				scale = (previewHeight > previewWidth) ? (previewHeight * 1.0 / previewWidth) : (previewWidth * 1.0 / previewHeight);
			} else {
				scale = (previewHeight > previewWidth) ? (previewHeight * 1.0 / previewWidth) : (previewWidth * 1.0 / previewHeight);
			}
			if (!call.isRendering()) {
				if (portrait) {
					int a = previewHeight;
					previewHeight = previewWidth;
					previewWidth = a;
				}
				Logger.d("VIDEO_CALL_SCREEN", "displayWidth ===== " + displayWidth + "displayHeight ==== " + displayHeight + "previewWidth ==== " + previewWidth + "previewHeight ==== " + previewHeight);
				setPreviewScaleFit(displayWidth, displayHeight, previewWidth, previewHeight);
				layoutPreviewFull();
			} else {
				// Tile width is screenWidth/4 and height is width × scale. For example, 1080/4 =
				// 270 and 270 × 1.333 = 360. The sides are swapped when needed so the tile is tall
				// in portrait and wide in landscape, and the preview sizes are passed in swapped
				// order.
				int width = screenWidth / 4;
				int height = (int) (width * scale);
				if (portrait ? (width > height) : (width < height)) {
					int b = width;
					width = height;
					height = b;
				}
				setPreviewScaleFit(width, height, previewHeight, previewWidth);
				layoutPreviewSmall();
			}
		}

	}

	/**
	 * Split-mode layout. The local preview becomes a square half the screen wide on the left. The
	 * remote container is half the width and half the height, placed after a left margin equal to
	 * width. The remote frame is shifted up by yCenter so its middle lines up with the strip. For
	 * example, for 1080 by 1920, yCenter = -(960 - 540)/2 = -210.
	 */
	public void applyVideoLayout(int width, int sizeTotal) {
		int yCenter = -(screenHeight / 2 - screenWidth / 2) / 2;

		if (!call.isVideoOn()) {
			turnOnCameraInSwipe.setBackgroundResource(R.drawable.video);
		} else {
			turnOnCameraInSwipe.setBackgroundResource(R.drawable.switch_camera);
		}
		// Reads the session's video height as previewWidth and its width as previewHeight.
		int previewWidth = this.call.getVideoHeight();
		int previewHeight = this.call.getVideoWidth();
		double scalex = width * 1.0 / previewWidth;
		double scaley = sizeTotal * 1.0 / previewHeight;
		Logger.d(TAG, "previewWidth " + previewWidth + "previewHeight " + previewHeight);
		int ratio;
		if (scalex > scaley) {
			Logger.d(TAG, "scalex > scaley " + scalex + " " + scaley);
			int h = (int) (scalex * previewHeight);
			int y = (h - sizeTotal) / -2;
			sizeTotal = h;
			ratio = width;
		} else {
			Logger.d(TAG, "scalex < scaley or scalex == scaley  " + scalex + " " + scaley);
			ratio = (int) (scaley * previewWidth);
			int x = (ratio - width) / -2;
		}
		int size = screenWidth / 2;

		if (ratio > sizeTotal) {
			setPreviewScaleFill(size, size, previewWidth, previewHeight);
		} else {
			setPreviewScaleFill(size, size, previewWidth, previewHeight);
		}
		layoutPreviewSmall();
		turnOnCameraInSwipe.bringToFront();

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
		params.setMargins(width, 0, 0, 0);
		remoteAbsLayout.setLayoutParams(params);

		remoteFrameLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2, screenHeight / 2, 0, yCenter));
		if (call.isVideoOn()) {
			chooseCameraButton.setImageResource(R.drawable.video_select);
		} else {
			chooseCameraButton.setImageResource(R.drawable.video_unselect);
		}
	}

	/**
	 * Stops the pending auto-hide while the screen is paused; the timer field itself is left as it
	 * is.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (videoCallTimer != null) {
			videoCallTimer.cancel();
		}
	}

	private void layoutPreviewSmall() {
		RelativeLayout.LayoutParams lp23 = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(32), DimenUtils.dpToPx(32));
		lp23.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp23.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp23.setMargins(0, 0, 0, 10);
	}

	private void layoutPreviewFull() {
		new RelativeLayout.LayoutParams(DimenUtils.dpToPx(32), DimenUtils.dpToPx(32)).setMargins(20, 20, 0, 0);
	}

	@Override
	public void onDeviceDisconnected() {

	}

	@Override
	public void onDeviceChanged() {

	}

	@Override
	public void onDeviceConnected() {

	}

	/**
	 * Switches to the earpiece as soon as a wired headset appears and records that it is
	 * connected, so the route list stops dimming the headset row.
	 */
	@Override
	public void onHeadsetConnected() {
		headsetConnected = true;
		NotificationEngine.getInstance().getAudioRouteManager().switchToEarpiece();
		setSpeakerIcon(R.drawable.headset);
		call.setMicMuted(false);
		bluetoothLayout.setVisibility(View.VISIBLE);
		speakerOptions.setVisibility(View.INVISIBLE);
		headsetLayout.setVisibility(View.GONE);
		speakerLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Acts only when audio was on the earpiece. The UI then falls back to speaker, the mic is
	 * muted, and audio is switched to the speaker.
	 */
	@Override
	public void onHeadsetDisconnected() {
		headsetConnected = false;
		if (getZangiApp().getAudioRouteManager().isEarpieceRoute()) {
			setSpeakerIcon(R.drawable.speaker);
			bluetoothLayout.setVisibility(View.VISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.GONE);

			if (call != null) {
				call.setMicMuted(true);
				getZangiApp().getAudioRouteManager().switchToSpeaker();
			}

		}
	}

	/**
	 * Records that bluetooth is connected, but updates the UI only if the manager has already
	 * routed audio there.
	 */
	@Override
	public void onBluetoothConnected() {
		bluetoothConnected = true;
		if (getZangiApp().getAudioRouteManager().isBluetoothRoute()) {
			setSpeakerIcon(R.drawable.bluetooth);
			bluetoothLayout.setVisibility(View.GONE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.VISIBLE);
			call.setMicMuted(false);
		}
	}

	/**
	 * When bluetooth was the active route, the UI falls back to speaker with the mic muted and
	 * audio switched to the speaker.
	 */
	@Override
	public void onBluetoothDisconnected() {
		bluetoothConnected = false;
		if (getZangiApp().getAudioRouteManager().isBluetoothRoute()) {
			setSpeakerIcon(R.drawable.speaker);

			bluetoothLayout.setVisibility(View.VISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.GONE);
			if (call != null) {
				call.setMicMuted(true);
				getZangiApp().getAudioRouteManager().switchToSpeaker();
			}
		}
	}

	/**
	 * Caches the icon ID so onCreateOptionsMenu can re-apply it later, and sets the highlight
	 * image that matches the bluetooth, headset or speaker icon. Any other ID leaves the highlight
	 * unchanged.
	 */
	private void setSpeakerIcon(int iconId) {
		if (speakerMenuItem != null) {
			speakerMenuItem.setIcon(iconId);
		}
		switch (iconId) {
			case R.drawable.bluetooth:
				selectedImg.setBackgroundResource(R.drawable.bluetooth_video_choose);
				break;
			case R.drawable.headset:
				selectedImg.setBackgroundResource(R.drawable.headset_video_choose);
				break;
			case R.drawable.speaker:
				selectedImg.setBackgroundResource(R.drawable.speaker_video_choose);
				break;
		}
		speakerIconRes = iconId;
	}

	/**
	 * Caches the ID for the same reason as setSpeakerIcon: the menu item may not exist yet.
	 */
	private void setSwitchCameraIcon(int iconId) {
		if (switchCameraMenuItem != null) {
			switchCameraMenuItem.setIcon(iconId);
		}
		switchIconRes = iconId;
	}

	@Override
	public void onScreenShown() {

	}

	@Override
	public void onScreenHidden() {

	}

	/**
	 * Same logic as toggleCameraSwitch, used by the in-strip camera button.
	 */
	private View.OnClickListener switchCameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (call.isVideoOn()) {
				if (!com.zalrebex.zangi.core.media.CameraHelper.isUsingFrontCamera()) {
					setLocalVideoEnabled(true);
				} else {
					setLocalVideoEnabled(false);
				}
			} else {
				startStopVideo(true);
				applyVideoLayout(screenWidth / 2, screenWidth / 2);
				turnOnCameraInSwipe.setBackgroundResource(R.drawable.switch_camera);
				turnOnCameraInSwipe.bringToFront();
			}
		}
	};

	/**
	 * Closes the chat panel so video returns to full size.
	 */
	private View.OnClickListener maximizeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			animateChatPanel(false);
		}
	};

	/**
	 * Disables the button while the teardown runs so repeated taps cannot start a second hang-up.
	 * It cancels the duration and answering timers before hanging up, then re-enables the button.
	 */
	private View.OnClickListener endCallListener = new View.OnClickListener() {
		@Override
		public void onClick(View p_view) {
			endCallButton.setEnabled(false);
			if (inCallTimerTask != null) {
				inCallTimer.cancel();
				inCallTimer.purge();
				inCallTimerTask.cancel();
				inCallTimerTask = null;
			}

			if (audioWaitTask != null) {
				audioWaitTask.cancel();
				audioWaitTask = null;
				audioWaitTimer.cancel();
				audioWaitTimer.purge();
			}
			hangUpCall();
			endCallButton.setEnabled(true);
		}

	};

	/**
	 * AUDIO starts the duration timer only when the screen was still waiting for audio, so a
	 * repeated event does nothing. CLOSE_ANSWERING_INCOMING, NO_AUDIO and TERMINATED all stop both
	 * timers. TERMINATED also sets the volume keys back to the ring stream and shows the
	 * call-ended title. REMOTE_RESUME brings the call screen back when the app is in the
	 * background.
	 */
	@Override
	public void processUIEvent(ZangiUIEventArgs p_eventArgs) {
		switch (p_eventArgs.getType()) {
			case AUDIO:
				if (audioWaitTask != null) {
					audioWaitTask.cancel();
					audioWaitTask = null;
					audioWaitTimer.cancel();
					audioWaitTimer.purge();
					startCallTimer();
				}
				break;
			case CLOSE_ANSWERING_INCOMING:
				Logger.d(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
				if (inCallTimerTask != null) {
					inCallTimer.cancel();
					inCallTimer.purge();
					inCallTimerTask.cancel();
					inCallTimerTask = null;
				}

				if (audioWaitTask != null) {
					audioWaitTask.cancel();
					audioWaitTask = null;
					audioWaitTimer.cancel();
					audioWaitTimer.purge();
				}
				break;
			case REMOTE_RESUME:
				if (ZangiApplication.isAppInBackground()) {
					getNavigator().showCallScreen();
				}
				break;
			case TERMINATED:
				Logger.e(TAG, "ScreenVideoCall TERMINATED called");
				Activity activity = getActivity();
				if (activity != null) {
					activity.setVolumeControlStream(AudioManager.STREAM_RING);
				}
				if (endCallButton != null) {
					endCallButton.setEnabled(false);
				}
				if (inCallTimerTask != null) {
					inCallTimer.cancel();
					inCallTimer.purge();
					inCallTimerTask.cancel();
					inCallTimerTask = null;
				}

				if (audioWaitTask != null) {
					audioWaitTask.cancel();
					audioWaitTask = null;
					audioWaitTimer.cancel();
					audioWaitTimer.purge();
				}
				if (timerTextView != null) {
					toolbar.setTitle(R.string.call_end);
				}

				if (call != null && !com.zalrebex.zangi.core.media.CameraHelper.isUsingFrontCamera()) {
					setLocalVideoEnabled(true);
				}
				break;
			case NO_AUDIO:
				Logger.d(TAG, "PING-PONG processUIEvent NO_AUDIO");
				if (endCallButton != null) {
					endCallButton.setEnabled(false);
				}

				if (inCallTimerTask != null) {
					inCallTimer.cancel();
					inCallTimer.purge();
					inCallTimerTask.cancel();
					inCallTimerTask = null;
				}

				if (audioWaitTask != null) {
					audioWaitTask.cancel();
					audioWaitTask = null;
					audioWaitTimer.cancel();
					audioWaitTimer.purge();
				}
				if (call != null && !com.zalrebex.zangi.core.media.CameraHelper.isUsingFrontCamera()) {
					setLocalVideoEnabled(true);
				}
				break;
			case VIDEO_ON:
				String videoOn = p_eventArgs.getValue();
				Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive VIDEO_ON videoOn = " + videoOn);
				onVideoStateChanged(videoOn);
				break;
			default:
				break;
		}
	}

	/**
	 * Only the string "false" has an effect; any other value is ignored. Remote rendering stops
	 * after a one-second delay. videoOn must not be null.
	 */
	public void onVideoStateChanged(String videoOn) {
		if (videoOn.equals("false")) {
			videoOffTimer = new NamedTimer("Video off tomer");
			videoOffTimer.schedule(createVideoOffTask(), 1000);
		}
	}

	/**
	 * On the UI thread it stops remote rendering and then shows black in split mode or re-lays out
	 * the local preview. It then cancels its own timer.
	 */
	private TimerTask createVideoOffTask() {
		return new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (call != null) {
								call.stopRendering();
							}
							if (isVideoFullScreen) {
								remoteRenderer.setBackgroundColor(Color.BLACK);
							} else {
								updateLocalPreviewLayout();
							}
						}
					});
				}
				if (videoOffTimer != null) {
					videoOffTimer.cancel();
					videoOffTimer = null;
				}
			}
		};
	}

	/**
	 * "true" shows the poor-connection banner and "false" hides it; null or any other value leaves
	 * the banner as it is.
	 */
	@Override
	public void processVideoCallConnection(String connectionConfig) {
		if (connectionConfig != null) {
			if (connectionConfig.equals("true")) {
				poorConnectionLayout.setVisibility(View.VISIBLE);
			}
			if (connectionConfig.equals("false")) {
				poorConnectionLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any non-null value hides the poor-connection banner. "true" clears the remote background,
	 * and "false" paints it black only in split mode. The layout is then recomputed for the
	 * current mode.
	 */
	@Override
	public void processVideoCall(String isVideo) {
		if (isVideo != null) {
			poorConnectionLayout.setVisibility(View.GONE);
			if (isVideo.equals("true")) {
				remoteRenderer.setBackgroundResource(0);
			}
			if (isVideo.equals("false")) {
				if (isVideoFullScreen) {
					remoteRenderer.setBackgroundColor(Color.BLACK);
				}
			}
			if (isVideoFullScreen) {
				applyVideoLayout(screenWidth / 2, screenWidth / 2);
			} else {
				updateLocalPreviewLayout();
			}
		}
	}

	/**
	 * Syncs the route UI to the manager, checking bluetooth first, then earpiece, then speaker.
	 * The earpiece route without a headset is moved to the speaker with the mic muted. If none of
	 * the three applies, nothing changes.
	 */
	private void refreshAudioRoute() {
		if (getZangiApp().getAudioRouteManager().isBluetoothRoute()) {
			setSpeakerIcon(R.drawable.bluetooth);
			bluetoothLayout.setVisibility(View.GONE);
			speakerOptions.setVisibility(View.INVISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.VISIBLE);
			if (call != null) {
				call.setMicMuted(false);
			}
		} else if (getZangiApp().getAudioRouteManager().isEarpieceRoute()) {
			if (headsetConnected) {
				setSpeakerIcon(R.drawable.headset);
				bluetoothLayout.setVisibility(View.VISIBLE);
				speakerOptions.setVisibility(View.INVISIBLE);
				headsetLayout.setVisibility(View.GONE);
				speakerLayout.setVisibility(View.VISIBLE);
				if (call != null) {
					call.setMicMuted(false);
				}
			} else {
				setSpeakerIcon(R.drawable.speaker);
				bluetoothLayout.setVisibility(View.VISIBLE);
				headsetLayout.setVisibility(View.VISIBLE);
				speakerLayout.setVisibility(View.GONE);
				if (call != null) {
					call.setMicMuted(true);
					getZangiApp().getAudioRouteManager().switchToSpeaker();
				}
			}
		} else if (getZangiApp().getAudioRouteManager().isSpeakerRoute()) {
			setSpeakerIcon(R.drawable.speaker);
			bluetoothLayout.setVisibility(View.VISIBLE);
			headsetLayout.setVisibility(View.VISIBLE);
			speakerLayout.setVisibility(View.GONE);
			if (call != null) {
				call.setMicMuted(true);
			}
		}
	}

	/**
	 * Registers this fragment with the audio and video codecs and the device listener list, and
	 * seeds the bluetooth and headset flags from their current state. It also registers the
	 * show-chat receiver. onDetach reverses each of these steps.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getZangiApp().getAudioRouteManager().getAudioCodec().register(this);
		getZangiApp().getAudioRouteManager().getVideoCodec().register(this);
		getZangiApp().getAudioRouteManager().getDeviceListeners().add(this);
		bluetoothConnected = getZangiApp().getAudioRouteManager().getAudioCodec().isBluetoothAvailable();
		headsetConnected = getZangiApp().getAudioRouteManager().getVideoCodec().isHardwareHeadsetConnected();
		getActivity().registerReceiver(showChatReceiver, new IntentFilter(
				Constants.showChatInVideoCallAction));
		Logger.d(TAG, "!!!!!onAttach");
	}

	/**
	 * Ignores requests in landscape. If the intent's conversation is not on screen and show is
	 * set, it opens that conversation and slides the panel up unless split mode is already on. If
	 * the conversation is already on screen, split mode marks it read; otherwise show slides the
	 * panel up.
	 */
	private BroadcastReceiver showChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final WindowManager wm = (WindowManager) (getActivity().getSystemService(Context.WINDOW_SERVICE));
			Display display = wm.getDefaultDisplay();
			int rotation = display.getRotation();
			boolean show = intent.getBooleanExtra("show", false);

			if (display.getHeight() < display.getWidth()) {
				return;
			}
			Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "VIDEO_CALL" + show);

			if (!ConversationManager.INSTANCE.isConversationOnScreen(intent.getStringExtra("com.simusamobi.voip.c_jid"))) {
				if (show) {
					ConversationManager.INSTANCE.setForwardingInProgress(true);
					ConversationManager.INSTANCE.openFromIntent(intent, getActivity(), R.id.conversation_list_layout);
					if (!isVideoFullScreen && show) {
						animateChatPanel(true);
					}
				}
			} else {
				if (isVideoFullScreen) {
					getContactManager().getMessageIndex(ConversationManager.INSTANCE.getActiveJid());
					getZangiApp().clearMessageNotification(ConversationManager.INSTANCE.getActiveJid());
					if (getActivity() != null)
						getActivity().sendBroadcast(new Intent("com.simusamobi.voip.ScreenTabSms.badge"));
				} else if (show) {
					animateChatPanel(true);
				}
			}
		}
	};

	/**
	 * Stops the duration and keyboard timers, the camera and every listener registration made in
	 * onAttach. It forces portrait, disables the call helper, resets split mode and re-enables the
	 * messaging service before the fragment detaches.
	 */
	@Override
	public void onDetach() {
		hideKeyboard(rootLayout);
		Logger.d(TAG, "!!!!!onDetach");
		CallingFragmentActivity.chatScreenButtonsState = false;
		if (inCallTimer != null) {
			inCallTimer.cancel();
		}

		if (keyboardTimer != null) {
			keyboardTimer.cancel();
			keyboardTimer = null;
		}
		screenVisible = false;

		if (call != null) {
			call.stopVideo();
			if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
				call.setMicMuted(false);
			}
		}
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getZangiApp().getAudioRouteManager().getAudioCodec().unregister(this);
		getZangiApp().getAudioRouteManager().getVideoCodec().unregister(this);
		getZangiApp().getAudioRouteManager().getDeviceListeners().remove(this);
		getActivity().unregisterReceiver(showChatReceiver);
		hideKeyboard(rootLayout);
		CallHelper.setCallsEnabled(false);
		isVideoFullScreen = false;
		NotificationEngine.getInstance().getMessagingService().setEnabled(true);
		super.onDetach();
	}
}
