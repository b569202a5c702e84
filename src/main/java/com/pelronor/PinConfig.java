package com.pelronor;

import java.util.Set;

/**
 * The pins of one domain: Base64 SHA-256 digests of the accepted certificates' public keys
 * (SubjectPublicKeyInfo).
 */
public final class PinConfig {
    private final Set<String> pins;

    public PinConfig(Set<String> pins) {
        // The set is kept as passed, not copied.
        this.pins = pins;
    }

    public Set<String> getPins() {
        return pins;
    }
}
