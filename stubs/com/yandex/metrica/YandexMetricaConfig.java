/*
 * Keeps only the API key and two crash flags; the library's builder offers many more settings.
 */
package com.yandex.metrica;

/**
 * Stand-in for AppMetrica's configuration (an analytics service): it keeps what the app sets.
 */
public class YandexMetricaConfig {

    public final String apiKey;
    public final boolean crashReporting;
    public final boolean nativeCrashReporting;

    private YandexMetricaConfig(Builder builder) {
        this.apiKey = builder.apiKey;
        this.crashReporting = builder.crashReporting;
        this.nativeCrashReporting = builder.nativeCrashReporting;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;
        private boolean crashReporting = true;
        private boolean nativeCrashReporting = true;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withCrashReporting(boolean enabled) {
            this.crashReporting = enabled;
            return this;
        }

        public Builder withNativeCrashReporting(boolean enabled) {
            this.nativeCrashReporting = enabled;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
