/*
 * Connects a Flutter method channel named flutter_appmetrica to the metrics SDK. register must run
 * first: it activates the SDK, turns on activity auto-tracking for the host application and
 * installs a handler instance. onMethodCall then maps each incoming method name to an SDK call and
 * answers true, or answers notImplemented for unknown names.
 */
package app.metrica;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.HashMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class AppMetricaPlugin implements MethodChannel.MethodCallHandler {

    public static void register(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger() , "flutter_appmetrica");

        // Both crash reporting and native crash reporting are switched off in this configuration
        // before activation.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                .withCrashReporting(false)
                .withNativeCrashReporting(false)
                .build();

        YandexMetrica.activate(registrar.context(), config);

        // registrar.activity() must be non-null when register runs, because its application is
        // dereferenced here.
        YandexMetrica.enableActivityAutoTracking(registrar.activity().getApplication());

        channel.setMethodCallHandler(new AppMetricaPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setUserProfileID":
                YandexMetrica.setUserProfileID(call.argument("id"));
                result.success(true);
                break;
            case "reportEvent":
                String name = call.argument("name");
                // A json argument takes precedence over map, and with neither the event is sent by
                // name alone; success(true) is answered whichever variant ran.
                if (call.hasArgument("json")) {
                    String json = call.argument("json");
                    YandexMetrica.reportEvent(name, json);
                } else if (call.hasArgument("map")) {
                    HashMap map = call.argument("map");
                    YandexMetrica.reportEvent(name, map);
                } else {
                    YandexMetrica.reportEvent(name);
                }
                result.success(true);
                break;
            default:
                result.notImplemented();
        }
    }

}
