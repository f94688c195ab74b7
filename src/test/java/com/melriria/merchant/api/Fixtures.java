/*
 * Test helpers shared by both test classes. init builds the key files once per JVM with
 * make-keys.sh and then points Mobo360SignUtil at the merchant key and platform certificate.
 * signWith and verifyWith sign and check MD5withRSA signatures without the library, so tests can
 * compare its output. assertRefused checks an exception's message.
 */
package com.melriria.merchant.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.junit.function.ThrowingRunnable;

/** Stand-in key files made by stubs/make-keys.sh, the one init of the JVM, and shared checks. */
final class Fixtures {

    static final String PASSWORD = "test-pass";
    static final File DIR = new File("target/test-keys");
    /**
     * This flag is guarded by the synchronized init, so the script runs only once even when
     * several test classes set up in one JVM.
     */
    private static boolean made;

    static synchronized void init() throws Exception {
        if (!made) {
            make(DIR);
            made = true;
        }
        // This runs on every call, even when the keys already exist, so a test that called init
        // with other arguments is reset to these files.
        Mobo360SignUtil.init(file(DIR, "merchant.pfx"), file(DIR, "platform.cer"), PASSWORD);
    }

    static void make(File dir) throws Exception {
        Process p = new ProcessBuilder("bash", "stubs/make-keys.sh", dir.getPath(), PASSWORD).inheritIO().start();
        // A non-zero exit code fails the calling setup before any key file is read.
        assertEquals(0, p.waitFor());
    }

    static String file(File dir, String name) {
        return new File(dir, name).getPath();
    }

    static String signWith(String pfx, String data) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pfx)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        Signature s = Signature.getInstance("MD5withRSA");
        // Uses the key under the first alias, with the store password also serving as the key
        // password.
        s.initSign((PrivateKey) ks.getKey(ks.aliases().nextElement(), PASSWORD.toCharArray()));
        s.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    static boolean verifyWith(String cer, String data, String signature) throws Exception {
        Signature s = Signature.getInstance("MD5withRSA");
        try (InputStream in = new FileInputStream(cer)) {
            s.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        s.update(data.getBytes("UTF-8"));
        // The signature must be Base64 text, as signWith returns; malformed text throws
        // IllegalArgumentException instead of returning false.
        return s.verify(Base64.getDecoder().decode(signature));
    }

    static void assertRefused(String message, ThrowingRunnable call) {
        // Any Exception subtype passes as long as its message is equal; a call that returns
        // normally fails the assertion.
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }
}
