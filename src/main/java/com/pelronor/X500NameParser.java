package com.pelronor;

import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * Reads attribute values out of a distinguished name in its RFC 2253 form.
 */
final class X500NameParser {
    private final String dn;

    X500NameParser(X500Principal principal) {
        // In RFC 2253 form, type=value pairs are split by commas or plus signs, with escapes and
        // quotes.
        this.dn = principal.getName(X500Principal.RFC2253);
    }

    /**
     * Returns the first value of the attribute type (e.g. "cn"), unescaped, or null when absent.
     */
    String getAttributeValue(String type) {
        int pos = 0;
        int length = dn.length();
        while (pos < length) {
            int eq = dn.indexOf('=', pos);
            if (eq < 0) {
                return null;
            }
            // Types compare case-insensitively, so "CN" matches "cn". Locale.US avoids
            // locale-specific case rules.
            String name = dn.substring(pos, eq).trim().toLowerCase(Locale.US);
            StringBuilder value = new StringBuilder();
            boolean quoted = false;
            int i = eq + 1;
            for (; i < length; i++) {
                char c = dn.charAt(i);
                // A backslash as the last character is kept as a plain character.
                if (c == '\\' && i + 1 < length) {
                    char next = dn.charAt(++i);
                    // Two hex digits form one char, so \41 gives 'A'. Otherwise the next character
                    // is taken literally, so \, keeps a comma.
                    if (Character.digit(next, 16) >= 0 && i + 1 < length && Character.digit(dn.charAt(i + 1), 16) >= 0) {
                        // A hex pair stands for one byte; names here are ASCII.
                        value.append((char) Integer.parseInt(dn.substring(i, i + 2), 16));
                        i++;
                    } else {
                        value.append(next);
                    }
                } else if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && (c == ',' || c == '+')) {
                    break;
                } else {
                    value.append(c);
                }
            }
            if (name.equals(type.toLowerCase(Locale.US))) {
                return value.toString();
            }
            // Skips the separator; the next type starts after it.
            pos = i + 1;
        }
        return null;
    }
}
