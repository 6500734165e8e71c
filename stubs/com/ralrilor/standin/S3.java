// Stand-in for Amazon S3: hands on to s3proxy (org.gaul:s3proxy, an S3-compatible server on the test
// class path), run in a child JVM on https://127.0.0.1:<port> with an in-memory blobstore and no
// authorization, so the app's signed requests and its plain picture GETs both pass. Its HTTPS key is
// the key store the build makes, the same file the test JVM trusts (javax.net.ssl.trustStore and
// trustStorePassword). Holds one bucket; the doorbells upload their pictures into it.
package com.ralrilor.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3 {
    public static final String BUCKET = "doorbell-pictures", ID = "AKIALOCALSTANDIN", KEY = "localstandinsecret";
    static S3 running;
    public final int port;

    S3(int port) { this.port = port; }

    /** The running server, started on first use and kept for the life of this JVM. */
    public static synchronized S3 get() throws IOException {
        if (running != null) return running;
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String ks = System.getProperty("javax.net.ssl.trustStore");
        File props = new File(new File(ks).getParentFile(), "s3proxy-" + port + ".properties");
        Files.writeString(props.toPath(), "s3proxy.secure-endpoint=https://127.0.0.1:" + port + "\ns3proxy.authorization=none\n"
                + "s3proxy.keystore-path=" + ks + "\ns3proxy.keystore-password=" + System.getProperty("javax.net.ssl.trustStorePassword")
                + "\njclouds.provider=transient\njclouds.identity=" + ID + "\njclouds.credential=" + KEY + "\n");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), S3.class.getName(), "--properties", props.getPath())
                .redirectErrorStream(true).redirectOutput(new File(props.getPath() + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        S3 s3 = new S3(port);
        for (int i = 0; ; i++) try {
            s3.request("PUT", "", null);
            break;
        } catch (IOException e) {
            if (i == 300 || !p.isAlive()) throw e;
            try { Thread.sleep(100); } catch (InterruptedException x) { throw e; }
        }
        return running = s3;
    }

    /** In the child JVM: starts s3proxy with the given arguments and ends when the parent closes our input. */
    public static void main(String[] args) throws Exception {
        Class.forName("org.gaul.s3proxy.Main").getMethod("main", String[].class).invoke(null, (Object) args);
        while (System.in.read() >= 0) { }
        System.exit(0);
    }

    /** One request to key in the bucket ("" for the bucket itself); returns the answer's body. */
    byte[] request(String method, String key, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/" + BUCKET + "/" + key).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
        }
        if (c.getResponseCode() / 100 != 2) throw new IOException(method + " " + key + ": " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    public void put(String key, byte[] data) throws IOException { request("PUT", key, data); }

    /** The keys under prefix, in key order. */
    public List<String> keys(String prefix) throws IOException {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("<Key>(.*?)</Key>").matcher(new String(request("GET", "?prefix=" + prefix, null), "UTF-8"));
        while (m.find()) out.add(m.group(1));
        return out;
    }

    /** Empties the bucket. */
    public void clear() throws IOException {
        for (String k : keys("")) request("DELETE", k, null);
    }
}
