// Stand-in for the vendor's "TMS" cloud server: a TCP server on 127.0.0.1 that keeps doorbells, the
// phones (tokens) that added them, their push links and the S3 settings in memory, answers the app's
// requests (PROTOCOL.md) from that state and pushes doorbell events to the bound phones.
// Wire framing, shared with JNI: int code, int length, UTF-8 text (big-endian). Requests carry the
// command character as code; replies carry 0; push messages carry the message code.
package com.ralrilor.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TmsServer {
    /** devId -> record: id, check, did, key, type, name, version, online, push, cloud, answer, pushIP, utc */
    public final Map<String, Map<String, String>> devs = new ConcurrentHashMap<>();
    /** token -> (devId -> name the phone gave it) */
    public final Map<String, Map<String, String>> binds = new ConcurrentHashMap<>();
    /** token -> its push link */
    public final Map<String, OutputStream> links = new ConcurrentHashMap<>();
    /** imei -> "token|type|tokenType" from 0x92; shares from 0x8D */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>(), shares = new ConcurrentHashMap<>();
    /** awsAccessKeyId, awsSecretAccessKey, awsBucketName, domainName, region: set by whoever starts S3 */
    public final Map<String, String> s3 = new ConcurrentHashMap<>();
    public volatile String latest = "";
    final ServerSocket server;
    final Set<Socket> open = ConcurrentHashMap.newKeySet();

    public TmsServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) try {
                Socket s = server.accept();
                open.add(s);
                new Thread(() -> serve(s)).start();
            } catch (IOException e) { }
        }).start();
    }

    public int port() { return server.getLocalPort(); }

    public void stop() throws IOException {
        server.close();
        for (Socket s : open) s.close();
    }

    public static void write(OutputStream out, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        synchronized (out) { out.write(ByteBuffer.allocate(8 + b.length).putInt(code).putInt(b.length).put(b).array()); out.flush(); }
    }

    /** Reads one frame; its code goes to code[0] when code is given. */
    public static String read(DataInputStream in, int[] code) throws IOException {
        int c = in.readInt();
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        if (code != null) code[0] = c;
        return new String(b, StandardCharsets.UTF_8);
    }

    void serve(Socket s) {
        OutputStream out = null;
        try (Socket so = s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            int[] c = new int[1];
            while (true) {
                String xml = read(in, c);
                if (c[0] == '.') { // heartbeat on the push link
                    links.put(v(xml, "token"), out);
                    write(out, 46, res(0, ""));
                } else write(out, 0, answer((char) c[0], xml, s.getLocalAddress().getHostAddress()));
            }
        } catch (IOException e) {
            if (out != null) links.values().remove(out);
        }
        open.remove(s);
    }

    static String v(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        // The text of an XML element: the escapes the app writes read back as their characters.
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&") : "";
    }

    static String res(int r, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RES><result>" + r + "</result>" + body + "</RES>";
    }

    static String gb(String s) {
        try { return URLEncoder.encode(s, "GB2312"); } catch (IOException e) { return s; }
    }

    synchronized String answer(char cmd, String xml, String host) {
        String token = v(xml, "token"), id = v(xml, "devId");
        Map<String, String> d = devs.get(id.length() > 16 ? id.substring(0, 16) : id);
        Map<String, String> mine = binds.getOrDefault(token, new LinkedHashMap<>());
        switch (cmd) {
            case '$':
                if (token.isEmpty()) return res(1, "");
                StringBuilder b = new StringBuilder();
                for (Map.Entry<String, String> e : mine.entrySet()) {
                    Map<String, String> x = devs.get(e.getKey());
                    b.append("<dev><devId>").append(x.get("id")).append("</devId><devName>").append(gb(e.getValue()))
                     .append("</devName><devDID>").append(x.get("did")).append("</devDID><devType>").append(x.get("type"))
                     .append("</devType><bind>1</bind><gateway>0</gateway><devStatus>").append(x.get("online"))
                     .append("</devStatus><devKey>").append(x.get("key")).append("</devKey><check>").append(x.get("check"))
                     .append("</check><bPicture>").append(x.get("cloud")).append("</bPicture><version>").append(x.get("version"))
                     .append("</version></dev>");
                }
                return res(0, b.toString());
            case '&':
                if (d == null || token.isEmpty() || id.length() > 16 && !id.substring(16).equals(d.get("check"))) return res(1, "");
                if (!d.get("key").equals(v(xml, "devKey"))) return res(3, "");
                if (mine.containsKey(d.get("id"))) return res(2, "");
                binds.computeIfAbsent(token, t -> new LinkedHashMap<>()).put(d.get("id"), d.get("name"));
                return res(0, "");
            case ' ':
                return res(0, "<serverIP><ip>" + host + "</ip></serverIP>");
            case '+':
                if (d == null) return res(1, "");
                d.put("pushIP", v(xml, "pushIP"));
                return res(0, "");
            case '*':
                binds.remove(token);
                return res(0, "");
            case '\'':
                return res(mine.remove(id) != null ? 0 : 1, "");
            case '%':
                if (d == null) return res(1, "");
                if (!mine.containsKey(id)) return res(2, "");
                if (!d.get("key").equals(v(xml, "devKeyOld"))) return res(3, "");
                d.put("key", v(xml, "devKeyNew"));
                return res(0, "");
            case ',':
                return d == null ? res(1, "") : res(0, "<devKey>" + d.get("key") + "</devKey>");
            case '(':
            case 0xA8:
                if (d == null || !mine.containsKey(id)) return res(1, "");
                d.put(cmd == '(' ? "push" : "cloud", v(xml, cmd == '(' ? "bPush" : "bPIC"));
                return res(0, "");
            case 0xA9:
                return d == null ? res(1, "") : res(0, "<bAnswer>" + d.get("answer") + "</bAnswer>");
            case '5':
                return d == null || latest.isEmpty() ? res(1, "") : res(0, "<version>" + latest + "</version>");
            case ';':
                if (d == null || s3.size() < 5) return res(1, "");
                return res(0, "<awsAccessKeyId>" + s3.get("awsAccessKeyId") + "</awsAccessKeyId><awsSecretAccessKey>AWS4"
                        + s3.get("awsSecretAccessKey") + "</awsSecretAccessKey><awsBucketName>" + s3.get("awsBucketName")
                        + "</awsBucketName><domainName>" + s3.get("domainName") + "</domainName><region>" + s3.get("region") + "</region>");
            case 0x92:
                pushTokens.put(v(xml, "imei"), token + "|" + v(xml, "type") + "|" + v(xml, "tokenType"));
                return res(0, "");
            case 0x9B:
                if (d == null) return res(1, "");
                d.put("utc", v(xml, "utc"));
                return res(0, "");
            case 0x8D:
                shares.put(v(xml, "userId") + "|" + v(xml, "askAccount") + "|" + id, v(xml, "result"));
                return res(0, "");
            default:
                return res(1, "");
        }
    }

    /** A doorbell event at time (yyyyMMddHHmmss): 50 ring, 57 motion, 56 low battery, 58 anti-theft; pushed to the bound phones. */
    public synchronized void event(String id, int code, String battery, String time) {
        Map<String, String> d = devs.get(id);
        if (code == 50) d.put("answer", "0");
        if (!"1".equals(d.get("push"))) return;
        for (Map.Entry<String, Map<String, String>> e : binds.entrySet()) {
            String name = e.getValue().get(id);
            OutputStream out = links.get(e.getKey());
            if (name == null || out == null) continue;
            String body = "<devName>" + gb(name) + "</devName><devId>" + id + "</devId>" + (code == 56
                    ? "<devBattery>" + battery + "</devBattery>"
                    : "<devDID>" + d.get("did") + "</devDID><devType>" + d.get("type") + "</devType>" + (code == 50 ? "<event>call</event>" : ""))
                    + "<time>" + time + "</time>";
            String root = code == 58 ? "antitheft" : "MSG";
            try {
                write(out, code, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + body + "</" + root + ">");
            } catch (IOException x) {
                links.remove(e.getKey());
            }
        }
    }
}
