package io.flutter.plugins;

import app.metrica.AppMetricaPlugin;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the plugins that the Flutter side depends on.
 */
public final class GeneratedPluginRegistrant {

  public static void registerWith(PluginRegistry registry) {
    AppMetricaPlugin.register(registry.registrarFor("app.metrica.AppMetricaPlugin"));
  }
}
