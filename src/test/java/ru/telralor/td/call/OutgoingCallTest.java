package ru.telralor.td.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.media.MediaPlayer;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.Map;

import io.flutter.plugin.common.DartSideMessenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telralor.td.R;
import ru.telralor.td.call.service.custom.call.Call;
import ru.telralor.td.call.view.OngoingFragment;
import ru.telralor.td.call.view.VoIPWindowActivity;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends CallTestBase {

    @Test
    public void startCallConnectsAndGoesOngoingWhenTheOtherSideJoins() throws Exception {
        Map<String, Object> args = callArgs("d-bob");
        args.put("callerName", "Bob");
        DartSideMessenger.Reply reply = dart.invoke(CALLS, "startCall", args);
        assertEquals(true, reply.value());

        runStartedServices();
        VoIPWindowActivity window = launchStartedWindow();

        until("offer and trickle", () -> serverGot("client.call.offer") && serverGot("client.call.trickle"));
        Call call = currentCall();
        assertTrue(call.isConnecting());
        until("ringing", () -> ringing(call) != null && ringing(call).isPlaying());
        until("callee buzzed", call::isWaitingCalleeForAnswer);

        server.join(TEAM, "d-bob", "bob");
        until("ongoing", () -> call.isOngoing() && lastCallData().containsKey("connectedDate"));
        assertNull(ringing(call));

        Notification notification = callNotification();
        assertEquals("Bob", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertTrue(notification.extras.getBoolean(NotificationCompat.EXTRA_SHOW_CHRONOMETER));
        assertEquals(app.getString(R.string.text_call_hang_up), notification.actions[0].title.toString());

        until("ongoing screen", () -> window.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof OngoingFragment);
        TextView description = window.findViewById(R.id.description);
        until("timer running", () -> description.getText().toString().matches("00:0[1-9]"));
    }

    private static MediaPlayer ringing(Call call) {
        try {
            Field field = Call.class.getDeclaredField("outgoingSoundMediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(call);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
