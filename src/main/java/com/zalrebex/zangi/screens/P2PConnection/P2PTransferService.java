/*
 * Runs one shared service that finds nearby devices over a WLAN transport, trades short text
 * tokens with them, and copies stored conversations and messages from one device to another.
 * start2 resets the session, loads local messages in the background and starts the peer manager;
 * the data handler then dispatches each incoming payload by its text. The exporting side sends a
 * JSON bundle of conversations and text messages first, and that send's completion starts a loop
 * that sends each media message. The importing side rebuilds conversations, groups and messages
 * through storeReceivedData and storeMessage. Setter-registered callbacks drive the screen, mostly
 * through activity.runOnUiThread, so setActivity must come before start2.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import connection.Connection;
import connection.ContactKey;
import mesh.p2p.lib.transport.core.PeerManager;
import mesh.p2p.lib.transport.core.channel.Channel;
import mesh.p2p.lib.transport.core.channel.SendFuture;
import mesh.p2p.lib.transport.core.modules.wlan.WlanModule;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.P2PMessageUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.simusamobi.voip.R;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lazily created singleton. Its fields are shared by the UI thread, the transport's callback
 * threads and the sender threads this class starts.
 */
public class P2PTransferService {
    /**
     * Values passed to StatusCallback.onStatusChanged: TRANSFER_STATUS when the token "1" arrives
     * and ABORT_STATUS when "0" arrives.
     */
    static int READY_STATUS = 1;
    static int TRANSFER_STATUS = 2;
    static int ABORT_STATUS = 0;

    /**
     * start2 overwrites whatever was set here with a listener that calls stop() whatever flag it
     * receives.
     */
    public ServiceCallback serviceListener;
    private static P2PTransferService instance;
    /**
     * Both are recreated on every start2; volatile because stop() and the transport threads read
     * them from other threads.
     */
    private volatile PeerManager peerManager;
    private volatile WlanModule wlanModule;
    /**
     * Peers that announced themselves with a count of 1. Entries are added on the transport thread
     * and removed on the UI thread, and the same list object is passed to
     * UiCallback.onPeersUpdated.
     */
    private volatile ArrayList<TransferItem> peers = new ArrayList<>();
    /**
     * Decodes incoming buffers. Android's default charset is UTF-8, so this matches what
     * toByteBuffer produces with getBytes().
     */
    private Charset charset = Charset.forName("UTF-8");
    /**
     * Holds only the most recent connection; each onConnected overwrites it.
     */
    Connection currentSession;
    private Activity activity = null;
    /**
     * A fresh fragment per start2, added to data_transfer_container either in exporting mode
     * (setImporting(false)) or importing mode.
     */
    private DataTransferFragment2 transferFragment;
    private UiCallback uiListener;
    private P2PStateListener uploadProgressListener;
    private CompletionCallback completionListener;
    private StopCallback stateListener;
    /**
     * Filled by loadStoredMessages. Messages with type ordinal 0 go to the text list and all
     * others to the media list. Text messages travel inside the JSON bundle, while media messages
     * are sent one per payload once the bundle's send completes.
     */
    private volatile List<ZangiMessage> pendingMediaMessages;
    private volatile List<ZangiMessage> pendingTextMessages;
    /**
     * Counts messages received in this session and is reported to
     * uploadProgressListener.onModeChanged as import progress.
     */
    private int messageCounter;
    private StatusCallback statusListener;
    /**
     * Set on the UI thread once the transfer fragment is added and cleared by stop(). It gates
     * progress callbacks and decides whether incoming JSON is read as the first bundle or as a
     * single message.
     */
    private boolean transferActive;
    private TimeoutCallback timeoutListener;
    /**
     * The peer that last sent "1" or JSON. onPeerLost compares lost peers against it to detect
     * that the transfer partner disappeared.
     */
    private ContactKey activePeer;
    /**
     * Starts false in start2 and turns true once any peer is listed. A request token "2" reaches
     * the UI only while it is true.
     */
    private AtomicBoolean accepting;
    /**
     * Serialized as the exported bundle by mapToJson, with the keys "conversations" (set in
     * start2), "messages" and "messageCount" (set by loadStoredMessages).
     */
    private Map<String, Object> conversationData = new HashMap<>();

    private FinishCallback finishListener;
    /**
     * Set on the UI thread right after timeoutListener.onTimeout runs. The media-sending thread
     * checks it before starting its loop.
     */
    private boolean connectionTimedOut = false;

    private P2PTransferService() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterward, so listeners
     * and session state carry over between callers.
     */
    public static P2PTransferService getInstance() {
        P2PTransferService service;
        if (instance == null) {
            instance = new P2PTransferService();
        }
        service = instance;
        return service;
    }


    public void setFinishListener(FinishCallback finishListener) {
        this.finishListener = finishListener;
    }

    public void setTimeoutListener(TimeoutCallback timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    public void setCompletionListener(CompletionCallback completionListener) {
        this.completionListener = completionListener;
    }

    public void setServiceListener(ServiceCallback serviceListener) {
        this.serviceListener = serviceListener;
    }

    public void setStatusListener(StatusCallback statusListener) {
        this.statusListener = statusListener;
    }

    public void setUploadProgressListener(P2PStateListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
    }

    public void setStateListener(StopCallback stateListener) {
        this.stateListener = stateListener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setUiListener(UiCallback uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * Resets every per-session field and then starts discovery. Listeners and the activity must
     * already be set, because the callbacks below use them without checking for null, except where
     * noted.
     */
    public void start2() {
        try {
            // Any state change reported through serviceListener stops the whole service.
            setServiceListener(new ServiceCallback() {
                public void onStateChanged(boolean started) {
                    stop();
                }
            });
            accepting = new AtomicBoolean();
            accepting.set(false);
            pendingTextMessages = new ArrayList<>();
            pendingMediaMessages = new ArrayList<>();
            transferFragment = new DataTransferFragment2();
            messageCounter = 0;
            transferActive = false;
            connectionTimedOut = false;
            // Conversations are captured synchronously here. The messages for the same map arrive
            // later from loadStoredMessages' background task.
            conversationData.put("conversations", P2PMessageUtils.toConversationsP2P(P2PMessageUtils.filterVisibleConversations(NotificationEngine.getInstance().getStorageService().getAllConversations())));
            peers.clear();
            wlanModule = new WlanModule("wlanModule");
            // The peer manager has the WLAN module as its only transport and runs its work on a
            // dedicated single-thread executor.
            peerManager = new PeerManager(Collections.singletonList(wlanModule), Executors.newSingleThreadExecutor());
            // Called directly on the caller's thread, not through runOnUiThread. If stateListener
            // is null, the exception lands in the outer catch and nothing below runs, so discovery
            // never starts.
            stateListener.onStopped(false);


            Logger.d("P2PLog", "Starting P2P Service");

            // Must follow the list creation above, because the background task only fills the
            // pending lists when both are non-null.
            loadStoredMessages();

            // The peer manager is started from a new thread, so start2 returns before discovery
            // begins, and any failure there is only logged.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        peerManager.start(new PeerManager.PeerFoundListener() {

                            public void onPeerFound(ContactKey peerKey) {
                                // Announces this device as "<localId>/<count>" with a count of 1;
                                // for example, a local id of "abc" sends "abc/1". notify is false,
                                // so completing this send does not fire completionListener.
                                sendPayload(peerKey, getLocalId() + "/" + 1, false);
                            }
                        }, new PeerManager.PeerLostListener() {
                            public void onPeerLost(ContactKey peer) {
                                // The list is edited on the UI thread and compared by peer id, and
                                // the UI is refreshed with the same list afterward.
                                activity.runOnUiThread(() -> {
                                    for (int i = 0; i < peers.size(); i++) {
                                        if (peers.get(i).getPeer().getId().equals(peer.getId())) {
                                            peers.remove(i);
                                        }
                                    }
                                    uiListener.onPeersUpdated(peers);
                                });
                                // Losing the active peer while a transfer is shown stops the peer
                                // manager and reports a timeout. connectionTimedOut is only set
                                // once the posted UI task runs.
                                if (activePeer != null) {
                                    try {
                                        if (peer.getId().equals(activePeer.getId())) {
                                            if (timeoutListener != null && transferActive) {
                                                peerManager.stop();
                                                Logger.d("P2PLog", "Stoping Stoping Stoping Stoping Stoping " + peerManager.getStatus().toString());
                                                activity.runOnUiThread(() -> {
                                                    timeoutListener.onTimeout();
                                                    connectionTimedOut = true;
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.d("P2PLog", "Peer remove exception");
                                    }
                                }
                            }
                        }, new PeerManager.ConnectionListener() {

                            // Each new connection gets a channel listener, and every channel it
                            // opens shares one data handler that knows the sending peer through
                            // the captured peer.
                            public void onConnected(final ContactKey peer, Connection session) {
                                currentSession = session;
                                currentSession.setChannelListener(new Connection.ChannelListener() {

                                    @Override
                                    public void onChannelOpened(Connection session, Channel channel) {
                                        final Channel dataChannel = channel;
                                        dataChannel.setDataHandler(new Channel.DataHandler() {

                                            @Override
                                            public void onData(Channel channel, ByteBuffer data) {
                                                // Each buffer is decoded as one whole message. The
                                                // checks below run in order: exact tokens first,
                                                // then JSON, then "finish", and anything left that
                                                // does not contain the local id is treated as a peer
                                                // announcement.
                                                String receivedData = charset.decode(data).toString();
                                                Logger.d("P2PLog", "Incoming Transfer Handler " + receivedData);
                                                // A request from a peer is shown only if this device
                                                // has already listed at least one peer.
                                                if (receivedData.equals("2")) {
                                                    activity.runOnUiThread(() -> {
                                                        if (accepting.get()) {
                                                            uiListener.onTransferRequested(peer, P2PMessageUtils.findDisplayName(peer));
                                                        }
                                                    });
                                                } else if (receivedData.equals("1")) {
                                                    // "1" means the peer accepted, so this device
                                                    // exports. It shows the fragment in exporting mode,
                                                    // sends the bundle, and then streams media once the
                                                    // bundle's send completes.
                                                    activePeer = peer;

                                                    activity.runOnUiThread(() -> {

                                                        statusListener.onStatusChanged(TRANSFER_STATUS);

                                                        // The maximum covers both lists; for example, 10
                                                        // text and 3 media messages give a maximum of 13,
                                                        // which the media loop below reaches.
                                                        transferFragment.setMaxProgress(pendingTextMessages.size() + pendingMediaMessages.size());
                                                        transferFragment.setDeviceName(P2PMessageUtils.findDisplayName(peer));
                                                        transferFragment.setTransferItem(peer);
                                                        transferFragment.setImporting(false);

                                                        // The search and transfer views are hidden and the
                                                        // fragment is committed, allowing state loss so the
                                                        // commit does not throw after the activity has saved
                                                        // its state.
                                                        FragmentTransaction transaction = (FragmentTransaction) ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
                                                        activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                        activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                        transaction.add(R.id.data_transfer_container, transferFragment);
                                                        transaction.commitAllowingStateLoss();
                                                        transferActive = true;
                                                    });
                                                    // notify is true, so completing this send calls
                                                    // completionListener, the one installed just below,
                                                    // and that starts the media loop.
                                                    sendPayload(peer, P2PMessageUtils.mapToJson(conversationData), true);

                                                    // Every completion of a notified send starts its own
                                                    // sender thread that walks the whole media list.
                                                    setCompletionListener(() -> {
                                                        new Thread(() -> {
                                                            // Media is skipped only when a timeout was recorded
                                                            // while a transfer is still active.
                                                            if (pendingMediaMessages != null && !(connectionTimedOut && transferActive)) {
                                                                Logger.d("P2PLog", "Starting transfer media");

                                                                Connection peerConnection = peer.getConnection();
                                                                // Media progress continues after the text messages
                                                                // counted in the bundle; for example, 4 text
                                                                // messages make the first media report 5, then 6,
                                                                // and so on.
                                                                int uploadState = 0;
                                                                if (pendingTextMessages != null) {
                                                                    uploadState = pendingTextMessages.size() + 1;
                                                                }
                                                                for (int i = 0; i < pendingMediaMessages.size(); i++) {
                                                                    Logger.d("P2PLog", "Now sending media " + pendingMediaMessages.get(i).getMsgType().toString() + " Upload state " + uploadState);
                                                                    String message = P2PMessageUtils.toJson(P2PMessageUtils.toP2PMessage(pendingMediaMessages.get(i)));
                                                                    // Each media message is sent as its own JSON
                                                                    // payload, and the loop does not wait for the send
                                                                    // result.
                                                                    peerConnection.send(toByteBuffer(message));
                                                                    final int finalUploadState = uploadState;
                                                                    activity.runOnUiThread(() -> {
                                                                        // Progress is reported only while the transfer
                                                                        // fragment is active, so updates stop after stop()
                                                                        // clears the flag.
                                                                        if (transferActive) {
                                                                            uploadProgressListener.onStateChanged(finalUploadState);
                                                                        }
                                                                    });
                                                                    uploadState++;
                                                                }
                                                            }
                                                        }, "Sending Messages Thread").start();
                                                    });
                                                } else if (receivedData.equals("0")) {
                                                    // The peer declined or cancelled, and the screen is
                                                    // told through ABORT_STATUS.
                                                    activity.runOnUiThread(() -> {
                                                        statusListener.onStatusChanged(ABORT_STATUS);
                                                        Logger.d("P2PLog", "Transfer aborted by user");
                                                    });
                                                } else if (P2PMessageUtils.isValidJson(receivedData)) {
                                                    // When no transfer is shown yet, the JSON is read as
                                                    // the import bundle; once a transfer is active, each
                                                    // JSON payload is read as one message.
                                                    activePeer = peer;
                                                    // held in an array so the UI lambda can read it while the else branch still clears it
                                                    JsonModel[] models = {P2PMessageUtils.parseJsonModel(receivedData)};
                                                    // The first valid bundle switches to importing mode,
                                                    // using the bundle's messageCount as the maximum.
                                                    // Storing then runs on the transport thread while
                                                    // the fragment appears on the UI thread.
                                                    if (models[0] != null && !transferActive) {
                                                        activity.runOnUiThread(() -> {
                                                            transferFragment.setDeviceName(P2PMessageUtils.findDisplayName(peer));
                                                            transferFragment.setImporting(true);
                                                            transferFragment.setTransferItem(peer);
                                                            transferFragment.setMaxProgress(models[0].getMessageCount());
                                                            FragmentTransaction transaction = (FragmentTransaction) ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
                                                            activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                            activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                            transaction.add(R.id.data_transfer_container, transferFragment);
                                                            transaction.commit();
                                                            transferActive = true;

                                                        });
                                                        storeReceivedData(models[0]);
                                                    } else {
                                                        // A payload whose bundle parse returned null also
                                                        // ends up here. The counter rises before storing,
                                                        // and a null parse result is ignored by
                                                        // storeMessage.
                                                        models[0] = null;
                                                        messageCounter++;
                                                        activity.runOnUiThread(() -> {
                                                            try {
                                                                if (uploadProgressListener != null && transferActive) {
                                                                    uploadProgressListener.onModeChanged(messageCounter);
                                                                }
                                                            } catch (Exception e) {
                                                                ThrowableExtension.printStackTrace(e);
                                                            }
                                                        });
                                                        storeMessage(P2PMessageUtils.parseZangiMessageP2P(receivedData));
                                                    }

                                                } else if (receivedData.equals("finish")) {
                                                    // "finish" is forwarded only during an active
                                                    // transfer; otherwise it is dropped.
                                                    if (transferActive && finishListener != null) {
                                                        activity.runOnUiThread(() -> finishListener.onFinished());
                                                        Logger.d("P2PLog", "Reciving Finish");
                                                    }
                                                } else if (!receivedData.contains(getLocalId())) {
                                                    try {
                                                        if (Integer.parseInt(receivedData.split("/")[1]) > Integer.parseInt("1")) {
                                                            activity.runOnUiThread(() -> uiListener.onTooManyPeers());
                                                        } else {
                                                            // Each announcement adds a new entry, and the list
                                                            // is not checked for an existing entry with the same
                                                            // peer.
                                                            peers.add(new TransferItem(peer, receivedData.split("/")[0]));
                                                            activity.runOnUiThread(() -> {
                                                                accepting.set(true);
                                                                uiListener.onPeersUpdated(peers);
                                                            });
                                                        }
                                                    } catch (Exception e) {
                                                        // A payload that fails the split or the integer
                                                        // parse is reported to the UI as a timeout, provided
                                                        // an activity is set.
                                                        Logger.d("P2PLog", "Number Checking time exception");
                                                        if (activity != null) {
                                                            activity.runOnUiThread(() -> {
                                                                try {
                                                                    timeoutListener.onTimeout();
                                                                    connectionTimedOut = true;
                                                                } catch (Exception e2) {
                                                                    Logger.d("connectionTimeError interface error", e2.getMessage());
                                                                }

                                                            });

                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } catch (Throwable t) {
                        // Anything thrown while starting the peer manager is only logged, so
                        // callers get no signal that discovery failed.
                        Logger.d("P2PLog", t.getMessage());
                    }

                }
            }).start();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Encodes with the platform default charset and wraps the bytes, so the buffer starts at
     * position 0 with its limit equal to the byte length.
     */
    synchronized ByteBuffer toByteBuffer(String message) {
        return ByteBuffer.wrap(message.getBytes());
    }

    /**
     * Loads every stored message on an AsyncTask thread and splits it by type ordinal. For
     * example, 7 messages of which 5 have ordinal 0 put those 5 under "messages" and 7 under
     * "messageCount". It returns null, leaving the map untouched, when the pending lists have not
     * been created yet.
     */
    private synchronized void loadStoredMessages() {
        new AsyncTask<Void, Void, Map<String, Object>>() {

            @Override
            protected Map<String, Object> doInBackground(Void... voids) {
                List<ZangiMessage> messages = NotificationEngine.getInstance().getStorageService().getMessages();
                if (pendingTextMessages != null && pendingMediaMessages != null) {
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i).getMsgTypeOrdinal() == 0) {
                            pendingTextMessages.add(messages.get(i));
                        } else {
                            pendingMediaMessages.add(messages.get(i));
                        }
                    }

                    conversationData.put("messages", P2PMessageUtils.toP2PMessages(pendingTextMessages));
                    conversationData.put("messageCount", pendingTextMessages.size() + pendingMediaMessages.size());
                    return conversationData;
                }
                return null;

            }

            @Override
            protected void onPostExecute(Map<String, Object> data) {
                // doInBackground returns the same map it filled, so this assignment keeps the map
                // object unchanged.
                if (data != null) {
                    conversationData = data;
                }
            }
        }.execute();
    }

    /**
     * Sends each payload from its own new thread. A failure to get the connection or to send is
     * only logged. completionListener fires when the send future completes, and only for notified
     * sends.
     */
    public synchronized void sendPayload(final ContactKey peer, final String payload, boolean notify) {
        new Thread(() -> {
            try {
                Connection peerConnection = peer.getConnection();
                Logger.d("P2PLog", "Connection with " + peer.getId() + " " + peerConnection.getAddress());
                peerConnection.send(toByteBuffer(payload)).addListener(new SendFuture.Listener() {

                    public void onComplete(SendFuture future) {
                        if (completionListener != null && notify) {
                            completionListener.onComplete();
                            Logger.d("P2PLog", "Complete to sending hashmap");
                        }
                    }
                });
            } catch (Exception e) {
                Logger.d("P2PLog", "Sending data exception " + e.getMessage());
            }
        }).start();

    }


    /**
     * The flag is cleared right away on the caller's thread so gated UI updates stop at once.
     * Stopping the peer manager happens in the background, and onStopped(true) is posted whether
     * the stop succeeds or throws. Nothing is reported when no peer manager exists.
     */
    public void stop() {
        transferActive = false;
        new Thread(() -> {
            try {
                if (peerManager != null) {
                    peerManager.stop();
                    if(activity != null) {
                        activity.runOnUiThread(() -> {
                            if (stateListener != null) {
                                stateListener.onStopped(true);
                            }
                        });
                    }
                    Logger.d("P2PLog", "Stop P2P Service");
                }
            } catch (Exception e) {
                if(activity != null) {
                    activity.runOnUiThread(() -> {
                        if (stateListener != null) {
                            stateListener.onStopped(true);
                        }
                    });
                }
                ThrowableExtension.printStackTrace(e);
            }
        }).start();
    }

    /**
     * The same formatted value is sent in announcements and used to ignore any incoming payload
     * that contains it.
     */
    private synchronized String getLocalId() {
        return DimenUtils.formatNumber(PhoneNumbers.getDisplayNameOrDefault(""));
    }

    /**
     * Applies an import bundle on the calling thread. Conversations without a uid are skipped. For
     * the others, a group is built from the name and the split member list, with every member
     * given the GROUP_USER role, and the group is saved before the conversation that references
     * it.
     */
    public synchronized void storeReceivedData(JsonModel data) {
        if (data.getConversations() != null) {
            for (ZangiConversationP2P value : data.getConversations()) {
                if (value.getUid() == null) {
                    continue;
                }
                Conversation conversation = NotificationEngine.getInstance().getStorageService().getConversation(value.getUid());
                conversation.setDisplayName(value.getName());
                conversation.setUid(value.getUid());
                GroupInfo group = new GroupInfo();
                group.setTitle(value.getName());
                // The identifier is set to the name here and replaced with the uid further down,
                // so the saved group carries the uid.
                group.setIdentifier(value.getName());
                group.setConversationId(conversation.getId());
                List<String> members = P2PMessageUtils.splitMembers(value.getMembers());
                for (int j = 0; j < members.size(); j++) {
                    GroupChatMember member = new GroupChatMember(members.get(j), GroupChatMember.GroupMemberRole.GROUP_USER);
                    member.setGroupUid(value.getUid());
                    member.setGroupId(group.getId().longValue());
                    group.addMember(member);
                }
                group.setUid(value.getUid());
                group.setIdentifier(value.getUid());
                conversation.setGroup(group);
                NotificationEngine.getInstance().getStorageService().saveGroupInfo(group);
                NotificationEngine.getInstance().getStorageService().saveConversation(conversation);

            }
        }
        if (data.getMessages() != null) {
            for (int i = 0; i < data.getMessages().size(); i++) {
                ZangiMessageP2P zangiMessageP2P = data.getMessages().get(i);
                ZangiMessage zangiMessage = new ZangiMessage();
                if (zangiMessageP2P.getDelivery() != null)
                    zangiMessage.setDelivered(Integer.parseInt(zangiMessageP2P.getDelivery()) == 1);
                zangiMessage.setFileSize(zangiMessageP2P.getFileSize());
                // A sender of the form "a/b" yields from and to "a" and chat "b"; for example,
                // "123/g1" gives chat "g1". Without a slash, all three take chat when present and
                // otherwise from.
                if (zangiMessageP2P.getFrom().contains("/")) {
                    zangiMessage.setFrom(zangiMessageP2P.getFrom().split("/")[0]);
                    zangiMessage.setTo(zangiMessageP2P.getFrom().split("/")[0]);
                    zangiMessage.setChat(zangiMessageP2P.getFrom().split("/")[1]);
                } else {
                    zangiMessage.setFrom(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
                    zangiMessage.setTo(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
                    zangiMessage.setChat(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
                }
                // Bundle messages count toward import progress one by one, continuing from any
                // earlier count in this session.
                messageCounter++;
                activity.runOnUiThread(() -> {
                    try {
                        if (uploadProgressListener != null && transferActive) {
                            uploadProgressListener.onModeChanged(messageCounter);
                        }
                    } catch (Exception e) {
                        Logger.d("P2PLog", "Exception uploadDownloadListener" + e.getMessage());
                    }
                });
                zangiMessage.setIncoming(zangiMessageP2P.getIsRecived() == 1);
                zangiMessage.setMsg(zangiMessageP2P.getMsg());
                zangiMessage.setMsgId(zangiMessageP2P.getMsgId());
                zangiMessage.setMsgType(zangiMessageP2P.getMsgType());
                // A seen value that is not an integer throws NumberFormatException out of this
                // method, and messages saved before it stay saved.
                zangiMessage.setSeen(Integer.parseInt(zangiMessageP2P.getSeen()) == 1);
                zangiMessage.setTime(zangiMessageP2P.getTime());
                // Only outgoing messages get a status, 3 when delivery is "1" and 2 otherwise.
                if (!zangiMessage.isIncoming()) {
                    if (zangiMessageP2P.getDelivery() != null && Integer.parseInt(zangiMessageP2P.getDelivery()) == 1) {
                        zangiMessage.setStatus(3);
                    } else {
                        zangiMessage.setStatus(2);
                    }
                }

                // A message info record is saved first and then attached, keyed by the same msgId
                // as the message.
                ZangiMessageInfo zangiMessageInfo = new ZangiMessageInfo();
                zangiMessageInfo.setHasSmile(-1);
                zangiMessageInfo.setHasLink(-1);
                zangiMessageInfo.setMsgId(zangiMessage.getMsgId());
                zangiMessageInfo.setlWidth(-1.0f);
                zangiMessageInfo.setWidth(-1.0f);
                ZangiEngine.getInstance().getStorageService().saveMessageInfo(zangiMessageInfo);
                zangiMessage.setZangiMessageInfo(zangiMessageInfo);
                Logger.d("P2PLog", "Storing zangi message " + zangiMessageP2P.toString());
                ZangiEngine.getInstance().getStorageService().saveMessage(zangiMessage);
            }
        }
    }

    /**
     * Stores one message received as its own JSON payload. A null message is ignored, and any
     * exception is logged and drops that message.
     */
    private synchronized void storeMessage(ZangiMessageP2P zangiMessageP2P) {
        if (zangiMessageP2P == null) {
            return;
        }

        try {
            ZangiMessage zangiMessage = new ZangiMessage();
            zangiMessage.setChat(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
            if (zangiMessageP2P.getDelivery() != null)
                zangiMessage.setDelivered(Integer.parseInt(zangiMessageP2P.getDelivery()) == 1);
            zangiMessage.setFileSize(zangiMessageP2P.getFileSize());
            // A "a/b" sender sets from and to to "a" only, while chat above still keeps
            // chat-or-from.
            if (zangiMessageP2P.getFrom().contains("/")) {
                zangiMessage.setFrom(zangiMessageP2P.getFrom().split("/")[0]);
                zangiMessage.setTo(zangiMessageP2P.getFrom().split("/")[0]);
            } else {
                zangiMessage.setFrom(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
                zangiMessage.setTo(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
            }
            zangiMessage.setIncoming(zangiMessageP2P.getIsRecived() == 1);
            zangiMessage.setMsg(zangiMessageP2P.getMsg());
            zangiMessage.setMsgId(zangiMessageP2P.getMsgId());
            // IMAGE and VOICE (in any letter case) do not copy msgInfo. VOICE turns msgInfo into
            // byte data, falling back to createZeroBytes when the text is shorter than 2 bytes.
            if (zangiMessageP2P.getMsgType().equalsIgnoreCase("IMAGE") || zangiMessageP2P.getMsgType().equalsIgnoreCase("VOICE")) {
                if (zangiMessageP2P.getMsgType().equalsIgnoreCase("VOICE")) {
                    if (zangiMessageP2P.getMsgInfo().getBytes().length < 2) {
                        zangiMessage.setByteData(PhoneNumbers.createZeroBytes());
                    } else {
                        zangiMessage.setByteData(PhoneNumbers.jsonToBytes(zangiMessageP2P.getMsgInfo()));
                    }

                }
            } else {
                zangiMessage.setMsgInfo(zangiMessageP2P.getMsgInfo());
            }
            zangiMessage.setMsgType(zangiMessageP2P.getMsgType());
            zangiMessage.setSeen(Integer.parseInt(zangiMessageP2P.getSeen()) == 1);
            zangiMessage.setTime(zangiMessageP2P.getTime());
            // Both branches make the same call, so for these three ordinals the payload's data is
            // written through saveReceivedFile for incoming and outgoing messages alike, and the
            // message it returns replaces the local one.
            if (zangiMessage.isIncoming() && (zangiMessage.getMsgTypeOrdinal() == 1 ||
                    zangiMessage.getMsgTypeOrdinal() == 6 ||
                    zangiMessage.getMsgTypeOrdinal() == 4)) {
                zangiMessage = P2PMessageUtils.saveReceivedFile(zangiMessageP2P.getData(), zangiMessageP2P.getMsgId(), zangiMessage.getMsgTypeOrdinal(), zangiMessage);
            } else if (!zangiMessage.isIncoming() && (zangiMessage.getMsgTypeOrdinal() == 1 ||
                    zangiMessage.getMsgTypeOrdinal() == 6 ||
                    zangiMessage.getMsgTypeOrdinal() == 4)) {

                zangiMessage = P2PMessageUtils.saveReceivedFile(zangiMessageP2P.getData(), zangiMessageP2P.getMsgId(), zangiMessage.getMsgTypeOrdinal(), zangiMessage);
            }

            if (!zangiMessage.isIncoming()) {
                if (zangiMessageP2P.getDelivery() != null && Integer.parseInt(zangiMessageP2P.getDelivery()) == 1) {
                    zangiMessage.setStatus(3);
                } else {
                    zangiMessage.setStatus(2);
                }
            }

            // For ordinal 3, an updateMessage call is posted to the main-thread executor, so it
            // runs later than, and separately from, the saveMessage call below.
            if (zangiMessage.getMsgTypeOrdinal() == 3) {
                final ZangiMessage voiceMessage = zangiMessage;
                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        ZangiEngine.getInstance().getStorageService().updateMessage(voiceMessage);
                    }
                };
                ZangiApplication.getMainThreadExecutor().execute(action);
            }

            ZangiMessageInfo zangiMessageInfo = new ZangiMessageInfo();
            zangiMessageInfo.setHasSmile(-1);
            zangiMessageInfo.setHasLink(-1);
            zangiMessageInfo.setMsgId(zangiMessage.getMsgId());
            zangiMessageInfo.setlWidth(-1.0f);
            zangiMessageInfo.setWidth(-1.0f);
            ZangiEngine.getInstance().getStorageService().saveMessageInfo(zangiMessageInfo);
            zangiMessage.setZangiMessageInfo(zangiMessageInfo);
            Logger.d("P2PLog", "Storing zangi message " + zangiMessageP2P.toString());
            ZangiEngine.getInstance().getStorageService().saveMessage(zangiMessage);
        } catch (Exception e) {
            Logger.d("P2PLog", "Storing time crash " + e.getMessage());
        }
    }

    /**
     * Invoked on the UI thread. onPeersUpdated receives the service's own peer list rather than a
     * snapshot.
     */
    public interface UiCallback {
        void onTooManyPeers();

        void onTransferRequested(ContactKey peer, String deviceName);

        void onPeersUpdated(ArrayList<TransferItem> peers);
    }

    /**
     * Receives false from start2 on the caller's thread and true from stop() on the UI thread.
     */
    public interface StopCallback {
        void onStopped(boolean stopped);
    }

    /**
     * Called on whichever thread completes a notified send's future, not on the UI thread.
     */
    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Raised on the UI thread when the active peer is lost during a transfer or when a peer
     * announcement cannot be parsed.
     */
    public interface TimeoutCallback {
        void onTimeout();
    }

    /**
     * start2 installs an implementation that stops the service.
     */
    public interface ServiceCallback {
        void onStateChanged(boolean state);
    }

    /**
     * Receives the TRANSFER_STATUS or ABORT_STATUS values defined above.
     */
    public interface StatusCallback {
        void onStatusChanged(int status);
    }

    /**
     * Called on the UI thread when "finish" arrives during an active transfer.
     */
    public interface FinishCallback {
        void onFinished();
    }
}
