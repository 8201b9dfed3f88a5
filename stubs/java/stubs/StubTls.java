/*
 * Stand-in TLS set-up for the stand-in servers: makes a self-signed certificate for 127.0.0.1 with
 * the JDK's keytool and makes this JVM's default trust store accept it, so that the SDK's own
 * HTTPS clients reach the stand-ins unchanged.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubTls {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static SSLContext context;

    private StubTls() {
    }

    /** The server side's context; on the first call the JVM's trust store is pointed at the certificate. */
    public static synchronized SSLContext serverContext() throws Exception {
        if (context != null)
            return context;
        final File dir = File.createTempFile("stubtls", "");
        dir.delete();
        dir.mkdirs();
        final File keys = new File(dir, "keys.p12"), cert = new File(dir, "stub.cer"), trust = new File(dir, "trust.p12");
        final String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
            "-keystore", keys.getPath(), "-storepass", new String(PASSWORD));
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD),
            "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
            "-keystore", trust.getPath(), "-storepass", new String(PASSWORD));
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        context = ctx;
        return ctx;
    }

    private static void run(String... cmd) throws Exception {
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + String.join(" ", cmd));
    }
}
