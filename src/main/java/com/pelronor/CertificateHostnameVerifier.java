/*
 * Decides whether a TLS peer's certificate is valid for the host being contacted. verify takes the
 * first peer certificate and hands it to verifyHostname. For IP literals that method checks
 * iPAddress subject alternative names; for other hosts it checks dNSName entries, falling back to
 * the subject CN only when no dNSName is present. Names are read through getSubjectAltNamesOfType.
 * DNS comparison goes through matchesWildcardHost, which gives both names a trailing dot before
 * comparing.
 */
package com.pelronor;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

final class CertificateHostnameVerifier implements HostnameVerifier {
    /**
     * Single shared instance; every field is static and final, so one object serves every
     * connection.
     */
    public static final CertificateHostnameVerifier INSTANCE = new CertificateHostnameVerifier();
    /**
     * These are the GeneralName type tags used in X509Certificate.getSubjectAlternativeNames: 2 is
     * dNSName and 7 is iPAddress.
     */
    private static final int DNS_NAME_TYPE = 2;
    private static final int IP_ADDRESS_TYPE = 7;

    private CertificateHostnameVerifier() {
    }

    @Override
    public boolean verify(String hostName, SSLSession session) {
        try {
            Certificate[] peerCertificates = session.getPeerCertificates();
            // The first peer certificate is the peer's own. An SSLException from
            // getPeerCertificates, such as for an unverified peer, yields false.
            X509Certificate x509 = (X509Certificate) peerCertificates[0];
            return this.verifyHostname(hostName, x509);
        } catch (SSLException e) {
            return false;
        }
    }

    public boolean verifyHostname(String hostname, X509Certificate certificate) {
        // An IP literal is checked only against iPAddress entries, never against DNS names or the
        // CN.
        return HostnameUtils.isIpAddress(hostname) ? this.matchIpAddress(hostname, certificate) : this.matchDnsName(hostname, certificate);
    }

    private boolean matchIpAddress(String ipAddress, X509Certificate certificate) {
        List<String> subjectAltNames = getSubjectAltNamesOfType(certificate, IP_ADDRESS_TYPE);
        int i = 0;

        for (int size = subjectAltNames.size(); i < size; ++i) {
            // Comparison is textual and case-insensitive, so the host string must be written the
            // same way as the certificate entry.
            if (ipAddress.equalsIgnoreCase(subjectAltNames.get(i))) {
                return true;
            }
        }

        return false;
    }

    private boolean matchDnsName(String hostname, X509Certificate certificate) {
        // The host is lowered once here; matchesWildcardHost lowers only the certificate name.
        String lowerHostname = hostname.toLowerCase(Locale.US);
        // Set as soon as one dNSName exists, which blocks the CN fallback even when none of them
        // matched.
        boolean hasDns = false;

        List<String> subjectAltNames = getSubjectAltNamesOfType(certificate, DNS_NAME_TYPE);
        int i = 0;

        for (int size = subjectAltNames.size(); i < size; ++i) {
            hasDns = true;
            String principal = subjectAltNames.get(i);
            if (this.matchesWildcardHost(lowerHostname, principal)) {
                return true;
            }
        }

        // Fall back to the subject CN only when the certificate has no DNS names
        if (!hasDns) {
            X500Principal subject = certificate.getSubjectX500Principal();
            X500NameParser x500NameParser = new X500NameParser(subject);
            String cn = x500NameParser.getAttributeValue("cn");
            if (cn != null) {
                return this.matchesWildcardHost(lowerHostname, cn);
            }
        }

        return false;
    }

    /**
     * Returns iPAddress entries first, then dNSName entries. The list is empty when the
     * certificate has none or cannot be parsed.
     */
    public static List<String> getSubjectAltNames(X509Certificate certificate) {
        List<String> ips = getSubjectAltNamesOfType(certificate, IP_ADDRESS_TYPE);
        List<String> dns = getSubjectAltNamesOfType(certificate, DNS_NAME_TYPE);
        ArrayList<String> result = new ArrayList<>(ips.size() + dns.size());
        result.addAll(ips);
        result.addAll(dns);
        return result;
    }

    private static List<String> getSubjectAltNamesOfType(X509Certificate certificate, int type) {
        ArrayList<String> result = new ArrayList<>();

        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            // A certificate without the extension gives null, which is mapped to an empty list.
            if (altNames == null) {
                return Collections.emptyList();
            }

            Iterator<List<?>> iterator = altNames.iterator();

            // Null entries are skipped, and the loop ends only by returning once the iterator runs
            // out.
            while (true) {
                List<?> next;
                do {
                    if (!iterator.hasNext()) {
                        return result;
                    }

                    next = iterator.next();
                } while (next == null);

                // Each entry is a type tag followed by a value. Shorter entries and other types
                // are skipped, and only non-null values are kept.
                if (next.size() >= 2) {
                    Integer typeInteger = (Integer) next.get(0);
                    if (typeInteger != null && typeInteger.intValue() == type) {
                        String name = (String) next.get(1);
                        if (name != null) {
                            result.add(name);
                        }
                    }
                }
            }
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    private boolean matchesWildcardHost(String wildcardHost, String name) {
        // Rejects empty names, and names with a leading dot or a trailing double dot on either
        // side, before any matching.
        if (wildcardHost != null && wildcardHost.length() != 0 && !wildcardHost.startsWith(".") && !wildcardHost.endsWith("..") && name != null && name.length() != 0 && !name.startsWith(".") && !name.endsWith("..")) {
            // Both names get a trailing dot, so a fully qualified form such as "example.com."
            // equals "example.com".
            if (!wildcardHost.endsWith(".")) {
                wildcardHost = wildcardHost + '.';
            }

            if (!name.endsWith(".")) {
                name = name + '.';
            }

            // Only the certificate name is lowered here; the caller must pass an already lowered
            // host.
            name = name.toLowerCase(Locale.US);
            // A name containing '*' must start with "*.", contain no other '*', and not be just
            // "*.".
            if (!name.contains("*")) {
                // Without a wildcard the match is exact, after dot and case normalisation.
                return wildcardHost.equals(name);
            } else if (name.startsWith("*.") && name.indexOf('*', 1) == -1 && wildcardHost.length() >= name.length() && !"*.".equals(name)) {
                // The wildcard may only stand for a single leftmost label of the host
                String suffix = name.substring(1);
                if (!wildcardHost.endsWith(suffix)) {
                    return false;
                } else {
                    // For example, host "a.example.com." against "*.example.com." gives suffix
                    // ".example.com." starting at index 1. No dot lies before it, so the result is
                    // true. Host "b.a.example.com." puts the suffix at index 3 with a dot at index
                    // 1 before it, so the result is false.
                    int suffixStartIndexInHost = wildcardHost.length() - suffix.length();
                    return suffixStartIndexInHost <= 0 || wildcardHost.lastIndexOf('.', suffixStartIndexInHost - 1) == -1;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
