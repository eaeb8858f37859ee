/*
 * Robolectric tests of calls placed from the Flutter side. startCall invokes "startCall" on the
 * CALLS channel, runs the started services, opens the call window and returns the current Call.
 * ongoingCall goes further: it waits for the offer, has the server join as "bob" and waits for the
 * chronometer notification. The tests then drive hang-up, server-side endings, socket loss,
 * in-call controls, the microphone permission and the remaining channel methods. They check the
 * Call flags, the notification, the window, the call-data maps sent to Flutter and the events the
 * chat server received. The window field is set by startCall and read by assertHungUp and
 * assertIcon, so those helpers only work after a call is started.
 */
package ru.telralor.td.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.flutter.plugin.common.DartSideMessenger;
import io.flutter.plugin.common.MethodCall;
import org.junit.Test;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.telralor.td.R;
import ru.telralor.td.call.service.custom.call.Call;
import ru.telralor.td.call.view.OngoingFragment;
import ru.telralor.td.call.view.VoIPWindowActivity;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends CallTestBase {

    private VoIPWindowActivity window;

    /**
     * The reply must be true for an accepted call, and "Bob" as callerName is what the ongoing
     * notification later shows as its text.
     */
    private Call startCall(String chat) {
        Map<String, Object> args = callArgs(chat);
        args.put("callerName", "Bob");
        DartSideMessenger.Reply reply = dart.invoke(CALLS, "startCall", args);
        assertEquals(true, reply.value());
        runStartedServices();
        window = launchStartedWindow();
        return currentCall();
    }

    /**
     * The other side joins only after the offer has reached the server; the chronometer flag shows
     * the notification has switched to its ongoing form.
     */
    private Call ongoingCall(String chat) {
        Call call = startCall(chat);
        until("offer", () -> serverGot("client.call.offer"));
        server.join(TEAM, chat, "bob");
        until("ongoing notification", () -> call.isOngoing() && callNotification() != null
                && callNotification().extras.getBoolean(NotificationCompat.EXTRA_SHOW_CHRONOMETER));
        return call;
    }

    /**
     * Counts every recorded event with that exact name, whatever transport carried it; it is used
     * to detect a second offer after a reconnect.
     */
    private long count(String event) {
        return server.received().stream().filter(r -> r.event.equals(event)).count();
    }

    @Test
    public void startCallConnectsAndGoesOngoingWhenTheOtherSideJoins() throws Exception {
        Call call = startCall("d-bob");
        until("offer and trickle", () -> serverGot("client.call.offer") && serverGot("client.call.trickle"));
        assertTrue(call.isConnecting());
        // Audio mode is already MODE_IN_COMMUNICATION while the call is still connecting, before
        // anyone answers.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
        // The outgoing ring player must be playing while the callee is buzzed, and must be gone
        // (null) after the join, as checked below.
        until("ringing", () -> ringing(call) != null && ringing(call).isPlaying());
        until("callee buzzed", call::isWaitingCalleeForAnswer);

        server.join(TEAM, "d-bob", "bob");
        until("ongoing", () -> call.isOngoing() && lastCallData().containsKey("connectedDate"));
        assertNull(ringing(call));
        // Each call-data map sent to Flutter becomes "connected" if it has connectedDate, else
        // "connecting"; distinct keeps first appearances in order, so maps without, without, with
        // connectedDate give connecting, connected, which is the required result.
        List<String> states = dart.sentOn(CALLS).stream().map(c -> (Map<?, ?>) c.arguments)
                .map(m -> m.containsKey("connectedDate") ? "connected" : "connecting")
                .distinct().collect(Collectors.toList());
        assertEquals(List.of("connecting", "connected"), states);

        Notification notification = callNotification();
        assertEquals("Bob", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(app.getString(R.string.text_call_ongoing), notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertTrue(notification.extras.getBoolean(NotificationCompat.EXTRA_SHOW_CHRONOMETER));
        assertEquals(app.getString(R.string.text_call_hang_up), notification.actions[0].title.toString());

        until("ongoing screen", () -> window.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof OngoingFragment);
        TextView description = window.findViewById(R.id.description);
        // The description shows elapsed time as mm:ss; the pattern accepts 00:01 to 00:09, so the
        // timer must have ticked at least once.
        until("timer running", () -> description.getText().toString().matches("00:0[1-9]"));
    }

    /**
     * Each local hang-up path must reach this same end state, and a local hang-up is never counted
     * as missed.
     */
    private void assertHungUp(Call call) {
        until("leave", () -> serverGot("client.call.leave") && call.isEnded());
        assertFalse(call.isMissed());
        assertNull(callNotification());
        assertTrue(window.isFinishing());
        assertTrue(lastCallData().containsKey("endDate"));
    }

    @Test
    public void hangUpFromTheNotification() throws Exception {
        Call call = ongoingCall("d-bob");
        tap(callNotification().actions[0].actionIntent);
        assertHungUp(call);
    }

    @Test
    public void hangUpFromTheWindowReleasesTheMediaEngine() {
        Call call = ongoingCall("d-bob");
        // The factory is taken before hanging up so the test still holds it afterwards; once the
        // engine is released, creating an audio source on it must throw IllegalStateException.
        PeerConnectionFactory factory = (PeerConnectionFactory) field(field(call, "webRTCClient"), "factory");
        window.findViewById(R.id.hangUpButton).performClick();
        assertHungUp(call);
        assertThrows(IllegalStateException.class, () -> factory.createAudioSource(new MediaConstraints()));
    }

    @Test
    public void endCallFromFlutter() {
        Call call = ongoingCall("d-bob");
        // endCall from Flutter answers true and must reach the same end state as the buttons.
        assertEquals(true, dart.invoke(CALLS, "endCall", callArgs("d-bob")).value());
        assertHungUp(call);
    }

    /**
     * Three calls run one after another, each on its own group chat, so reject, panic and finish
     * are each seen ending a fresh ongoing call; only the finished one is also checked not to be
     * missed.
     */
    @Test
    public void rejectPanicAndFinishFromTheServerEndTheCall() {
        Call rejected = ongoingCall("g-one");
        server.reject(TEAM, "g-one", "busy");
        until("rejected", rejected::isEnded);

        Call panicked = ongoingCall("g-two");
        // The panic event names only the team, no chat, yet it must still end the call.
        server.send(TEAM, "server.panic", Map.of("code", "INVALID_TOKEN", "debug", "test"));
        until("panic", panicked::isEnded);

        Call finished = ongoingCall("g-three");
        server.finish(TEAM, "g-three");
        until("finished", finished::isEnded);
        assertFalse(finished.isMissed());
    }

    @Test
    public void lostSocketReconnectsAndOffersAgain() {
        Call call = ongoingCall("d-bob");
        // Closing all server sockets mid-call must not end it; the client reconnects and offers
        // again, taking the offer count from 1 to 2.
        server.closeSockets();
        until("second offer", () -> count("client.call.offer") == 2);
        assertFalse(call.isEnded());
    }

    @Test
    public void muteSpeakerAndRecordReachTheServerWindowAndFlutter() {
        // The record preference is written before the call starts, so the call finds it already
        // set.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.__callsRecord__", true).commit();
        Call call = ongoingCall("d-bob");
        until("ongoing screen", () -> window.findViewById(R.id.muteButton) != null);

        window.findViewById(R.id.muteButton).performClick();
        // Mute is only done once both the Call flag and Flutter's data agree, and the server must
        // have received a client.call.sound event.
        until("muted by the server", () -> call.isMuted() && Boolean.TRUE.equals(lastCallData().get("isMuted")));
        assertTrue(serverGot("client.call.sound"));
        assertIcon(R.id.muteButton, R.drawable.ic_mute_on_24dp);

        window.findViewById(R.id.speakerButton).performClick();
        until("speaker", () -> call.isSpeakerOn() && Boolean.TRUE.equals(lastCallData().get("isSpeakerOn")));
        assertIcon(R.id.speakerButton, R.drawable.ic_speaker_on_24dp);

        window.findViewById(R.id.recordButton).performClick();
        until("recording", () -> call.isAudioRecording() && Boolean.TRUE.equals(lastCallData().get("isAudioRecording")));
        // Recording must show up as a PUT to the chat's call resource with audiorecord set to
        // true.
        assertTrue(server.received().stream().anyMatch(r -> r.event.equals("PUT /api/v3/teams/t1/contacts/d-bob/call")
                && Boolean.TRUE.equals(r.params.get("audiorecord"))));
        assertIcon(R.id.recordButton, R.drawable.ic_call_record_on_24dp);
    }

    /**
     * Idles the main looper so pending UI updates land, then compares the resource the view's
     * drawable was created from with the expected one.
     */
    private void assertIcon(int viewId, int drawableId) {
        shadowOf(Looper.getMainLooper()).idle();
        ImageView view = window.findViewById(viewId);
        assertEquals(drawableId, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void grantingTheMicrophoneRecreatesTheStreamAndConnects() {
        // With RECORD_AUDIO denied, the call starts but shows noMicPermWarn and sends no offer.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Call call = startCall("d-bob");
        View warning = window.findViewById(R.id.noMicPermWarn);
        // The first lookup may run before the warning view exists, so the view is looked up again
        // after the wait.
        until("warning", () -> window.findViewById(R.id.noMicPermWarn) != null);
        warning = window.findViewById(R.id.noMicPermWarn);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertFalse(serverGot("client.call.offer"));

        warning.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(window).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not deliver permission results on its own, so the test grants the
        // permission and passes the recorded request's code and permissions back to the window.
        window.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the offer goes out, and the warning becomes INVISIBLE rather than GONE.
        until("offer after the grant", () -> serverGot("client.call.offer"));
        assertEquals(View.INVISIBLE, warning.getVisibility());
        server.join(TEAM, "d-bob", "bob");
        until("ongoing", call::isOngoing);
    }

    @Test
    public void openWindowAndRequestActiveCallFromFlutter() {
        Call call = startCall("d-bob");
        // The size before the request marks where new messages start, so any later message proves
        // requestActiveCall answered.
        int sent = dart.sentOn(CALLS).size();
        dart.invoke(CALLS, "requestActiveCall", callArgs("d-bob"));
        until("call data", () -> dart.sentOn(CALLS).size() > sent);
        assertEquals(call.getUUID(), lastCallData().get("uuid"));

        dart.invoke(CALLS, "openVoIPActivity", callArgs("d-bob"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(VoIPWindowActivity.class.getName(), opened.getComponent().getClassName());
        // The Call parcelable in CALL_DATA can only be read once the extras use the app's class
        // loader.
        opened.setExtrasClassLoader(Call.class.getClassLoader());
        assertEquals(call.getUUID(), opened.<Call>getParcelableExtra("CALL_DATA").getUUID());

        assertEquals(true, dart.invoke(CALLS, "isAvailable", null).value());
        // isAvailable answers true, and a method the channel does not know answers
        // NOT_IMPLEMENTED.
        assertEquals(DartSideMessenger.Reply.Kind.NOT_IMPLEMENTED, dart.invoke(CALLS, "unknown", null).kind());
    }

    private static MediaPlayer ringing(Call call) {
        return (MediaPlayer) field(call, "outgoingSoundMediaPlayer");
    }

    /**
     * Reads only fields declared on the owner's own runtime class, not inherited ones, and turns
     * any reflection failure into an AssertionError so the test fails clearly.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
