package com.pelronor;

import java.util.regex.Pattern;

final class HostnameUtils {
    /**
     * IPv6 literals hold a ':'; IPv4 literals are digits and dots only.
     */
    private static final Pattern IP_ADDRESS = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private HostnameUtils() {
    }

    static boolean isIpAddress(String host) {
        return host != null && IP_ADDRESS.matcher(host).matches();
    }
}
