/*
 * Tests TrustManagerBuilder's per-host key pinning and CertificateHostnameVerifier's name
 * matching, using self-signed EC certificates assembled here byte by byte in DER. The certificates
 * are built once per class and differ in key, CN or alternative names, so each check isolates one
 * rule. TrustManagerBuilder's trust manager and callback, the SecurityConfigHolder configuration
 * and the faked SDK level are all static, so reset() restores them before and after each test.
 */
package com.pelronor;

import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Certificate pinning (TrustManagerBuilder) and host name checks, on certificates made here. */
@RunWith(RobolectricTestRunner.class)
public class PinningTest {
    /**
     * The real SDK level, captured so reset() can undo the override to 23.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    @After
    public void reset() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        TrustManagerBuilder.trustManager = null;
        TrustManagerBuilder.trustCallback = null;
        SecurityConfigHolder.set(new SecurityConfiguration(Collections.<String, PinConfig>emptyMap()));
    }

    /** DER: tag, length, content. */
    private static byte[] der(int tag, byte[]... parts) {
        // Length encoding by example: 100 content bytes give the single length byte 0x64, 200 give
        // 0x81 0xc8, and 300 give 0x82 0x01 0x2c.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.write(part, 0, part.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = content.size();
        if (n >= 128) out.write(n >= 256 ? 0x82 : 0x81);
        if (n >= 256) out.write(n >> 8);
        out.write(n & 0xff);
        out.write(content.toByteArray(), 0, n);
        return out.toByteArray();
    }

    /** A self-signed certificate (EC P-256) with the CN and the subject alternative names (dns:, ip:). */
    private static X509Certificate cert(String cn, String... altNames) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        byte[] algorithm = der(0x30, new byte[]{6, 8, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2});
        // The same encoded name serves as issuer and subject, and the certificate is signed with
        // its own private key, which makes it self-signed.
        byte[] name = new X500Principal("CN=" + cn).getEncoded();
        ByteArrayOutputStream sans = new ByteArrayOutputStream();
        for (String alt : altNames) {
            // ip: entries take tag 0x87 with the raw address bytes. All others drop their
            // four-character dns: prefix and take tag 0x82 with the ASCII name.
            sans.write(alt.startsWith("ip:") ? der(0x87, InetAddress.getByName(alt.substring(3)).getAddress())
                    : der(0x82, alt.substring(4).getBytes("US-ASCII")));
        }
        // With no alternative names the extensions block is left out, so the certificate carries
        // only its CN.
        byte[] extensions = altNames.length == 0 ? new byte[0] : der(0xa3, der(0x30, der(0x30,
                new byte[]{6, 3, 0x55, 0x1d, 0x11}, der(0x04, der(0x30, sans.toByteArray())))));
        byte[] tbs = der(0x30, der(0xa0, new byte[]{2, 1, 2}), new byte[]{2, 1, 1}, algorithm, name,
                der(0x30, der(0x17, "250101000000Z".getBytes()), der(0x17, "491231000000Z".getBytes())),
                name, keys.getPublic().getEncoded(), extensions);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keys.getPrivate());
        signature.update(tbs);
        // The signature goes into a bit string whose leading byte 0 says no bits are unused.
        byte[] cert = der(0x30, tbs, algorithm, der(0x03, new byte[]{0}, signature.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert));
    }

    /**
     * pinned and samehost share CN and alternative name but each has its own key pair, so only the
     * key tells them apart. named has alternative names that differ from its CN, while cn and ipcn
     * carry a CN alone.
     */
    private static Map<String, X509Certificate> certs;

    @BeforeClass
    public static void makeCertificates() throws Exception {
        certs = new HashMap<>();
        certs.put("pinned", cert("pinned.example", "dns:pinned.example"));
        certs.put("samehost", cert("pinned.example", "dns:pinned.example"));
        certs.put("named", cert("ignored.example", "dns:www.example.com", "dns:*.wild.example", "ip:127.0.0.1"));
        certs.put("cn", cert("cn.example"));
        certs.put("ipcn", cert("10.0.0.1"));
    }

    @Test
    public void pinnedTrustManagerAcceptsThePinnedKeyAndRefusesAnother() throws Exception {
        X509Certificate pinned = certs.get("pinned");
        // The pin is the Base64 SHA-256 of the encoded public key, the form PinConfig is given.
        String pin = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(pinned.getPublicKey().getEncoded()));
        // a device of API 23, where the given certificates are the trust anchors
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        List<String> refused = new ArrayList<>();
        // All three certificates are trust anchors. The callback records each refused domain with
        // its reason.
        TrustManagerBuilder.initialize(new HashSet<Certificate>(Arrays.asList(pinned, certs.get("samehost"),
                certs.get("cn"))), false, (domain, chain, reason) -> refused.add(domain + ": " + reason));
        SecurityConfigHolder.set(new SecurityConfiguration(Collections.singletonMap("pinned.example",
                new PinConfig(Collections.singleton(pin)))));

        X509TrustManager manager = TrustManagerBuilder.getTrustManager("pinned.example");
        manager.checkServerTrusted(new X509Certificate[]{pinned}, "ECDHE_ECDSA");
        assertEquals(Collections.emptyList(), refused);
        // Each refusal adds one entry, in loop order. samehost is an anchor but not pinned, cn is
        // an anchor whose name does not match, and named is not an anchor at all, giving the three
        // reasons checked below.
        for (String other : new String[]{"samehost", "cn", "named"}) {
            try {
                manager.checkServerTrusted(new X509Certificate[]{certs.get(other)}, "ECDHE_ECDSA");
                fail("trusted " + other);
            } catch (CertificateException expected) {
            }
        }
        assertEquals(3, refused.size());
        assertTrue(refused.get(0), refused.get(0).startsWith("pinned.example: no pinned key"));
        assertTrue(refused.get(1), refused.get(1).startsWith("pinned.example: certificate does not match"));
        assertTrue(refused.get(2), refused.get(2).startsWith("pinned.example: chain not trusted"));
        // A host with no pin gets the shared default manager rather than a new one.
        assertSame(TrustManagerBuilder.trustManager, TrustManagerBuilder.getTrustManager("free.example"));
    }

    @Test
    public void hostnameChecksMatchDnsNamesAWildcardAndAnIpAddress() {
        X509Certificate named = certs.get("named");
        CertificateHostnameVerifier verifier = CertificateHostnameVerifier.INSTANCE;
        // Matching ignores case. A wildcard stands for exactly one leftmost label, so
        // x.a.wild.example and wild.example fail below.
        assertTrue(verifier.verifyHostname("WWW.Example.com", named));
        assertTrue(verifier.verifyHostname("a.wild.example", named));
        assertTrue(verifier.verifyHostname("127.0.0.1", named));
        // ignored.example fails although it is the CN: once alternative names exist, the CN is not
        // consulted.
        for (String host : new String[]{"example.com", "x.a.wild.example", "wild.example", "127.0.0.2", "ignored.example"}) {
            assertFalse(host, verifier.verifyHostname(host, named));
        }
        // With no alternative names the CN is matched, but an IP address is not matched against a
        // CN, as ipcn shows.
        assertTrue(verifier.verifyHostname("cn.example", certs.get("cn")));
        assertFalse(verifier.verifyHostname("10.0.0.1", certs.get("ipcn")));
    }
}
