/*
 * Shows one chat message in a small pop-up screen and lets the user act on it there: step through
 * the rest of its conversation, reply with text or a held-down voice recording, call the sender,
 * or open the full chat. onCreateView loads the message named in the launching intent and its
 * whole conversation, then showMessage renders whichever message is current. showMessage is
 * entered again from navigation, addMessage, the download receiver and file-transfer callbacks. A
 * 10-second timer closes the screen unless an interaction cancels it; while that timer exists,
 * each showMessage restarts it, and once it is gone, messages from other senders are ignored.
 * markRead clears unread state, notifications and badges, and leaves a flag that onDetach uses to
 * turn background mode back on; broadcast receivers live from onResume to onPause.
 */
package com.zalrebex.zangi.screens.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.QuickChatSmileAdapter;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.extended.EmoticonImageSpan;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.ProgressAnimationListener;
import com.zalrebex.zangi.items.CountedText;
import com.zalrebex.zangi.items.HtmlImageGetter;
import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl.VoiceState;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.image.ContactAvatarLoader;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.image.MessageImageLoader;
import com.zalrebex.zangi.screens.image.ProfileAvatarLoader;
import com.zalrebex.zangi.screens.image.StickerImageLoader;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.AudioWaveView.OnProgressListener;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.EmoticonHelper;
import com.zalrebex.zangi.utils.MessageTextFormatter;
import com.zalrebex.zangi.utils.P2PMessageUtils;
import com.zalrebex.zangi.utils.SmileyList;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class QuickChatDialog extends BaseScreenFragment {

    private static final String TAG = QuickChatDialog.class.getCanonicalName();
    private ZangiMessage message;
    private TextView groupNameText;
    private TextView groupContactNameText;
    private TextView contactNameText;
    private ImageView contactAvatar;
    private EditText messageInput;
    private GridView gridView;
    private View rootView;
    private RelativeLayout quickChatGroupLayout;

    private LinearLayout editTextLayout;
    private TextView textMessage;
    private RelativeLayout fileMessageLayout;
    private ImageView fileMessageImage;
    private RelativeLayout incomingMessageLayout;
    private ImageView voicePlayButton;
    private AudioWaveView audioWaveView;
    private TextView incomingVoiceDuration;
    private TextView messageDate;
    private ImageView playButtonQuickMessage;

    private LinearLayout voiceRecordingLayout;
    private ImageView messageMapImage;

    private ImageView fileMessageSticker;

    private ImageLoader imageLoader;
    private StickerImageLoader stickerAdapter;
    private MessageImageLoader fileLoader;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver voiceReceiver;

    /**
     * Messages of the current conversation in display order. currentIndex points into this list,
     * and the prev and next buttons move through it.
     */
    private List<ZangiMessage> messages;

    /**
     * Delay before the screen closes itself. Any interaction that calls cancelQuickChatTimer stops
     * this, and the screen then stays open until it is closed some other way.
     */
    private final int timeoutMs = 10000;
    private Conversation chat;
    private int currentIndex;
    /**
     * Auto-close timer. A null value also means the user has interacted, and showMessage then
     * refuses messages from any sender other than the current one.
     */
    private NamedTimer quickChatTimer;
    /**
     * Repeating timer created on the first text change. It turns the typing signal off after 5 s
     * without typing, and onDetach cancels it.
     */
    private NamedTimer typingTimer;
    private ImageView sendVoiceButton;
    private ImageView callButton;
    private ImageView recordMicIcon;
    private ObjectAnimator recordPulseAnimator = null;
    private CountDownTimer recordCountDownTimer = null;
    private TextView recordTimerText;
    private ImageView sendButton;
    private ImageView prevButton;
    private ImageView nextButton;
    /**
     * Half the measured width of the record button, taken when recording starts. onRecordMove uses
     * it to turn the finger's x inside the button into a translation.
     */
    private float centerX;
    private float startTranslationX;
    /**
     * Leftward drag distance in pixels, from 150 dp, beyond which a held recording is cancelled
     * instead of sent.
     */
    private float swipeThreshold;

    /**
     * Set once the drag passes swipeThreshold. On release, a true value makes ACTION_UP delete the
     * recording instead of sending it.
     */
    private boolean recordingActive = false;
    /**
     * True from the start of recording until slideBack runs. While it is true, ACTION_MOVE drags
     * the button and ACTION_UP slides it back instead of just leaving record mode.
     */
    private boolean swipeActive;
    private boolean swiped;
    private VisualizerView visualizerView;
    private RelativeLayout visualizerBackground;
    private View bottomRecordContainer;
    private View smileGridContainer;
    private ImageView cancelMusicButton;
    /**
     * Scale of the record button before the press animation enlarged it to 1.2.
     * animateRecordButtonUp animates back to this value.
     */
    private float originalScale;

    public View fileHolder;
    public LinearLayout outgoingMessageLayout;
    public CircularProgressBar musicProgressBar;
    public SeekBar filePlayerSeekBar;
    public ImageView playMusicButton;
    public FrameLayout musicButtons;
    public ImageView outgoingFileStatusImage;
    public TextView docFileName;
    public TextView fileExtension;
    public TextView audioFileName;
    public TextView fileMessageDate;
    public ImageView reloadMusicButton;

    private ContactAvatarLoader chatAvatarLoader = null;
    private ProfileAvatarLoader groupAvatarLoader = null;


    /**
     * Ids of every message the screen knows about. A set keeps duplicates that addMessage receives
     * from growing the list.
     */
    private Set<String> messageIds = new HashSet<>();
    private QuickChatSmileAdapter smileAdapter;
    /**
     * Set by markRead and cleared by openChat. onDetach reads it to decide whether to turn
     * background mode back on.
     */
    boolean badgeUpdatePending = false;

    /**
     * The constructor only tags the screen and starts with an empty list. Views and data are set
     * up in onCreateView.
     */
    @SuppressLint("HandlerLeak")
    public QuickChatDialog() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.ZNAGI_MESSAGE_DIALOG);
        messages = new ArrayList<ZangiMessage>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container. The fragment machinery
        // adds the returned view itself.
        rootView = inflater.inflate(R.layout.zangi_message_dialog, container, false);

        // bindViews must run before showMessage, which reads fileHolder and the other file-message
        // views it fills.
        bindViews(rootView);


        // Id of the message that opened this screen. If no message with that id is stored, the
        // screen finishes below.
        String messageId = getActivity().getIntent().getStringExtra("com.simusamobi.voip.QUICK_SMS_VALUE");


        quickChatGroupLayout = (RelativeLayout) rootView.findViewById(R.id.quick_chat_group_layout);

        groupNameText = (TextView) rootView.findViewById(R.id.group_name_text);

        groupContactNameText = (TextView) rootView.findViewById(R.id.group_contact_name_text);

        contactNameText = (TextView) rootView.findViewById(R.id.contact_name_text);

        ViewUtils.applyTextStyle(contactNameText);

        contactAvatar = (ImageView) rootView.findViewById(R.id.contact_avatar);

        ImageView closeButton = (ImageView) rootView.findViewById(R.id.close_dialog);

        messageInput = (EditText) rootView.findViewById(R.id.message_input);
        recordTimerText = (TextView) rootView.findViewById(R.id.record_timer_text);
        sendButton = (ImageView) rootView.findViewById(R.id.send_button);
        callButton = (ImageView) rootView.findViewById(R.id.call_button_from_dialog);

        prevButton = (ImageView) rootView.findViewById(R.id.prev_button_id);
        nextButton = (ImageView) rootView.findViewById(R.id.next_button_id);

        gridView = (GridView) rootView.findViewById(R.id.grid_view);
        editTextLayout = (LinearLayout) rootView.findViewById(R.id.edit_text);

        audioWaveView = (AudioWaveView) rootView.findViewById(R.id.player_seek_bar);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);
        textMessage = (TextView) rootView.findViewById(R.id.text_message);
        messageMapImage = (ImageView) rootView.findViewById(R.id.message_map_image);
        fileMessageLayout = (RelativeLayout) rootView.findViewById(R.id.file_message_layout);
        fileMessageImage = (ImageView) rootView.findViewById(R.id.file_message_image);
        incomingMessageLayout = (RelativeLayout) rootView.findViewById(R.id.incoming_message_layout);
        voicePlayButton = (ImageView) rootView.findViewById(R.id.voice_play_button);
        sendVoiceButton = (ImageView) rootView.findViewById(R.id.send_voice_button);
        incomingVoiceDuration = (TextView) rootView.findViewById(R.id.incoming_voice_duration);
        messageDate = (TextView) rootView.findViewById(R.id.message_date);
        playButtonQuickMessage = (ImageView) rootView.findViewById(R.id.play_button_quick_message);

        fileMessageSticker = (ImageView) rootView.findViewById(R.id.file_message_sticker);
        bottomRecordContainer = rootView.findViewById(R.id.bottom_record_container);


        smileGridContainer = rootView.findViewById(R.id.grid_view);

        ImageView fullSCreenDialog = (ImageView) rootView.findViewById(R.id.full_screen_dialog);
        fullSCreenDialog.setOnClickListener(fullScreenClickListener);

        closeButton.setOnClickListener(closeClickListener);

        sendButton.setOnClickListener(sendClickListener);

        sendVoiceButton.setOnTouchListener(recordTouchListener);
        recordMicIcon = (ImageView) rootView.findViewById(R.id.record_mic_icon);

        messageInput.setOnClickListener(inputClickListener);

        callButton.setOnClickListener(callClickListener);
        fileMessageLayout.setOnClickListener(fullScreenClickListener);
        messageMapImage.setOnClickListener(fullScreenClickListener);
        textMessage.setOnClickListener(fullScreenClickListener);
        fileMessageSticker.setOnClickListener(fullScreenClickListener);

        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);

        messageInput.setOnLongClickListener(inputLongClickListener);
        messageInput.addTextChangedListener(textWatcher);

        // A static flag on the calling screen decides whether the call button is shown at all. The
        // "voip" sender and group chats hide it again later.
        if (CallingFragmentActivity.chatScreenButtonsState) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
        }

        // Tapping a smiley in the grid inserts it into the input, as handled by
        // smileItemClickListener.
        smileAdapter = new QuickChatSmileAdapter(getActivity(), new SmileyList());
        gridView.setAdapter(smileAdapter);
        gridView.setOnItemClickListener(smileItemClickListener);

        imageLoader = new ImageLoader(getActivity(), 30) {
            // Decodes a map image from its file path. It first reads only the bounds to pick a
            // sample size, so that neither side goes past the maximum texture size.
            @Override
            protected Bitmap processBitmap(Object data) {
                final String path = ((String) data);
                BitmapFactory.Options options;

                Uri uri = Uri.fromFile(new File(path));

                try {
                    options = ImageUtils.decodeImageBounds(QuickChatDialog.this.getContext(), uri);
                    int outWidth = options.outWidth;
                    int outHeight = options.outHeight;
                    // inSampleSize shrinks the decoded bitmap by the factor ImageUtils picks for
                    // these bounds and the texture-size limit.
                    options.inSampleSize = ImageUtils.calculateInSampleSize(outWidth, outHeight, ImageUtils.maxTextureSize, ImageUtils.maxTextureSize);
                } catch (IOException ioe) {
                    // If the bounds cannot be read, default options are used, so the file is
                    // decoded at its full size.
                    options = new BitmapFactory.Options();
                }
                return BitmapFactory.decodeFile(path, options);

            }
        };
        ImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.05f);

        stickerAdapter = new StickerImageLoader(getActivity());
        fileLoader = new MessageImageLoader(getActivity());

        chatAvatarLoader = new ContactAvatarLoader(getActivity(), R.drawable.chat_default_avatar);
        groupAvatarLoader = new ProfileAvatarLoader(getActivity(), R.drawable.group_chat_default_avatar);

        // A missing or deleted message closes the screen at once. The inflated view is still
        // returned, because onCreateView must return a view.
        message = getStorageService().getMessageById(messageId);
        if (message != null) {
            if (message.getMsgType().equals(ZangiMessage.MessageType.DELETED_MSG)) {
                finishActivity();
                return rootView;
            }

            // chat can be null here. showMessage then returns before it fills the header, and
            // fullScreenClickListener then does nothing.
            chat = getStorageService().getConversationById(Long.valueOf(message.getConvId()));
            // The whole conversation is loaded so the prev and next buttons can step through it.
            // The screen starts at the last entry.
            messages = getStorageService().getChatMessages(message.getChat());
            for (int i = 0; i < messages.size(); i++) {
                messageIds.add(messages.get(i).getMsgId());
            }
            currentIndex = messages.size() - 1;
            // Stores the chat being shown in preferences, and addMessage updates it again. Other
            // code can read it to tell which conversation this screen has open.
            getPreferences().putString(Constants.currentJidFromQuickChatExtra, message.getChat());
            // quickChatTimer is still null at this point, so showMessage's sender check compares
            // the message with itself and passes. It then skips the timer restart, and the first
            // timer is created just below.
            showMessage(message);
            // Messages from the "voip" sender, matched without regard to case, get a fixed title
            // and the app icon. They have no reply input, smiley grid or call button.
            if (message.getFrom().equalsIgnoreCase("voip")) {
                contactNameText.setText("Example Calls");
                editTextLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
                contactAvatar.setBackgroundResource(0);
                Bitmap myLogo = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.zangi_icon);
                contactAvatar.setImageBitmap(myLogo);
            }
            // Starts the 10-second countdown after which createQuickChatTimerTask hides the
            // keyboard and closes the screen.
            quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
            TimerTask timerTask = createQuickChatTimerTask();
            quickChatTimer.schedule(timerTask, timeoutMs);
        } else {
            finishActivity();
        }
        return rootView;
    }

    /**
     * Adds a newly arrived message and rebuilds the list from storage. Ids are sorted as strings,
     * so the order follows String.compareTo; for example, "msgId10" sorts before "msgId9". Ids
     * whose message is no longer stored are skipped.
     */
    public void addMessage(ZangiMessage msg) {
        getPreferences().putString(Constants.currentJidFromQuickChatExtra, msg.getChat());
        messageIds.add(msg.getMsgId());
        List<String> info = new ArrayList<String>(messageIds);
        Collections.sort(info);
        messages.clear();
        for (int i = 0; i < info.size(); i++) {
            ZangiMessage m = getStorageService().getMessageById(info.get(i));
            if (m != null) {
                messages.add(m);
            }
        }
        // The index jumps to the end of the rebuilt list, and the new message is passed to
        // showMessage. Its sender check can still reject it if the user has already interacted.
        currentIndex = messages.size() - 1;
        showMessage(msg);

    }

    /**
     * Renders a message into the shared content area. It first hides every content view, then
     * shows the ones for this message's type ordinal, then updates the nav arrows, the header and
     * the file-transfer callback. Callers must set currentIndex first, because the arrow
     * visibility is worked out from it.
     */
    private void showMessage(final ZangiMessage msg) {

        // Any voice playback is stopped before the content changes, so audio from the previous
        // message does not keep playing under a new one.
        if (getRecordService().getPlayState().equals(VoiceState.IN_PLAY)) {
            getRecordService().stopPlaying();
        }

        // A null timer means the user has taken over. From then on, only messages from the
        // currently shown sender replace what is on screen.
        if (quickChatTimer == null) {
            if (!msg.getFrom().equals(message.getFrom())) {
                return;
            }
        }

        // While the auto-close timer still runs, each new message restarts the full 10 s, so a
        // burst of arrivals keeps the screen open.
        if (quickChatTimer != null) {
            cancelQuickChatTimer();
            quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
            TimerTask timerTask = createQuickChatTimerTask();
            quickChatTimer.schedule(timerTask, timeoutMs);
        }

        // message must be updated before the switch and the header code, because they read the
        // field and not only the parameter.
        message = msg;
        textMessage.setVisibility(View.GONE);
        fileMessageLayout.setVisibility(View.GONE);
        playButtonQuickMessage.setVisibility(View.GONE);
        messageMapImage.setVisibility(View.GONE);
        fileMessageSticker.setVisibility(View.GONE);
        incomingMessageLayout.setVisibility(View.GONE);
        fileHolder.setVisibility(View.GONE);

        // Each case turns on only its own views, since all of them were hidden just above. default
        // is written before the last cases, but Java still runs it only for ordinals that no case
        // lists.
        switch (msg.getMsgTypeOrdinal()) {

            // Text is turned into HTML so that emoticon codes show as inline images through
            // HtmlImageGetter. A null HTML result shows an empty text.
            case 0: {
                textMessage.setVisibility(View.VISIBLE);
                String html = EmoticonHelper.toHtml(msg.getMsg());
                textMessage.setText(html == null ? StringUtils.empty()
                        : Html.fromHtml(html, new HtmlImageGetter(ZangiMainApplication.getContext().getResources(), false), null));
            }
            break;

            case 3: {
                messageMapImage.setVisibility(View.VISIBLE);
                // Map previews are read from a PNG named after the message id in the temp
                // directory. The map drawable stands in until it loads.
                String path = ZangiServiceImpl.TEMP_DIR + msg.getMsgId() + ".png";
                imageLoader.loadImage(path, messageMapImage, R.drawable.map);
            }
            break;

            case 1:
            case 19: {
                fileMessageLayout.setVisibility(View.VISIBLE);
                // loadThumbnail prefers bytes cached in MessagingService and otherwise asks the
                // message for its thumbnail. When it returns null, the image view keeps whatever
                // it showed before.
                Bitmap bitmap = loadThumbnail();
                if(bitmap != null) {
                    fileMessageImage.setImageBitmap(ImageUtils.cropRoundedSquare(bitmap, 15));
                }
            }
            break;

            // Same as the case above, plus a play overlay on the thumbnail.
            case 2:
            case 20: {
                fileMessageLayout.setVisibility(View.VISIBLE);
                playButtonQuickMessage.setVisibility(View.VISIBLE);
                Bitmap bitmap = loadThumbnail();
                if(bitmap != null) {
                    fileMessageImage.setImageBitmap(ImageUtils.cropRoundedSquare(bitmap, 15));
                }
            }
            break;

            // The play button is enabled only while the recorder is READY. The status checks below
            // override that: -5 and -2 turn it into an enabled resend button, and -1 disables it.
            case 4: {
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.VISIBLE);

                if (getRecordService().getPlayState().equals(VoiceState.IN_PLAY)) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }

                boolean isOk = getRecordService().getRecordState().equals(VoiceState.READY);
                setButtonEnabled(voicePlayButton, isOk);

                if (msg.getMsgStatus() == -5 || msg.getMsgStatus() == -2) {
                    setButtonEnabled(voicePlayButton, true);
                    voicePlayButton.setImageResource(R.drawable.vois_msg_resend);
                } else if (msg.getMsgStatus() == -1) {
                    setButtonEnabled(voicePlayButton, false);
                } else {
                    isOk = getRecordService().getRecordState().equals(VoiceState.READY);
                    setButtonEnabled(voicePlayButton, isOk);
                }

                // The voice duration is read from the message text, which sendVoiceMessage fills
                // with the length in seconds.
                ViewUtils.showDuration(msg.getMsg(), incomingVoiceDuration);
                if (msg != null && msg.getTime() != null) {
                    messageDate.setText(DateTimeUtils.formatTime(msg.getTime(), ZangiApplication.getContext()));
                }

                voicePlayButton.setOnClickListener(playVoiceClickListener);
                incomingMessageLayout.setOnClickListener(fullScreenClickListener);
                // setupVoiceMessage returns early unless the message carries both info and
                // waveform bytes. Without them the wave view keeps its earlier data.
                if (msg != null) {
                    setupVoiceMessage(msg, audioWaveView, voicePlayButton);
                }
            }
            break;

            case 5: {
                fileMessageSticker.setVisibility(View.VISIBLE);
                int sizeCategory = 0;
                try {
                    // The sticker category is the integer before the first "/" in the info string;
                    // for example, "1042/x" gives 1042. A missing or non-numeric part leaves the
                    // value at 0.
                    sizeCategory = Integer.valueOf(msg.getMsgInfo().split("/")[0]);
                } catch (Exception e) {
                }
                // 1000..1999 are bundled stickers, 2000 and above are loaded per message, 0 is a legacy id
                if (sizeCategory >= 1000 && sizeCategory < 2000) {
                    ViewGroup.LayoutParams stickerLayoutLayout = fileMessageSticker.getLayoutParams();
                    stickerLayoutLayout.height = stickerAdapter.getImageHeight(msg.getMsgInfo());
                    stickerAdapter.loadImage(msg.getMsgInfo(), fileMessageSticker, 0);

                } else if (sizeCategory >= 2000) {
                    fileLoader.bindImage(msg, fileMessageSticker, R.drawable.sticker_loading);

                } else if (sizeCategory == 0) {
                    String stickerId = msg.getMsgInfo();
                    if (stickerAdapter.getStickerIds().containsKey(stickerId)) {
                        stickerId = (String) stickerAdapter.getStickerIds().get(stickerId);
                        ViewGroup.LayoutParams stickerLayoutLayout = fileMessageSticker.getLayoutParams();
                        stickerLayoutLayout.height = stickerAdapter.getImageHeight(stickerId);
                        stickerAdapter.loadImage(stickerId, fileMessageSticker, 0);
                    }
                }
            }
            break;

            // File messages use the separate fileHolder views, which bindFileMessage fills
            // according to the file's extension type.
            case 6: {
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.GONE);

                fileHolder.setVisibility(View.VISIBLE);
                bindFileMessage(msg);
            }
            break;

            // Any ordinal that no case lists falls back to its raw text. Null text leaves the
            // content area empty.
            default: {
                String text = msg.getMsg();
                if (text != null) {
                    textMessage.setVisibility(View.VISIBLE);
                    textMessage.setText(text);
                }
            }
            break;
            case 8:
            case 13:
                // If the current user is no longer a member of the group, the reply input and
                // smiley grid are hidden. The case then falls through to the shared formatted-text
                // display.
                if (!getStorageService().getConversation(msg.getChat()).getGroup().containsMember(getUsername())) {
                    gridView.setVisibility(View.GONE);
                    editTextLayout.setVisibility(View.GONE);
                }
                // fall through
            case 9:
            case 11:
            case 12:
                textMessage.setVisibility(View.VISIBLE);
                MessageTextFormatter.setMessageText(getContext(), textMessage, msg);

                break;

        }


        // The header is built from the field message, which was set to msg above. The contact
        // lookup needs the number with a plus prefix.
        String from = PhoneNumbers.addPlusPrefix(message.getFrom());
        ZangiContact zangiContact = getContactImporter().getContactByNumber(from);


        // An arrow is INVISIBLE rather than GONE at either end, so the layout does not shift.
        // Invisible views also take no clicks, which keeps prev and next from going past 0 or the
        // last index.
        if (currentIndex > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }

        if (currentIndex < messages.size() - 1)
            nextButton.setVisibility(View.VISIBLE);
        else
            nextButton.setVisibility(View.INVISIBLE);

        // With no conversation record, there is no header data, and the file-callback step below
        // is skipped too.
        if (chat == null) {
            return;
        }
        if (chat.isGroup()) {

            quickChatGroupLayout.setVisibility(View.VISIBLE);
            contactNameText.setVisibility(View.GONE);
            String grName = chat.getGroup().getName();
            groupAvatarLoader.loadImage(chat.getGroup().getId(), contactAvatar, R.drawable.group_chat_default_avatar);
            callButton.setVisibility(View.INVISIBLE);
            groupNameText.setText(grName);
            // The sender's name inside a group is loaded through a callback that sets the text
            // when the name is ready.
            MessageTextFormatter.loadContactName(msg.getFrom(), null, text -> groupContactNameText.setText(text));

        } else {

            String showName;
            if (zangiContact == null) {
                // For numbers not in the contacts, the name comes from a profile lookup on the
                // number without its plus. If no profile name is found, the number itself is
                // shown.
                String pnum = PhoneNumbers.toNumberWithoutPlus(from, PhoneNumbers.getZipCode(), false);
                showName = ProfileServiceImpl.getDisplayNameOrDefault(NotificationEngine.getInstance().getProfileService().getProfileByNumber(pnum), pnum);

            } else {
                showName = zangiContact.getName();
            }

            chatAvatarLoader.loadImage(from, contactAvatar, R.drawable.chat_default_avatar);
            quickChatGroupLayout.setVisibility(View.GONE);
            contactNameText.setVisibility(View.VISIBLE);
            contactNameText.setText(showName);
        }
        if (msg.isFileMessage()) {
            // A progress callback is kept only for file messages with a transfer id greater than 0
            // and status -3. For any other file message, an earlier callback for that id is
            // dropped.
            if (msg.getFileTransferId() > 0 && msg.getMsgStatus() == -3) {
                registerFileCallback(msg.getMsgId(), new BlockCallback() {
                    @Override
                    public void onCodeWithValue(final int bc, final long state) {
                        // Transfer events can arrive after the fragment has left its activity. In
                        // that case they are ignored, and otherwise they are moved to the UI
                        // thread.
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().runOnUiThread(() -> {
                            updateFileProgress(msg, state);
                        });
                    }

                    @Override
                    public void onCodeWithMessage(final int bc, final String event) {

                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().runOnUiThread(() -> {
                            showCompletedFile(msg);
                            // The first check uses the field, so it only acts when the finished
                            // transfer belongs to the message on screen. Every list entry with
                            // that transfer id gets status 2, and the last one found is shown
                            // again.
                            if (message.getFileTransferId() == bc) {
                                ZangiMessage message = null;
                                for (int i = 0; i < messages.size(); i++) {
                                    if (messages.get(i).getFileTransferId() == bc) {
                                        message = messages.get(i);
                                        message.setStatus(2);
                                    }
                                }
                                if (message != null) {
                                    showMessage(message);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCode(int bc) {
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().runOnUiThread(() -> {
                            hideFileProgress();
                        });

                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int error) {

                    }

                });
                // The callback is stored in fileCallbacks by message id and then handed to the
                // transfer service for this message.
                ZangiEngine.getInstance().getTransferService().setMessageCallback(msg, getFileCallback(msg.getMsgId()));
            } else {
                unregisterFileCallback(msg.getMsgId());
            }
        }
        rootView.invalidate();
    }

    /**
     * Shows the progress ring with a cancel button while a file downloads. Values up to 5 are
     * raised to 5, so the ring stays visible at the start; for example, state 2 draws 5 and state
     * 40 draws 40.
     */
    private void updateFileProgress(final ZangiMessage msg, final long state) {
        if (msg.getMsgType() == ZangiMessage.MessageType.FILE) {
            musicProgressBar.setVisibility(View.VISIBLE);
            reloadMusicButton.setVisibility(View.GONE);
            cancelMusicButton.setVisibility(View.VISIBLE);
            playMusicButton.setVisibility(View.GONE);
            if (state > 5) {
                musicProgressBar.setProgress(state);
            } else {
                musicProgressBar.setProgress(5);
            }
        }
    }

    private void showCompletedFile(final ZangiMessage msg) {
        if (msg.getMsgType() == ZangiMessage.MessageType.FILE) {
            reloadMusicButton.setVisibility(View.GONE);
            // The completion step runs only when the ring has no listeners. A second completion
            // event during the finishing animation therefore does not stack another listener.
            if (musicProgressBar.getListeners().size() == 0) {
                musicProgressBar.setProgress(100);
                musicProgressBar.addListener(new ProgressAnimationListener() {
                    @Override
                    public void onAnimationEnd(float value) {
                        super.onAnimationEnd(value);
                        // The listener removes itself when the fill to 100 ends, which lets the
                        // next completion add a new one. It then hides the ring and cancel button,
                        // and shows play only for audio files.
                        musicProgressBar.removeListener(this);
                        musicProgressBar.setVisibility(View.GONE);
                        cancelMusicButton.setVisibility(View.GONE);

                        if (msg.getMsgType() == ZangiMessage.MessageType.FILE) {
                            FileExtensionType fileExType = ImageUtils.getFileExtensionType(msg.getZangiFileInfo().getFileType());
                            if (fileExType.equals(FileExtensionType.AUDIO)) {
                                if (playMusicButton != null) {
                                    playMusicButton.setVisibility(View.VISIBLE);
                                }
                            }

                        } else {
                            if (playMusicButton != null) {
                                playMusicButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Used when a transfer reports a plain code. It hides progress, cancel and play, and shows the
     * reload button so the file can be fetched again.
     */
    private void hideFileProgress() {
        musicProgressBar.setVisibility(View.GONE);
        reloadMusicButton.setVisibility(View.VISIBLE);
        musicProgressBar.stopAnimation();
        cancelMusicButton.setVisibility(View.GONE);
        playMusicButton.setVisibility(View.GONE);
    }

    /**
     * Fills the file views for a file message. It returns at once if the fragment is not attached,
     * because the views and getActivity are then unusable.
     */
    private void bindFileMessage(final ZangiMessage message) {
        if (!isAdded()) {
            return;
        }

        FileExtensionType fileExType = ImageUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());

        switch (fileExType) {
            case AUDIO:
                // An audio file whose playing status is anything other than -1 has its seek bar
                // reset to 0 before it is shown.
                if (getRecordService().getPlayingStatus(message.getMsgId()) != -1) {
                    filePlayerSeekBar.setProgress(0);
                }
                if (message.getZangiFileInfo() != null) {
                    docFileName.setText(message.getZangiFileInfo().getFileName());
                }
                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.VISIBLE);
                break;

            // Unsupported or unknown types show the message text as the name and show the
            // extension label. They offer no in-screen player.
            case UNSUPPORTED_DOCUMENT:
            case UNKNOWN:
                if (message.getMsg() != null) {
                    docFileName.setText(message.getMsg());
                }
                fileExtension.setVisibility(View.VISIBLE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;

            default:
                if (message.getZangiFileInfo() != null) {
                    docFileName.setText(message.getZangiFileInfo().getFileName());
                }
                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
        }

        // The size line goes into the view named audioFileName, which holds the formatted size for
        // every file type.
        audioFileName.setText(ImageUtils.formatFileSize(message.getFileSize(), false));

        // Tapping the file icon opens the file from the files directory with its stored type.
        outgoingFileStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.openFile(ZangiServiceImpl.SIM_FILES_DIR + message.getZangiFileInfo().getFileName(), message.getZangiFileInfo().getFileType(), getActivity());

            }
        });

        outgoingMessageLayout.setOnClickListener(fullScreenClickListener);

        // For statuses -5, -2 and -3, playing and opening are both disabled. For other statuses,
        // opening is enabled, play depends on the recorder being READY, and the icon shows pause
        // only when this message is the one playing.
        if (message.getMsgStatus() == -5 || message.getMsgStatus() == -2) {
            setButtonEnabled(playMusicButton, false);
            setButtonEnabled(outgoingFileStatusImage, false);
        } else if (message.getMsgStatus() == -3) {
            setButtonEnabled(playMusicButton, false);
            setButtonEnabled(outgoingFileStatusImage, false);
        } else {
            setButtonEnabled(outgoingFileStatusImage, true);
            reloadMusicButton.setVisibility(View.GONE);
            boolean ready = getRecordService().getRecordState().equals(VoiceState.READY);
            setButtonEnabled(playMusicButton, ready);
            boolean a = getRecordService().getPlayingPath().equals(message.getMsgId());
            boolean b = getRecordService().getPlayState().equals(VoiceState.IN_PLAY);
            if ((a && b)) {
                playMusicButton.setImageResource(R.drawable.music_pause);
            } else {
                playMusicButton.setImageResource(R.drawable.music_play);
            }
        }

        if (playMusicButton != null) {
            playMusicButton.setOnClickListener(view -> {
                try {
                    // The player path is the files directory plus the file name, a dot and the
                    // type. While playing, the seek bar takes the place of the name.
                    String path = ZangiServiceImpl.SIM_FILES_DIR + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                    getRecordService().play(path, message.getMsgId(), filePlayerSeekBar);
                    // play toggles, so the state after the call decides the icon. If playback is
                    // now paused, the name comes back and the seek bar is hidden.
                    if (!getRecordService().isPaused()) {
                        playMusicButton.setImageResource(R.drawable.music_pause);
                        docFileName.setVisibility(View.GONE);
                        filePlayerSeekBar.setVisibility(View.VISIBLE);
                    } else {
                        playMusicButton.setImageResource(R.drawable.music_play);
                        docFileName.setVisibility(View.VISIBLE);
                        filePlayerSeekBar.setVisibility(View.GONE);
                    }
                } catch (IOException exc) {
                    Logger.error(TAG, exc.toString());
                }
            });
        }

        cancelMusicButton.setOnClickListener(view -> {
            // Cancel acts only if the transfer service still has pending work for the message on
            // screen. It then stores the message as failed and goes back to the reload state.
            boolean isCancel = NotificationEngine.getInstance().getTransferService().hasMessagesFor(QuickChatDialog.this.message.getMsgId());

            if (isCancel) {
                QuickChatDialog.this.message.setStatus(ZangiMessage.STATUS_FAILED);
                NotificationEngine.getInstance().getStorageService().updateMessage(QuickChatDialog.this.message);
                hideFileProgress();
            }
        });
        filePlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking starts playback from the released position, using the message's file
                // path.
                getRecordService().seekAndPlay(message.getFilePath(), message.getMsgId(), seekBar, seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        ViewUtils.setFileIcon(ZangiMainApplication.getContext(), outgoingFileStatusImage, fileExType);

    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing deletes the record service's current file, if there is one. It then marks
            // the message read and finishes the screen.
            stopPlayback();
            markRead();
            finishActivity();
        }
    };

    /**
     * Opens the full chat for the current message. The "voip" sender keeps its raw id, and other
     * senders get a plus prefix. The title is the group name, the contact name or the bare number,
     * and nothing happens if chat is null.
     */
    private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String from = null;
            if (message.getFrom().equalsIgnoreCase("voip")) {
                from = message.getFrom();
            } else {
                from = PhoneNumbers.addPlusPrefix(message.getFrom());
            }

            ZangiContact zangiContact = getContactImporter().findContactByNumber(from);

            MsgNotification conv = new MsgNotification();
            conv.setChatJid(message.getChat());
            if (chat != null) {
                if (chat.isGroup()) {
                    conv.setTitle(chat.getGroup().getName());
                    conv.setNumber(from);
                    openChat(conv);

                } else {
                    if (zangiContact != null) {
                        conv.setTitle(zangiContact.getName());
                        conv.setNumber(from);
                    } else {
                        conv.setTitle(from);
                        conv.setNumber(from);
                    }

                    openChat(conv);
                }
            }
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (messageInput == null || messageInput.getText() == null) {
                return;
            }

            // Whitespace-only input sends nothing and leaves the screen open. Text that is not
            // empty after trimming is sent to the current chat, and the screen closes.
            String text = messageInput.getText().toString().trim();

            if (text.length() > 0) {
                message.setUnread(false);
                getChatService().createForwardedMessage(message.getChat(), text, message.isGroup(), null, null);
                getContactManager().getMessageIndex(chat.getConversationJid());
                markRead();
                finishActivity();
            }
        }
    };

    /**
     * Plays the voice note stored as the message id plus ".m4a" in the files directory. Playing it
     * also cancels auto-close and marks the message read.
     */
    private View.OnClickListener playVoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            message.setUnread(false);
            cancelQuickChatTimer();
            markRead();
            File payVoice = new File(ZangiServiceImpl.SIM_FILES_DIR + message.getMsgId() + ".m4a");
            try {
                getRecordService().play(payVoice.getAbsolutePath(), message.getMsgId(), audioWaveView);
            } catch (IOException exc) {
                Logger.error(TAG, exc.getMessage());
            }
        }
    };

    /**
     * Moves one message back. Playback and auto-close stop first, and markRead runs for both the
     * message being left and the one now shown.
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getRecordService().stopPlaying();
            cancelQuickChatTimer();
            markRead();
            currentIndex--;
            message = messages.get(currentIndex); // the user's own choice: shown whoever sent it
            showMessage(message);
            markRead();
        }
    };

    /**
     * Moves one message forward, in the same order as the prev button.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getRecordService().stopPlaying();
            cancelQuickChatTimer();
            markRead();
            currentIndex++;
            message = messages.get(currentIndex);
            showMessage(message);
            markRead();
        }
    };

    /**
     * Long-pressing the input keeps the screen open and hides the voice-recording panel. It
     * returns false so the EditText still runs its own long-press handling.
     */
    private View.OnLongClickListener inputLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            cancelQuickChatTimer();
            markRead();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
            return false;
        }
    };

    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            cancelQuickChatTimer();
            markRead();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
        }
    };

    /**
     * Marks the message read and dials the sender as "+" plus the normalized number. The screen
     * closes whether or not dialing succeeded.
     */
    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markRead();
            boolean done = CallHelper.dialNumber(getActivity(), "+" + PhoneNumbers.normalizeNumber(message.getFrom()));
            if (!done) {
                cancelQuickChatTimer();
            }
            finishActivity();
        }
    };

    /**
     * Inserts the tapped smiley as its text code with an image span over it, so the stored text
     * keeps the code. Any current selection is replaced; with no selection, the smiley is
     * appended.
     */
    private AdapterView.OnItemClickListener smileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            cancelQuickChatTimer();
            markRead();
            final EditText editText = messageInput;
            CountedText countedText = (CountedText) smileAdapter.getItem(position);
            SpannableString spannableString = new SpannableString(countedText.getText());
            Drawable drawable = getResources().getDrawable(countedText.getDrawableId());
            // The image is drawn at two thirds of its size, using integer division; for example,
            // 48 px gives 48/3*2 = 32, and 50 px gives 16*2 = 32.
            drawable.setBounds(0, 0, (drawable.getIntrinsicWidth() / 3) * 2, (drawable.getIntrinsicHeight() / 3) * 2);

            spannableString.setSpan(new EmoticonImageSpan(drawable, countedText.getText()), 0, countedText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            if (start < 0) {
                editText.append(spannableString);
            } else {
                editText.getText().replace(Math.min(start, end), Math.max(start, end), spannableString, 0, spannableString.length());
            }
        }
    };

    /**
     * Switches between the send and mic buttons and drives the typing signal. lastTypingTime is -1
     * while no typing signal is active, and otherwise holds the time of the last non-empty change.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        long lastTypingTime = -1;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
            if (s.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                sendVoiceButton.setVisibility(View.GONE);
            } else if (!AvSession.hasLiveSession()) {
                sendButton.setVisibility(View.GONE);
                sendVoiceButton.setVisibility(View.VISIBLE);
            }
            if (getContactManager().getBoolean("SHOW_TYPING", true)) {
                if (messageInput.getText().toString().length() > 0) {
                    // The typing signal turns on only on the first non-empty change after a reset,
                    // and only if the sender's number is not blocked. Each later keystroke just
                    // moves the timestamp forward.
                    if (lastTypingTime < 0) {

                        String to = PhoneNumbers.toNumberWithoutPlus(PhoneNumbers.addPlusPrefix(message.getFrom()), PhoneNumbers.getZipCode(), false);
                        if (NotificationEngine.getInstance().getBlockContactService().getBlockedNumber(to) == null) {
                            getChatService().setSendingEnabled(true, chat.getConversationJid());
                        }
                    }
                    lastTypingTime = System.currentTimeMillis();
                }

                // The timer is created once and checks every 5 s. If typing happens at 1 s, the
                // check at 5 s sees 4000 ms and waits. The check at 10 s sees 9000 ms, turns the
                // signal off and resets the timestamp to -1.
                if (typingTimer == null) {
                    typingTimer = new NamedTimer("Typing timer");
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (lastTypingTime > 0 && System.currentTimeMillis() - lastTypingTime >= 5000) {
                                getChatService().setSendingEnabled(false, chat.getConversationJid());
                                lastTypingTime = -1;
                            }
                        }
                    };
                    typingTimer.schedule(timerTask, 5 * 1000, 5 * 1000);
                }
            }


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Set when the fragment is built and reset to 0 after each release.
     */
    public long recordStartTime = System.currentTimeMillis();

    /**
     * Makes ACTION_UP act only after an ACTION_DOWN on this button, and only once per press.
     */
    boolean touchHeld = false;

    /**
     * Press-and-hold recording. DOWN starts recording if none is running, MOVE drags the button
     * toward cancel, and UP stops recording and sends or deletes the result. The listener always
     * returns true, so it consumes the whole gesture.
     */
    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchHeld = true;

                    // The message is marked seen here, so the markRead called from startRecording
                    // does not start the seen resender.
                    message.setSeenDelivered(true);

                    if (!getRecordService().getRecordState().equals(VoiceState.RECORDING)) {
                        startRecordingWithPermission(v);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchHeld) {
                        touchHeld = false;
                        if (swipeActive) {
                            slideBack(v);
                        } else {
                            toggleRecordMode(false);
                        }

                        System.currentTimeMillis();
                        getRecordService().stopRecording(null);
                        // A recording of at least one second by this count is sent and the screen
                        // closes, but only if it was not cancelled by dragging and its file
                        // exists. Otherwise the current recording file is deleted.
                        int duration = DimenUtils.toSeconds((long) getRecordService().getDuration(getRecordService().getCurrentPath()));
                        if (duration >= 1 && !recordingActive) {
                            if (fileExists(getRecordService().getCurrentPath())) {
                                sendVoiceMessage(getRecordService().getCurrentPath(), duration, "" + System.currentTimeMillis());
                                finishActivity();
                            }
                        } else {
                            stopPlayback();
                        }
                        // Timer text and mic blink are reset on every release, whether the
                        // recording was sent or dropped.
                        recordStartTime = 0;
                        stopRecordTimer();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    onRecordMove(v, event);
                    break;
            }
            return true;
        }
    };


    /**
     * Transfer callbacks for file messages, keyed by message id. showMessage adds and removes
     * entries, and the transfer service gets the stored instance.
     */
    private Map<String, BlockCallback> fileCallbacks = new HashMap<>();

    /**
     * Clears the shown message's unread state and updates the badge broadcast, the notification
     * and the app icon badge. The first time, it also marks the message seen and starts the seen
     * resender to the sender. It turns background mode off and sets badgeUpdatePending so onDetach
     * turns it on again.
     */
    private void markRead() {
        message.setUnread(false);

        if (chat != null) {
            getContactManager().getMessageIndex(chat.getConversationJid());
        }

        Logger.debug(TAG, "!!!!!stopSuicideTimer()" + message.getChat());
        getActivity().getApplicationContext().sendBroadcast(new Intent("com.simusamobi.voip.ScreenTabSms.badge"));

        getZangiApp().clearMessageNotification(message.getChat());

        if (!message.isSeenDelivered()) {
            message.setSeenDelivered(true);
            getChatService().startSeenResender(message.getFrom(), message.getMsgId());
        }

        ZangiMainApplication.setAppIconBadge(getActivity());
        getSignInService().setBackgroundMode(false);
        badgeUpdatePending = true;
    }

    /**
     * Deletes the record service's current file, if it has one. The close and record-release paths
     * use this to discard an unsent recording.
     */
    private void stopPlayback() {
        if (getRecordService().getCurrentPath() != null) {
            getRecordService().deleteFile(getRecordService().getCurrentPath());
        }
    }

    /**
     * Cleans up when the fragment leaves its activity. It stops both timers and the typing signal,
     * and restores background mode unless openChat cleared the flag.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelQuickChatTimer();

        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }

        if (chat != null) {
            MessagingService.getInstance().setSendingEnabled(false, chat.getConversationJid());
        }

        if (badgeUpdatePending) {
            getSignInService().setBackgroundMode(true);
        }

        MessagingService.getInstance().clearByteDataCache();
    }

    /**
     * The auto-close task hides the keyboard and closes the screen. finishActivity moves the
     * finish onto the UI thread, so this task can run on whatever thread the timer uses.
     */
    private TimerTask createQuickChatTimerTask() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                hideKeyboard(messageInput);
                finishActivity();
            }
        };

        return timerTask;
    }

    /**
     * Cached bytes, if present, are decoded and cropped to a rounded square with radius 15.
     * Otherwise the message builds its own thumbnail, which can be null.
     */
    private Bitmap loadThumbnail() {
        byte[] fileContent = MessagingService.getInstance().getCachedByteData(message.getMsgId());
        if(fileContent == null) {
            return message.getThumbnail(ZangiMainApplication.getContext());
        } else {
            return ImageUtils.cropRoundedSquare(BitmapFactory.decodeByteArray(fileContent, 0, fileContent.length), 15);
        }
    }

    /**
     * Cancels and drops the auto-close timer. After this, showMessage treats the user as engaged
     * and stops accepting messages from other senders.
     */
    private void cancelQuickChatTimer() {
        if (quickChatTimer != null) {
            quickChatTimer.cancel();
            quickChatTimer = null;
        }
    }

    /**
     * Clearing badgeUpdatePending keeps onDetach from turning background mode back on while the
     * full chat takes over. NEW_TASK is needed because the activity is started from the
     * application context.
     */
    private void openChat(MsgNotification conv) {
        badgeUpdatePending = false;
        Intent chat = new Intent(ZangiMainApplication.getContext(), EmptyActivity.class);
        chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chat.putExtra(Constants.zangiActionExtra, 4);
        chat.putExtra(Constants.unreadMsgAction, conv);
        ZangiMainApplication.getContext().startActivity(chat);
    }

    private boolean fileExists(String currentPath) {
        File file = new File(currentPath);
        return file.exists();
    }

    /**
     * If permission is already granted, recording starts at once. Otherwise the request is made
     * with code 1001, and the callback starts recording only once the user grants it.
     */
    private void startRecordingWithPermission(View view) {
        boolean permitted = PermissionHelper.checkPermission(getActivity(), 1001, true, (permissions, granted) -> {
            if (granted) {
                startRecording(view);
            }
        });

        if (!permitted) {
            return;
        }

        startRecording(view);
    }

    /**
     * The UI switches to record mode before the recorder starts. Auto-close is cancelled so the
     * screen cannot close during a recording.
     */
    private void startRecording(View view) {
        startRecordingUi(view);
        cancelQuickChatTimer();
        markRead();
        getRecordService().startRecording();
    }

    /**
     * Shrinks the record button from 1.2 back to its saved scale in 100 ms, then leaves record
     * mode when the animation ends.
     */
    private void animateRecordButtonUp(final View view) {
        ObjectAnimator up = ViewUtils.scaleAnimator(view, 1.2f, originalScale, 100L);

        up.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                toggleRecordMode(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        up.start();
    }

    /**
     * Builds an outgoing voice message for the same chat. Its text is the duration in seconds, and
     * 50 waveform samples are stored both as bytes and as JSON. The id is "msgId" followed by the
     * given name, which the caller sets to the current time in milliseconds.
     */
    private void sendVoiceMessage(String path, int duration, String name) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(this.message.getChat());
        message.setChat(this.message.getChat());
        message.setIncoming(false);
        message.setGroup(this.message.isGroup());
        message.setFilePath(path);
        message.setTime(System.currentTimeMillis());
        message.setMsg(String.valueOf(duration));
        byte[] audioChunks = getRecordService().getWaveform(50);
        String jsonData = P2PMessageUtils.toJson(audioChunks);
        message.setByteData(audioChunks);
        message.setMsgInfo(jsonData);

        message.setMsgId("msgId" + name);
        message.setMsgTypeByInt(4);
        getChatService().sendMessagePacket(message);
    }

    /**
     * Receivers are registered here and unregistered in onPause, so the two calls stay paired.
     * Unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    /**
     * Playback also stops on pause, so audio does not go on while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(voiceReceiver);
        getRecordService().stopPlaying();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds fresh receivers on each resume. The download receiver renders the current message
     * again when a finished download carries its id. The voice receiver keeps the play icon and
     * elapsed time in step with playback.
     */
    private void registerReceivers() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isComplite = intent.getBooleanExtra("download_complite", false);
                if (isComplite) {
                    String id = intent.getStringExtra("msg_id");
                    if (id != null && id.length() > 0) {
                        if (message.getMsgId().equals(id)) {
                            showMessage(message);
                        }
                    }
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(Constants.stickerDownloadBroadcastAction));

        voiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "voiceMsgUpdateResiver");
                // If the play-state extra is missing, it defaults to true, so the pause icon is
                // shown.
                boolean isPlay = intent.getBooleanExtra("com.simusamobi.voip.VOICE_MSG_PLAY_STATE", true);

                if (isPlay) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }

                incomingVoiceDuration.setText(getRecordService().getPlayingTime());

            }
        };
        getActivity().registerReceiver(voiceReceiver, new IntentFilter("com.simusamobi.voip.VOICE_MSG_UPDATE"));
    }

    /**
     * A disabled button is drawn at half opacity and ignores clicks. An enabled one is fully
     * opaque.
     */
    private void setButtonEnabled(View view, boolean enabled) {
        if (enabled) {
            view.setAlpha(1);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5f);
            view.setEnabled(false);
        }
    }

    /**
     * Replaces any callback already stored for this message id.
     */
    private void registerFileCallback(String msgId, BlockCallback activity) {
        fileCallbacks.put(msgId, activity);
    }

    private void unregisterFileCallback(String msgId) {
        if (fileCallbacks.containsKey(msgId)) {
            fileCallbacks.remove(msgId);
        }
    }

    private BlockCallback getFileCallback(String msgId) {
        return fileCallbacks.get(msgId);
    }

    /**
     * Can be called from any thread. The activity is checked again inside the posted task, because
     * the fragment may have detached before the task runs.
     */
    private void finishActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = QuickChatDialog.this.getActivity();
                if (activity == null) {
                    return;
                }
                activity.finish();
            }
        });
    }

    /**
     * Binds the shared file-message views inside fileHolder. The progress ring starts visible, the
     * play button hidden, and reload shows the download icon.
     */
    private void bindViews(View view) {

        fileHolder = view.findViewById(R.id.file_place_holder);
        visualizerView = (VisualizerView) view.findViewById(R.id.visualizer_view);
        visualizerBackground = (RelativeLayout) view.findViewById(R.id.visualizer_view_background);
        outgoingMessageLayout = (LinearLayout) fileHolder.findViewById(R.id.outgoing_message_layout);
        filePlayerSeekBar = (SeekBar) fileHolder.findViewById(R.id.file_player_seek_bar);
        musicProgressBar = (CircularProgressBar) fileHolder.findViewById(R.id.music_progress_bar);
        musicProgressBar.setVisibility(View.VISIBLE);
        cancelMusicButton = (ImageView) fileHolder.findViewById(R.id.cancel_music_button);
        musicButtons = (FrameLayout) fileHolder.findViewById(R.id.music_buttons);
        playMusicButton = (ImageView) fileHolder.findViewById(R.id.play_music_button);
        outgoingFileStatusImage = (ImageView) fileHolder.findViewById(R.id.outgoing_file_status_image);
        fileExtension = (TextView) fileHolder.findViewById(R.id.file_extension);
        docFileName = (TextView) fileHolder.findViewById(R.id.doc_file_name);
        audioFileName = (TextView) fileHolder.findViewById(R.id.audio_file_name);
        ViewUtils.applyTextStyle(docFileName);
        ViewUtils.applyTextStyle(audioFileName);
        fileMessageDate = (TextView) fileHolder.findViewById(R.id.message_date);
        reloadMusicButton = (ImageView) fileHolder.findViewById(R.id.reload_music_button);

        musicProgressBar.setVisibility(View.VISIBLE);
        playMusicButton.setVisibility(View.GONE);
        reloadMusicButton.setImageResource(R.drawable.download_music);


    }

    /**
     * Scales the record button up to 1.2 in 100 ms. The parent stops clipping its children so the
     * enlarged button can draw past its bounds. Starting the animation swaps the input for the
     * record panel and starts the timer, and cancelling it undoes both.
     */
    private void startRecordAnimation(View target) {

        ViewGroup parent = (ViewGroup) target.getParent();
        parent.setClipChildren(false);

        originalScale = target.getScaleX();
        ObjectAnimator scaleUp = ViewUtils.scaleAnimator(target, target.getScaleX(), 1.2f, 100L);

        scaleUp.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                messageInput.setVisibility(View.GONE);
                bottomRecordContainer.setVisibility(View.VISIBLE);
                startRecordTimer();

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                messageInput.setVisibility(View.VISIBLE);
                bottomRecordContainer.setVisibility(View.GONE);
                stopRecordTimer();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        scaleUp.start();
    }

    /**
     * With true, the record panel fades in from alpha 0 while the input and smiley grid fade out.
     * With false, the panel becomes GONE at once and the input and grid fade back in.
     */
    private void toggleRecordMode(boolean show) {
        if (show) {
            bottomRecordContainer.setAlpha(0f);
            bottomRecordContainer.setVisibility(View.VISIBLE);
            fadeOut(smileGridContainer);
            fadeOut(messageInput);
            fadeIn(bottomRecordContainer);
        } else {
            bottomRecordContainer.setVisibility(View.GONE);
            messageInput.setVisibility(View.VISIBLE);
            fadeOut(bottomRecordContainer);
            fadeIn(messageInput);
            fadeIn(smileGridContainer);
        }
    }

    /**
     * Fades a view to transparent over 200 ms from its current alpha, so a fade that is
     * interrupted carries on without a jump. A null view is ignored.
     */
    private void fadeOut(View view) {
        if (view == null) {
            return;
        }
        final float start = view.getAlpha();
        ObjectAnimator emojiAn = ViewUtils.alphaAnimator(view, start, 0f, 200L);
        emojiAn.start();
    }

    /**
     * Same as fadeOut, but fades toward full opacity.
     */
    private void fadeIn(View view) {
        if (view == null) {
            return;
        }
        final float start =view.getAlpha();
        ObjectAnimator emojiAn = ViewUtils.alphaAnimator(view, start, 1f, 200L);
        emojiAn.start();
    }

    /**
     * Sets up the drag state for a new recording. recordingActive is cleared, the start
     * translation is saved, and the threshold and center are computed before record mode is shown.
     */
    private void startRecordingUi(View target) {
        swipeActive = true;
        recordingActive = false;

        startTranslationX = target.getTranslationX();
        swipeThreshold = DimenUtils.dpToPx(150);
        // The measured width is divided as an int, so for example 121 px gives 60.
        centerX = (target.getMeasuredWidth()) / 2;
        toggleRecordMode(true);
        startRecordAnimation(sendVoiceButton);
    }

    /**
     * Makes the mic icon pulse between full and no opacity every 500 ms, reversing forever. Any
     * earlier pulse is stopped first, so only one animator is running.
     */
    private void startMicBlink() {
        if (recordMicIcon == null) {
            return;
        }

        if (recordPulseAnimator != null) {
            stopMicBlink();
        }
        recordPulseAnimator = ViewUtils.alphaAnimator(recordMicIcon, 1f, 0f, 500L);
        recordPulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        recordPulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        recordPulseAnimator.start();
    }

    private void stopMicBlink() {
        if (recordPulseAnimator == null) {
            return;
        }
        recordPulseAnimator.cancel();
        recordPulseAnimator = null;
    }

    /**
     * A handler on the main looper. startRecordTimer posts through it so the mic blink starts on
     * the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Synchronized together with stopRecordTimer, so a start and a stop cannot interleave. Any
     * running countdown is stopped first, and the visualizer is reset.
     */
    private synchronized void startRecordTimer() {
        stopRecordTimer();
        visualizerView.recreate();
        visualizerBackground.setVisibility(View.VISIBLE);

        // counts up to two hours, refreshing the timer text and the visualizer every 50 ms
        recordCountDownTimer = new CountDownTimer(7200000L, 50) {
            public void onTick(long miliseconds) {
                // Elapsed time is the total minus what remains; for example, 7198750 ms remaining
                // shows 1250 ms. The text and amplitude are set on the UI thread, and only while a
                // recorder exists.
                String timePassed = DateTimeUtils.formatDuration(7200000L - miliseconds);
                recordTimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getRecordService().getRecorder() != null) {
                            int max = getRecordService().getRecorder().getMaxAmplitude();
                            visualizerView.update(max);
                            recordTimerText.setText(timePassed);
                        }
                    }
                });
            }

            public void onFinish() {
            }
        }.start();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                startMicBlink();
            }
        });

    }

    /**
     * Cancels the countdown and hides the visualizer. The text reset to zero and the blink stop
     * are posted to the text view, so they run on the UI thread.
     */
    private synchronized void stopRecordTimer() {
        visualizerBackground.setVisibility(View.GONE);
        if (recordCountDownTimer != null) {
            recordCountDownTimer.cancel();
            recordCountDownTimer = null;
        }
        if (recordTimerText == null) {
            return;
        }

        recordTimerText.post(new Runnable() {
            @Override
            public void run() {
                long initialValue = 0L;
                String timePassed = DateTimeUtils.formatDuration(initialValue);
                recordTimerText.setText(timePassed);
                stopMicBlink();
            }
        });
    }

    /**
     * Drags the record button left with the finger. A move is applied only if it stays left of the
     * start and is more than 1 px from zero.
     */
    private void onRecordMove(View target, MotionEvent event) {
        if (!swipeActive) {
            return;
        }

        swiped = true;
        // event.getX() is relative to the button, so a finger at its center keeps the position.
        // For example, with centerX 60 and translation 0, a finger at x = 20 gives -40.
        float animateTo = target.getTranslationX() - centerX + event.getX();
        if (animateTo < startTranslationX
                && Math.abs(animateTo) > 1) {
            target.setTranslationX(animateTo);
        }

        // Once the drag reaches swipeThreshold, the recording is flagged as cancelled and the
        // button slides back. The later ACTION_UP then deletes the file instead of sending it.
        if (Math.abs(startTranslationX - target.getTranslationX()) >= swipeThreshold) {
            recordingActive = true;
            slideBack(target);
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, 0);
            target.onKeyDown(0, keyEvent);
        }
    }

    /**
     * Clearing swipeActive stops further drags and makes ACTION_UP leave record mode instead of
     * sliding again. The button returns to its start over 100 ms, then scales back down.
     */
    private void slideBack(View view) {
        swipeActive = false;
        swiped = true;
        if (swiped) {
            ObjectAnimator animateBack = ViewUtils.translationXAnimator(view, view.getTranslationX(), startTranslationX, 100L);
            animateBack.setInterpolator(new DecelerateInterpolator());
            animateBack.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animateRecordButtonUp(view);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animateBack.start();
        }
    }

    /**
     * Shows a voice note's waveform and wires seeking, but only when the message has both info and
     * byte data. Seeking plays from the integer progress, and finishing resets the control icon to
     * play.
     */
    private void setupVoiceMessage(ZangiMessage msg, AudioWaveView audioWaveView, ImageView controlButton) {
        if (msg.getZangiMessageInfo() == null || msg.getByteData() == null) {
            return;
        }

        if (msg.getByteData() != null) {
            audioWaveView.setRawData(msg.getByteData());
        }

        audioWaveView.setMinChunkHeight(DimenUtils.dpToPx(2));
        audioWaveView.setChunkWidth(DimenUtils.dpToPx(2));

        audioWaveView.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(float progress, boolean fromUser) {


            }

            @Override
            public void onSeek(float progress) {

                getRecordService().seekAndPlay(msg.getFilePath(), msg.getMsgId(), audioWaveView, (int) audioWaveView.getProgress());
            }

            @Override
            public void onFinished(float progress) {
                controlButton.setImageResource(R.drawable.voice_play);
            }
        });

        // The wave progress is reset to 0 whenever this message's playing status is anything other
        // than -1.
        if (getRecordService().getPlayingStatus(msg.getMsgId()) != -1) {
            audioWaveView.setProgress(0);
        }
    }
}
