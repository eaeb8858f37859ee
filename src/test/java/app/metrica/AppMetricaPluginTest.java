/*
 * Drives the flutter_appmetrica channel as the Dart side would, then reads Robolectric's captured
 * log under the AppMetrica tag to check which calls reached the analytics library and in what
 * order.
 */
package app.metrica;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.flutter.plugin.common.DartSideMessenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.telralor.td.AppTestBase;
import ru.telralor.td.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppMetricaPluginTest extends AppTestBase {

    private static final String METRICA = "flutter_appmetrica";

    @Test
    public void profileAndEventsReachAppMetrica() {
        // setup() takes the activity through create, start and resume; the expected log shows
        // activation and activity tracking happen there, before any call from Dart.
        DartSideMessenger dart = Robolectric.buildActivity(MainActivity.class).setup().get().getDartSide();

        Map<String, Object> profile = new HashMap<>();
        profile.put("id", "user-7");
        assertEquals(true, dart.invoke(METRICA, "setUserProfileID", profile).value());

        Map<String, Object> json = new HashMap<>();
        json.put("name", "opened");
        // Given both a json string and a map, the log shows that the json string is reported and
        // the map is ignored.
        json.put("json", "{\"screen\":\"chat\"}");
        json.put("map", new HashMap<>(Map.of("ignored", 1)));
        assertEquals(true, dart.invoke(METRICA, "reportEvent", json).value());

        Map<String, Object> map = new HashMap<>();
        map.put("name", "sent");
        // Given only a map, the event is logged with the map's toString form, {count=2}.
        map.put("map", new HashMap<>(Map.of("count", 2)));
        assertEquals(true, dart.invoke(METRICA, "reportEvent", map).value());

        Map<String, Object> bare = new HashMap<>();
        bare.put("name", "closed");
        // An event with only a name is logged with nothing after the name.
        assertEquals(true, dart.invoke(METRICA, "reportEvent", bare).value());

        List<String> reported = ShadowLog.getLogsForTag("AppMetrica").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of(
                "activate crashReporting=false nativeCrashReporting=false",
                "enableActivityAutoTracking ru.telralor.td",
                "setUserProfileID user-7",
                "reportEvent opened {\"screen\":\"chat\"}",
                "reportEvent sent {count=2}",
                "reportEvent closed"), reported);

        // An unknown method gets a not-implemented reply, not an error or a success.
        assertEquals(DartSideMessenger.Reply.Kind.NOT_IMPLEMENTED, dart.invoke(METRICA, "unknown", null).kind());
    }
}
