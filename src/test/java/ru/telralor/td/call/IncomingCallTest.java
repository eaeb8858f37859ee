/*
 * Robolectric tests of the incoming-call path. A pushed buzz payload creates a ringing Call, and
 * each test then answers, declines, cancels or lets it time out through the notification actions,
 * the full-screen VoIPWindowActivity or further pushes. The outcome is read from the Call's state
 * flags, the posted call notification, the fragment in the window's fragment_container and the
 * events the test chat server recorded. Only the two answering tests have the server join
 * "d-alice" to TEAM before the buzz, since only they need the call to reach the ongoing state.
 */
package ru.telralor.td.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.telralor.td.R;
import ru.telralor.td.call.model.client.RejectPacket;
import ru.telralor.td.call.service.custom.call.Call;
import ru.telralor.td.call.service.network.AsyncHTTPRequestSocketPacket;
import ru.telralor.td.call.view.IncomingFragment;
import ru.telralor.td.call.view.OngoingFragment;
import ru.telralor.td.call.view.VoIPWindowActivity;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends CallTestBase {

    @Test
    public void buzzRingsAndAnswerFromTheNotificationConnects() throws Exception {
        server.join(TEAM, "d-alice", "alice");
        push(buzz("d-alice"));
        Call call = currentCall();
        assertTrue(call.isBuzzing());

        // The ringing notification holds decline at action index 0 and answer at index 1, and its
        // full-screen intent targets VoIPWindowActivity.
        Notification ringing = callNotification();
        assertEquals(app.getString(R.string.text_incoming_call), ringing.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(app.getString(R.string.text_incoming_call_decline), ringing.actions[0].title.toString());
        assertEquals(app.getString(R.string.text_incoming_call_answer), ringing.actions[1].title.toString());
        assertEquals(VoIPWindowActivity.class.getName(),
                shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        // Answering from the shade still opens the call window, which must then switch to
        // OngoingFragment once the call connects.
        tap(ringing.actions[1].actionIntent);
        VoIPWindowActivity window = launchStartedWindow();
        until("ongoing", call::isOngoing);
        until("ongoing screen", () -> window.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof OngoingFragment);
    }

    @Test
    public void answerFromTheWindowConnects() throws Exception {
        server.join(TEAM, "d-alice", "alice");
        push(buzz("d-alice"));
        Call call = currentCall();
        tap(callNotification().fullScreenIntent);
        VoIPWindowActivity window = launchStartedWindow();
        // Opened from the full-screen intent while the call rings, the window first shows
        // IncomingFragment.
        assertTrue(window.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof IncomingFragment);

        window.findViewById(R.id.answerButton).performClick();
        until("ongoing", call::isOngoing);
        // Requiring exactly one fragment in the manager catches an IncomingFragment left behind
        // under the ongoing one.
        until("the ongoing screen alone", () -> window.getSupportFragmentManager().getFragments().size() == 1
                && window.getSupportFragmentManager().getFragments().get(0) instanceof OngoingFragment);
    }

    /**
     * The window is created and destroyed at once, before its service connection can report back,
     * so any binding made while creating must be undone on destroy; the empty bound-connections
     * list confirms it.
     */
    @Test
    public void windowClosedBeforeTheServiceConnectsUnbinds() throws Exception {
        push(buzz("d-alice"));
        tap(callNotification().fullScreenIntent);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(VoIPWindowActivity.class, intent).create().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void declineFromTheNotificationRejectsOverHttp() throws Exception {
        push(buzz("d-alice"));
        Call call = currentCall();
        // Declining ends the call without marking it missed, and the reject is recorded as sent
        // via HTTP with the chat id under "jid".
        tap(callNotification().actions[0].actionIntent);
        assertTrue(call.isEnded());
        assertFalse(call.isMissed());
        until("reject over HTTP", () -> server.received().stream()
                .anyMatch(r -> r.via.equals("http") && r.event.equals("client.call.reject")
                        && "d-alice".equals(r.params.get("jid"))));
    }

    /**
     * The reject packet is executed directly; after idle() its response body must already be
     * closed, which shows as IllegalStateException when OkHttp's closed source is read.
     */
    @Test
    public void theRejectResponseIsClosed() throws Exception {
        push(buzz("d-alice"));
        AsyncHTTPRequestSocketPacket<RejectPacket> reject =
                new AsyncHTTPRequestSocketPacket<>(currentCall(), new RejectPacket("d-alice", null));
        // The bounded get makes a stuck request fail with a timeout instead of hanging the test.
        Response response = reject.execute(app).get(10, TimeUnit.SECONDS);
        idle();
        assertEquals(200, response.code());
        assertThrows(IllegalStateException.class, () -> response.body().source().exhausted());
    }

    @Test
    public void declineFromTheWindowEndsTheCallAndClosesIt() throws Exception {
        push(buzz("d-alice"));
        Call call = currentCall();
        tap(callNotification().fullScreenIntent);
        VoIPWindowActivity window = launchStartedWindow();

        window.findViewById(R.id.declineButton).performClick();
        // Idling the main looper runs whatever the click queued, so the checks below see the
        // finished decline.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isEnded());
        assertTrue(window.isFinishing());
        until("reject over HTTP", () -> serverGot("client.call.reject"));
    }

    @Test
    public void remoteBuzzCancelEndsTheRingingCallAsMissed() throws Exception {
        push(buzz("d-alice"));
        Call call = currentCall();
        // The cancel payload is the same buzz map with call_buzz swapped for call_buzzcancel, so
        // it names the ringing call's chat; ending this way counts as missed, unlike a local
        // decline.
        Map<String, String> cancel = buzz("d-alice");
        cancel.remove("call_buzz");
        cancel.put("call_buzzcancel", "true");
        push(cancel);
        until("ended", call::isEnded);
        assertTrue(call.isMissed());
    }

    @Test
    public void unansweredCallIsMissedAndCallBackStartsAnOutgoingCall() throws Exception {
        Map<String, String> data = buzz("d-alice");
        // A call_buzz_timeout of "1" shortens the ringing period so the unanswered call turns
        // missed within the wait.
        data.put("call_buzz_timeout", "1");
        push(data);
        Call call = currentCall();
        // The missed-call notification replaces the ringing one, so the test waits until the title
        // switches to text_missed_call.
        until("missed-call notification", () -> call.isMissed() && app.getString(R.string.text_missed_call)
                .equals(callNotification().extras.getString(NotificationCompat.EXTRA_TITLE)));
        Notification missed = callNotification();
        assertEquals(app.getString(R.string.text_call_back), missed.actions[0].title.toString());

        // The call-back action at index 0 starts a new outgoing call to the same chat, which must
        // then send an offer.
        tap(missed.actions[0].actionIntent);
        Call back = currentCall();
        assertTrue(back.isOutgoing());
        assertEquals("d-alice", back.getChat());
        until("offer", () -> serverGot("client.call.offer"));
    }
}
