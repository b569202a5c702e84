package com.pelronor;

import java.util.Map;

/**
 * The pin configuration of the app, one PinConfig per domain name.
 */
public final class SecurityConfiguration {
    private final PinConfigs pinConfigs;

    public SecurityConfiguration(Map<String, PinConfig> pins) {
        // The map is wrapped, not copied.
        this.pinConfigs = new PinConfigs(pins);
    }

    public PinConfigs getPinConfigs() {
        return pinConfigs;
    }

    public static final class PinConfigs {
        private final Map<String, PinConfig> pins;

        PinConfigs(Map<String, PinConfig> pins) {
            this.pins = pins;
        }

        /**
         * Null when the domain is not pinned.
         */
        public PinConfig getPinConfig(String domain) {
            // Uses the map's own key matching. No subdomain or wildcard lookup happens here.
            return pins.get(domain);
        }
    }
}
