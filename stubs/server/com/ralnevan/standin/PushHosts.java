/*
 * Stand-in for the hosts of the game's push poll (https://poll.<cookie domain>, the settings' web host) and
 * push statistics (the fixed host of NotificationCountRecord): the JDK's hosts file (jdk.net.hosts.file, set for
 * the test JVM) maps them to a loopback address of this machine, where the stand-in server answers them, the
 * poll over HTTPS with a certificate made now, which this JVM is told to trust; nothing is kept.
 */
package com.ralnevan.standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class PushHosts {

    static final String POLL_HOST = "poll.localhost";
    static final String STATISTIC_HOST = "platform.example";
    private static final String PASSWORD = "stand-in";

    private HttpServer https, http;

    /** Serves the poll (443) and statistics (80) hosts for the app on this port; null without a hosts file. */
    static PushHosts start(int port, HttpHandler handler, Executor executor) throws IOException {
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile == null) return null;
        // one address per app port, so that runs for other ports serve theirs at the same time
        String address = "127.1." + (port >> 8 & 255) + "." + (port & 255);
        Files.write(Paths.get(hostsFile), ("127.0.0.1 localhost\n" + address + " " + POLL_HOST + " " + STATISTIC_HOST + "\n")
                .getBytes(StandardCharsets.UTF_8));
        PushHosts h = new PushHosts();
        try {
            File keys = certificate();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            h.https = s;
            // the app's HTTPS clients trust the stand-in's certificate because this JVM is told to
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("poll", store.getCertificate("poll"));
            File trust = tempFile();
            try (OutputStream out = new FileOutputStream(trust)) {
                trusted.store(out, PASSWORD.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stand-in certificate", e);
        }
        h.http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        for (HttpServer s : new HttpServer[] {h.https, h.http}) {
            s.setExecutor(executor);
            s.createContext("/", handler);
            s.start();
        }
        return h;
    }

    /** A self-signed certificate for the poll host, made by the JDK's keytool into a file deleted at exit. */
    private static File certificate() throws Exception {
        File keys = tempFile();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-alias", "poll", "-keyalg", "EC", "-validity", "2", "-dname", "CN=" + POLL_HOST,
                "-ext", "SAN=dns:" + POLL_HOST).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + output);
        return keys;
    }

    private static File tempFile() throws IOException {
        File f = File.createTempFile("stand-in", ".p12");
        f.delete();
        f.deleteOnExit();
        return f;
    }

    void stop() {
        https.stop(0);
        http.stop(0);
    }
}
