package com.pelronor;

import java.util.Collections;

/**
 * Process-wide pin configuration; nothing is pinned until set is called.
 */
public final class SecurityConfigHolder {
    /**
     * Starts as an empty map, so every lookup finds no pins instead of failing.
     */
    private static SecurityConfiguration configuration =
            new SecurityConfiguration(Collections.<String, PinConfig>emptyMap());

    private SecurityConfigHolder() {
    }

    public static SecurityConfiguration get() {
        return configuration;
    }

    public static void set(SecurityConfiguration config) {
        // Replaces the whole configuration; nothing is merged.
        configuration = config;
    }
}
