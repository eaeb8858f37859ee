/*
 * Tracks one voice call from its intent extras to its end and reports each change to an
 * EventListener. create() stamps creation, arms a buzz timer for incoming calls and starts icon
 * loading; start() opens a WebSocketClient and a WebRTCClient, whose callbacks this class
 * receives. Socket packets and WebRTC events update the shared fields, and end() sends leave or
 * reject packets and disposes both clients. Each state is read from which of createdDate,
 * connectingDate, connectedDate and endDate are set, not from a status field. The Parcelable
 * methods write and read the handle fields, flags and dates in one fixed order.
 */
package ru.telralor.td.call.service.custom.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

import ru.telralor.td.R;
import ru.telralor.td.call.VoIPPluginConstants;
import ru.telralor.td.call.model.Onliner;
import ru.telralor.td.call.model.client.BuzzCancelPacket;
import ru.telralor.td.call.model.client.LeavePacket;
import ru.telralor.td.call.model.client.OfferPacket;
import ru.telralor.td.call.model.client.RejectPacket;
import ru.telralor.td.call.model.client.SoundPacket;
import ru.telralor.td.call.model.client.TricklePacket;
import ru.telralor.td.call.model.client.http.ToggleRecordPacket;
import ru.telralor.td.call.model.server.AnswerPacket;
import ru.telralor.td.call.model.server.BuzzCancelServerPacket;
import ru.telralor.td.call.model.server.MuteAllPacket;
import ru.telralor.td.call.model.server.PanicPacket;
import ru.telralor.td.call.model.server.RejectServerPacket;
import ru.telralor.td.call.model.server.RestartPacket;
import ru.telralor.td.call.model.server.SoundServerPacket;
import ru.telralor.td.call.model.server.StatePacket;
import ru.telralor.td.call.model.server.TimePacket;
import ru.telralor.td.call.model.server.WarningPacket;
import ru.telralor.td.call.service.custom.VoIPService;
import ru.telralor.td.call.service.network.AsyncHTTPRequestPacket;
import ru.telralor.td.call.service.network.AsyncHTTPRequestSocketPacket;
import ru.telralor.td.call.service.network.WebSocketClient;
import ru.telralor.td.call.service.network.webrtc.WebRTCClient;
import ru.telralor.td.util.CommonUtils;

/**
 * Implements both client listener interfaces, so the socket and WebRTC clients it creates report
 * back to this object, and it turns their events into EventListener callbacks.
 */
public final class Call implements Parcelable, WebSocketClient.EventListener, WebRTCClient.EventListener {
    /**
     * Rebuilds a Call through the Parcel constructor, so the fields it restores are exactly those
     * that writeToParcel writes.
     */
    public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel in) {
            return new Call(in);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };
    public static final String EXTRA_NAME = "CALL_DATA";
    private final String className = Call.class.getSimpleName();
    /**
     * A new random value per instance; equals() ignores it and compares host, team and chat, so
     * two Calls with different uuids can still be equal.
     */
    private final String uuid;
    private EventListener listener;
    private WebSocketClient webSocket;
    private WebRTCClient webRTCClient;
    private VoIPService serviceContext;
    // Start props
    private String hostAddress;
    private String uid;
    private String team;
    private String chat;
    private String callerName;
    private String icon;
    private boolean isOutgoing;
    /**
     * Milliseconds after updateData scales the extra; null when the intent carries no buzz
     * timeout.
     */
    private Integer callTimeout;
    // Info props
    private boolean isAudioRecording;
    private boolean isMuted;
    private boolean isSpeakerOn;
    private MediaPlayer outgoingSoundMediaPlayer;
    private List<Onliner> onliners;
    private boolean endedByUser;
    // WebRTC props
    private String sdpCompilation;
    /**
     * Ensures only one OfferPacket per connection; reset() clears it, so a reconnect sends a fresh
     * offer.
     */
    private boolean isOfferWasSent;
    // Dates
    private Date createdDate;
    private Date startDate;
    private Date connectingDate;
    private Date connectedDate;
    private Date endDate;
    // Bitmaps
    private Bitmap iconBitmap;
    /**
     * Once set, loadIcon returns early; nothing in this class sets it back to null, so a second
     * icon thread is never started for the same instance.
     */
    private Thread iconDecodeThread;
    /**
     * Copied from StatePacket.isBuzz on each matching state packet.
     */
    private boolean waitingCalleeForAnswer;
    // Timer
    private Timer buzzTimer;
    /**
     * Set while a ToggleRecordPacket request is pending; further setAudioRecording calls are
     * dropped, not queued.
     */
    private boolean isAudioRecordingChangeIsInProgress;

    @SuppressLint("DefaultLocale")
    public static String createHandle(String hostAddress, String team, String chat) {
        return String.format("%s/%s/%s", hostAddress, team, chat);
    }

    /**
     * Only copies intent data and prepares an empty onliners list; nothing connects until create()
     * or start() is called.
     */
    public Call(Intent intent, boolean isOutgoing, EventListener listener, VoIPService context) {
        uuid = UUID.randomUUID().toString();

        this.listener = listener;
        this.serviceContext = context;
        this.onliners = new ArrayList<>();

        updateData(intent, isOutgoing);
    }

    /**
     * Must read in the same order writeToParcel writes. Dates stored as 0 for null come back null
     * through the > 0 checks. Fields that are not written (listener, clients, service context,
     * timers, uid, callTimeout, startDate) keep their defaults here.
     */
    protected Call(Parcel in) {
        uuid = in.readString();
        hostAddress = in.readString();
        team = in.readString();
        chat = in.readString();
        isOutgoing = in.readByte() != 0;
        callerName = in.readString();
        icon = in.readString();
        isAudioRecording = in.readByte() != 0;
        isMuted = in.readByte() != 0;
        isSpeakerOn = in.readByte() != 0;
        onliners = in.createTypedArrayList(Onliner.CREATOR);
        endedByUser = in.readByte() != 0;
        sdpCompilation = in.readString();
        isOfferWasSent = in.readByte() != 0;
        long tmpCreatedDate = in.readLong();
        if (tmpCreatedDate > 0) {
            createdDate = new Date(tmpCreatedDate);
        }
        long tmpConnectingDate = in.readLong();
        if (tmpConnectingDate > 0) {
            connectingDate = new Date(tmpConnectingDate);
        }
        long tmpConnectedDate = in.readLong();
        if (tmpConnectedDate > 0) {
            connectedDate = new Date(tmpConnectedDate);
        }
        long tmpEndDate = in.readLong();
        if (tmpEndDate > 0) {
            endDate = new Date(tmpEndDate);
        }
        iconBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        waitingCalleeForAnswer = in.readByte() != 0;
    }

    private void loadIcon() {
        // Nothing to load without an icon string, and an existing thread means loading already
        // began.
        if (this.icon == null || this.icon.isEmpty() || this.iconDecodeThread != null) {
            return;
        }
        try {
            // The thread is recorded before it starts, so a second loadIcon call returns early
            // even while the first thread is running.
            ImageLoaderRunnable imageLoaderRunnable = new ImageLoaderRunnable(this);
            Thread thread = new Thread(imageLoaderRunnable);
            setIconDecodeThread(thread);
            thread.start();
        } catch (Exception e) {
            Log.e("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "loadIcon") + "Error: " + e);
        }
    }

    /**
     * Shared by end() and the reconnect path. It clears the offer state so the next connection
     * sends a new offer, then disconnects and drops both clients so later calls see null, and
     * interrupts any icon thread.
     */
    private void reset() {
        this.sdpCompilation = "";
        this.isOfferWasSent = false;

        if (this.webSocket != null) {
            this.webSocket.disconnect();
            this.webSocket = null;
        }

        if (this.webRTCClient != null) {
            this.webRTCClient.dispose();
            this.webRTCClient = null;
        }

        if (this.iconDecodeThread != null) {
            this.iconDecodeThread.interrupt();
        }
    }

    private void setIconDecodeThread(Thread thread) {
        this.iconDecodeThread = thread;
    }

    /**
     * Reads the call's identity and caller display data from string extras; any missing extra
     * leaves its field null.
     */
    private void updateData(Intent intent, boolean isOutgoing) {
        this.hostAddress = intent.getStringExtra("ru.telralor.td.EXTRA_SOURCE_HOST_ADDRESS");
        this.uid = intent.getStringExtra("ru.telralor.td.EXTRA_CALL_UID");
        this.team = intent.getStringExtra("ru.telralor.td.EXTRA_SOURCE_TEAM");
        this.chat = intent.getStringExtra("ru.telralor.td.EXTRA_SOURCE_CHAT");
        this.callerName = intent.getStringExtra("ru.telralor.td.EXTRA_DISPLAY_NAME");
        this.icon = intent.getStringExtra("ru.telralor.td.EXTRA_ICON");
        this.isOutgoing = isOutgoing;

        if (intent.getStringExtra("ru.telralor.td.EXTRA_CALL_BUZZ_TIMEOUT") != null) {
            // The extra holds seconds as a string: "30" becomes 30000 ms. A non-numeric value
            // makes parseInt throw NumberFormatException, which escapes the constructor.
            this.callTimeout = Integer.parseInt(intent.getStringExtra("ru.telralor.td.EXTRA_CALL_BUZZ_TIMEOUT")) * 1000;
        }
    }

    /**
     * Runs at most once, guarded by createdDate. For an incoming call it schedules a timer that
     * ends the call when the timeout passes, unless start() or a buzz cancel packet disposes the
     * timer first.
     */
    public void create() {
        if (this.createdDate != null) {
            return;
        }

        this.createdDate = new Date();
        if (this.listener != null) {
            this.listener.onCallCreated(this);
        }

        if (!this.isOutgoing) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's own thread. end() already cancels and clears
                    // the timer, so the following disposeBuzzTimer finds it null and returns.
                    end("Buzz timer finish");
                    disposeBuzzTimer();
                }
            };
            this.buzzTimer = new Timer();
            // With no timeout extra, the buzz lasts BUZZ_DELAY (35 s).
            this.buzzTimer.schedule(timerTask, this.callTimeout != null
                    ? this.callTimeout
                    : VoIPPluginConstants.BUZZ_DELAY
            );
        }

        loadIcon();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Repeated calls return early once the timer has been cleared.
     */
    public void disposeBuzzTimer() {
        if (this.buzzTimer == null) {
            return;
        }

        this.buzzTimer.cancel();
        this.buzzTimer = null;
    }

    /**
     * Treats the end as not caused by the user, so no RejectPacket is sent and an unanswered
     * incoming call counts as missed.
     */
    public boolean end(String reason) {
        return end(reason, false);
    }

    /**
     * Only the first call acts and returns true; once endDate is set every later call returns
     * false. This is why callbacks that arrive after the end, such as a disconnect, have no
     * effect.
     */
    public boolean end(String reason, boolean endedByUser) {
        if (this.endDate != null) {
            return false;
        }

        // Stops the looping ringback that onSocketConnected may have started for an outgoing call.
        if (this.outgoingSoundMediaPlayer != null) {
            this.outgoingSoundMediaPlayer.stop();
            this.outgoingSoundMediaPlayer.release();
            this.outgoingSoundMediaPlayer = null;
        }

        if (this.isOutgoing() && this.webSocket != null) {
            BuzzCancelPacket buzzCancelPacket = new BuzzCancelPacket(this.chat, this.uid);
            this.webSocket.send(buzzCancelPacket);
        }

        // isBuzzing depends on endDate, so this check has to run before endDate is set below. A
        // user ending an unanswered incoming call sends a reject over HTTP.
        if (this.isBuzzing() && endedByUser) {
            RejectPacket rejectPacket = new RejectPacket(this.chat, this.uid);
            new AsyncHTTPRequestSocketPacket<>(this, rejectPacket).execute(this.serviceContext);
        }

        // Also rejects when the reason text contains "FALSE" and the user ended the call; if both
        // conditions hold, two RejectPackets are sent.
        if (reason.contains("FALSE") && endedByUser) {
            RejectPacket rejectPacket = new RejectPacket(this.chat, this.uid);
            new AsyncHTTPRequestSocketPacket<>(this, rejectPacket).execute(this.serviceContext);
        }

        // From here isEnded() is true, which turns isBuzzing, isConnecting and isOngoing false.
        this.endDate = new Date();
        this.endedByUser = endedByUser;
        this.disposeBuzzTimer();

        // Must come before reset(), which disconnects the socket and sets webSocket to null.
        if (this.webSocket != null) {
            LeavePacket leavePacket = new LeavePacket(this.chat, this.uid, reason);
            this.webSocket.send(leavePacket);
        }

        this.reset();
        // The listener is cleared after onCallEnded, so no other listener callback follows the end
        // notification.
        if (this.listener != null) {
            this.listener.onCallEnded(this, reason);
            this.listener = null;
        }
        return true;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object instanceof Call) {
            Call call = (Call) object;
            return this.hostAddress.equals(call.hostAddress)
                    && this.team.equals(call.team)
                    && this.chat.equals(call.chat);
        } else {
            return false;
        }
    }

    public String getCallerName() {
        return this.callerName;
    }

    public String getChat() {
        return this.chat;
    }

    public Date getConnectedDate() {
        return this.connectedDate;
    }

    public String getHandle() {
        return createHandle(this.hostAddress, this.team, this.chat);
    }

    public String getHostAddress() {
        return this.hostAddress;
    }

    public String getIcon() {
        return this.icon;
    }

    public Bitmap getIconBitmap() {
        return this.iconBitmap;
    }

    /**
     * Gives only the three handle parts, keyed "host", "team" and "chat".
     */
    public HashMap<String, String> getMessageData() {
        HashMap<String, String> data = new HashMap<>();
        data.put("host", this.getHostAddress());
        data.put("team", this.getTeam());
        data.put("chat", this.getChat());

        return data;
    }

    Context getServiceContext() {
        return this.serviceContext;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    /**
     * Checks in the order ended, connected, connecting. An outgoing call that is created but not
     * started yields "Just created", because isBuzzing is false for outgoing calls.
     */
    public String getStateString() {
        if (this.endDate != null) {
            return "Ended";
        } else if (connectedDate != null) {
            return "Active";
        } else if (connectingDate != null) {
            return "Connecting";
        } else {
            return isBuzzing() ? "Buzzing" : "Just created";
        }
    }

    public String getTeam() {
        return this.team;
    }

    public String getUUID() {
        return this.uuid;
    }

    public WebSocketClient getWebSocket() {
        return this.webSocket;
    }

    public boolean isAudioRecording() {
        return this.isAudioRecording;
    }

    /**
     * True for an incoming call that has neither been started nor ended.
     */
    public boolean isBuzzing() {
        return !this.isOutgoing && this.connectingDate == null && !this.isEnded();
    }

    /**
     * True between start() and the first StatePacket that carries a start time.
     */
    public boolean isConnecting() {
        return !this.isEnded() && !this.isOngoing() && this.connectingDate != null;
    }

    public boolean isCurrentTarget(String target) {
        if (target == null) {
            return false;
        }
        return target.equalsIgnoreCase(this.getHandle());
    }

    /**
     * Direct chats are the chat ids that begin with "d-"; only these get the outgoing ringback in
     * onSocketConnected.
     */
    public boolean isDirectChat() {
        return this.chat.startsWith("d-");
    }

    public boolean isEnded() {
        return this.endDate != null;
    }

    /**
     * An incoming call that ended without user action and was never started, such as when the buzz
     * timer expires.
     */
    public boolean isMissed() {
        return this.isEnded() && !this.endedByUser && this.connectingDate == null && !this.isOutgoing;
    }

    public boolean isMuted() {
        return this.isMuted;
    }

    public boolean isOngoing() {
        return !this.isEnded() && this.connectedDate != null;
    }

    public boolean isOutgoing() {
        return this.isOutgoing;
    }

    public boolean isSpeakerOn() {
        return this.isSpeakerOn;
    }

    public boolean isWaitingCalleeForAnswer() {
        return this.waitingCalleeForAnswer;
    }

    @Override
    public void onSocketConnectError() {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketConnectError") + "Called");
        this.end("Socket connection error");
    }

    /**
     * Plays the looping ringback only on the first connection of an outgoing direct call; end() or
     * the first start-bearing StatePacket stops it.
     */
    @Override
    public void onSocketConnected(boolean reconnect) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketConnected") + "Called");
        if (this.isDirectChat() && this.isOutgoing() && !reconnect) {
            this.outgoingSoundMediaPlayer = MediaPlayer.create(this.serviceContext, R.raw.outgoing_call_sound);
            this.outgoingSoundMediaPlayer.setLooping(true);
            this.outgoingSoundMediaPlayer.start();
        }
    }

    @Override
    public void onSocketDisconnected() {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketDisconnected") + "Called");

        // After an end, this calls end() again, which returns false and does nothing. Otherwise
        // the call has not ended, so it reconnects.
        if (this.endDate != null || this.endedByUser) {
            this.end("Socket disconnected");
        } else {
            // reset() disposes both old clients before the new ones are built. The connect flag
            // true makes onSocketConnected skip the ringback.
            this.reset();
            this.webSocket = new WebSocketClient(this.getHostAddress(), this.getTeam(), this);

            try {
                this.webRTCClient = new WebRTCClient(this.serviceContext, this);
            } catch (Exception e) {
                e.printStackTrace();
                this.end("WebRTC creation exception");
                return;
            }

            try {
                this.webSocket.connect(this.serviceContext, true);
            } catch (Exception e) {
                e.printStackTrace();
                this.end("Socket connection exception");
            }
        }
    }

    @Override
    public void onSocketReceivedAnswerPacket(AnswerPacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedAnswerPacket") + packet);
        if (this.uid == null) {
            this.uid = packet.uid;
        }
        this.onliners = new ArrayList<>(packet.onliners);

        if (this.webRTCClient != null) {
            this.webRTCClient.setRemoteDescription(packet);
        }
    }

    @Override
    public void onSocketReceivedBuzzCancelPacket(BuzzCancelServerPacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedBuzzCancelPacket") + packet);
        this.disposeBuzzTimer();
    }

    @Override
    public void onSocketReceivedMuteAllPacket(MuteAllPacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedMuteAllPacket") + packet);
    }

    @Override
    public void onSocketReceivedPanicPacket(PanicPacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedPanicPacket") + packet);
        this.end("Panic: " + packet.code);
    }

    @Override
    public void onSocketReceivedRejectServerPacket(RejectServerPacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedMuteAllPacket") + packet);
        this.end(packet.reason);
    }

    @Override
    public void onSocketReceivedRestartPacket(RestartPacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedRestartPacket") + packet);
    }

    @Override
    public void onSocketReceivedSoundServerPacket(SoundServerPacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedSoundServerPacket") + packet);
        if (this.webRTCClient != null) {
            if (this.webRTCClient.setMicrophoneMute(packet.muted) && this.listener != null) {
                this.isMuted = packet.muted;
                this.listener.onCallMuted(this);
            }
        }
    }

    @Override
    public void onSocketReceivedStatePacket(StatePacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedStatePacket") + packet);

        if (!packet.jid.equals(this.chat)) {
            return;
        }

        if (packet.finish != null) {
            this.end("Finish != null");
            return;
        }

        // Recording flag, onliners and buzz state are overwritten from each packet, and listeners
        // are told before start and connected times are processed.
        this.isAudioRecording = packet.isAudioRecording;
        this.onliners = new ArrayList<>(packet.onliners);
        this.waitingCalleeForAnswer = packet.isBuzz;

        if (this.listener != null) {
            this.listener.onCallUpdated(this);
        }

        // A start value without a fraction, e.g. ending ":05Z", no longer fits the ".SSS" pattern,
        // so parsing throws and startDate becomes the current time.
        if (packet.start != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.US
            );
            // The pattern's 'Z' is a literal, so the zone must be set here for the time to be read
            // as UTC. SimpleDateFormat reads a fraction's digits as milliseconds, so the server's
            // microseconds are cut to three digits first. If parsing fails, startDate falls back to
            // the current time.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                this.startDate = formatter.parse(packet.start.replaceFirst("(\\.\\d{3})\\d*", "$1"));
            } catch (ParseException e) {
                this.startDate = new Date();
            }
        }

        // connectedDate is the local time of the first start-bearing packet and is set only once.
        // startDate holds the server's start and is updated on every such packet.
        if (packet.start != null && this.connectedDate == null) {
            this.connectedDate = new Date();

            if (this.listener != null) {
                this.listener.onCallConnected(this);
            }

            if (this.outgoingSoundMediaPlayer != null) {
                this.outgoingSoundMediaPlayer.stop();
                this.outgoingSoundMediaPlayer.release();
                this.outgoingSoundMediaPlayer = null;
            }
        }
    }

    @Override
    public void onSocketReceivedTimePacket(TimePacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedTimePacket") + packet);

        if (this.webRTCClient != null) {
            this.webRTCClient.connect();
        }
    }

    @Override
    public void onSocketReceivedWarningPacket(WarningPacket packet) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onSocketReceivedWarningPacket") + packet);
    }

    @Override
    public void onWebRTCConnectError(String error) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onWebRTCConnectError") + "Error: " + error);
        this.end("WebRTC connection error: " + error);
    }

    @Override
    public void onWebRTCConnectionChange(PeerConnection.PeerConnectionState state) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onWebRTCConnectionChange") + "State: " + state.toString());
    }

    @Override
    public void onWebRTCIceCandidate(IceCandidate candidate) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onWebRTCIceCandidate") + "Called");
        String iceStringCandidate = candidate.sdp;
        this.sdpCompilation += "a=" + iceStringCandidate + "\r\n";

        if (!this.isOfferWasSent && this.webSocket != null) {
            OfferPacket offerPacket = new OfferPacket(this.chat, this.isMuted, this.sdpCompilation, true);
            this.webSocket.send(offerPacket);
            this.isOfferWasSent = true;
        }
        if (this.webSocket != null) {
            TricklePacket tricklePacket = new TricklePacket(
                    this.chat,
                    iceStringCandidate,
                    candidate.sdpMid,
                    candidate.sdpMLineIndex
            );
            this.webSocket.send(tricklePacket);
        }
    }

    @Override
    public void onWebRTCLocalDescriptionChanged(String sdpString) {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onWebRTCLocalDescriptionChanged") + "Called");
        this.sdpCompilation = sdpString;
    }

    @Override
    public void onWebRTCRemoteDescriptionChanged() {
        Log.i("VoIPFlutterPlugin", String.format("[%s.%s] ", className, "onWebRTCRemoteDescriptionChanged") + "Called");
    }

    /**
     * Passes the request to the WebRTC client; does nothing when no client exists, e.g. before
     * start() or after end().
     */
    public void recreateStream() {
        if (this.webRTCClient != null) {
            this.webRTCClient.recreateStream();
        }
    }

    /**
     * Only one request runs at a time. The flag is cleared in the response callback, so toggling
     * stays blocked until that callback runs.
     */
    public void setAudioRecording(boolean toRecord) {
        if (this.isAudioRecordingChangeIsInProgress) {
            return;
        }
        this.isAudioRecordingChangeIsInProgress = true;

        AsyncHTTPRequestPacket<ToggleRecordPacket> requestPacket = new AsyncHTTPRequestPacket<>(
                new ToggleRecordPacket(this, toRecord),
                response -> {
                    this.isAudioRecordingChangeIsInProgress = false;
                    // Recording state changes only on a non-null response that passes isSuccessful(). Any
                    // response re-enables toggling.
                    if (response != null && response.isSuccessful()) {
                        this.isAudioRecording = toRecord;
                        if (this.listener != null) {
                            this.listener.onCallRecordingStateChanged(this);
                        }
                    }
                });
        requestPacket.execute(this.serviceContext);
    }

    /**
     * Replaces the bitmap even after the end, but once end() has cleared the listener, no
     * notification is sent.
     */
    public void setIconBitmap(Bitmap bitmap) {
        this.iconBitmap = bitmap;

        if (this.listener != null) {
            this.listener.onCallIconChanged(this);
        }
    }

    /**
     * Only asks the server; isMuted changes later, when a SoundServerPacket comes back through
     * onSocketReceivedSoundServerPacket.
     */
    public void setMicrophoneMute(boolean state) {
        if (this.webSocket != null) {
            SoundPacket soundPacket = new SoundPacket(this.chat, this.uid, state);
            this.webSocket.send(soundPacket);
        }
    }

    /**
     * isSpeakerOn changes only when the client reports success and a listener is present;
     * otherwise it keeps its previous value.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (this.webRTCClient != null && this.webRTCClient.setSpeakerphoneOn(on) && this.listener != null) {
            this.isSpeakerOn = on;
            this.listener.onCallSpeakerStateChanged(this);
        }

    }

    /**
     * Used both to answer an incoming call and to place an outgoing one; returns false if the call
     * was already started. For an incoming call, create() has usually already armed the timer, and
     * disposeBuzzTimer cancels it. connectingDate is set before the clients are built, so a start
     * that fails ends the call without it counting as missed.
     */
    public boolean start() {
        if (this.connectingDate != null) {
            return false;
        }

        // The socket object exists before create() and the listener notification, but it does not
        // connect until the last step.
        this.webSocket = new WebSocketClient(this.getHostAddress(), this.getTeam(), this);
        this.create();

        this.connectingDate = new Date();
        this.disposeBuzzTimer();

        if (this.listener != null) {
            this.listener.onCallStartConnecting(this);
        }

        try {
            this.webRTCClient = new WebRTCClient(this.serviceContext, this);
        } catch (Exception e) {
            e.printStackTrace();
            this.end("WebRTC creation exception");
            return false;
        }

        try {
            this.webSocket.connect(this.serviceContext, false);
        } catch (Exception e) {
            e.printStackTrace();
            this.end("Socket connection exception");
            return false;
        }

        return true;
    }

    /**
     * Builds the map handed across the plugin boundary. "id" is always 0, and date keys are left
     * out while their date is null. startDate falls back to connectedDate when no server start
     * time was parsed.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("uuid", this.uuid);
        map.put("id", 0);

        map.put("host", this.getHostAddress());
        map.put("team", this.getTeam());
        map.put("chat", this.getChat());

        map.put("isOutgoing", this.isOutgoing());

        map.put("callerName", this.getCallerName());
        map.put("icon", this.getIcon());
        map.put("isAudioRecording", this.isAudioRecording());
        map.put("isMuted", this.isMuted());
        map.put("isSpeakerOn", this.isSpeakerOn());

        if (this.onliners != null) {
            List<Map<String, Object>> onlinersMaps = new ArrayList<>();
            for (Onliner onliner : this.onliners) {
                onlinersMaps.add(onliner.toMap());
            }
            map.put("onliners", onlinersMaps);
        }

        if (this.createdDate != null) {
            map.put("createdDate", CommonUtils.toISO(this.createdDate));
        }
        if (this.connectingDate != null) {
            map.put("connectingDate", CommonUtils.toISO(this.connectingDate));
        }
        if (this.connectedDate != null) {
            map.put("connectedDate", CommonUtils.toISO(this.connectedDate));
        }
        if (this.endDate != null) {
            map.put("endDate", CommonUtils.toISO(this.endDate));
        }
        if (this.startDate != null) {
            map.put("startDate", CommonUtils.toISO(this.startDate));
        } else if (this.connectedDate != null) {
            map.put("startDate", CommonUtils.toISO(this.connectedDate));
        }

        return map;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("Call(uuid: %s, handle: %s)", this.uuid, this.getHandle());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(hostAddress);
        dest.writeString(team);
        dest.writeString(chat);
        dest.writeByte((byte) (isOutgoing ? 1 : 0));
        dest.writeString(callerName);
        dest.writeString(icon);
        dest.writeByte((byte) (isAudioRecording ? 1 : 0));
        dest.writeByte((byte) (isMuted ? 1 : 0));
        dest.writeByte((byte) (isSpeakerOn ? 1 : 0));
        dest.writeTypedList(onliners);
        dest.writeByte((byte) (endedByUser ? 1 : 0));
        dest.writeString(sdpCompilation);
        dest.writeByte((byte) (isOfferWasSent ? 1 : 0));
        dest.writeLong(createdDate == null ? 0 : createdDate.getTime());
        dest.writeLong(connectingDate == null ? 0 : connectingDate.getTime());
        dest.writeLong(connectedDate == null ? 0 : connectedDate.getTime());
        dest.writeLong(endDate == null ? 0 : endDate.getTime());
        dest.writeParcelable(iconBitmap, flags);
        dest.writeByte((byte) (waitingCalleeForAnswer ? 1 : 0));
    }

    /**
     * Receives every lifecycle change. After onCallEnded the Call drops its reference, so no later
     * callback reaches the same listener.
     */
    public interface EventListener {
        void onCallConnected(Call call);

        void onCallCreated(Call call);

        void onCallEnded(Call call, String reason);

        void onCallIconChanged(Call call);

        void onCallMuted(Call call);

        void onCallRecordingStateChanged(Call call);

        void onCallSpeakerStateChanged(Call call);

        void onCallStartConnecting(Call call);

        void onCallUpdated(Call call);
    }
}
