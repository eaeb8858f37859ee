/*
 * Checks that VoIPConnectionService, set up by Robolectric, answers null to both incoming and
 * outgoing connection requests and that both failure hooks return normally, all with null handles.
 */
package ru.telralor.td.call;

import static org.junit.Assert.assertNull;

import android.telecom.ConnectionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.telralor.td.call.service.VoIPConnectionService;

@RunWith(RobolectricTestRunner.class)
public class VoIPConnectionServiceTest {

    @Test
    public void hooksAnswerTelecomAsTheBaseClassDoes() {
        VoIPConnectionService service = Robolectric.setupService(VoIPConnectionService.class);
        // The request has null account, address and extras, so the hooks must cope with all three
        // being absent.
        ConnectionRequest request = new ConnectionRequest(null, null, null);
        assertNull(service.onCreateIncomingConnection(null, request));
        assertNull(service.onCreateOutgoingConnection(null, request));
        service.onCreateIncomingConnectionFailed(null, request);
        service.onCreateOutgoingConnectionFailed(null, request);
    }
}
