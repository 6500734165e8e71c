// Stand-in for the doorbell device: simulated doorbells read from a settings file, answering the app's
// P2P commands (reached in-process through JNI), sending YUV420 video while video is on, answering the
// LAN search (UDP, then TCP back) and the Wi-Fi set-up (smart-config UDP and access point), and telling
// the TMS stand-in of rings, motion, low battery and anti-theft alarms.
package com.ralrilor.standin;

import com.ralrilor.application.JNI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Doorbell {
    /** The doorbells by id, and the id of the one in set-up mode (its access point and smart config). */
    public static final Map<String, Doorbell> all = new LinkedHashMap<>();
    public static volatile String setup;
    static TmsServer tms;
    static volatile boolean inited;
    static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    static final AtomicInteger next = new AtomicInteger(1);
    static DatagramSocket lan, config;
    static final List<Thread> listeners = new CopyOnWriteArrayList<>();

    /** Settings and state: id, check, did, key, type, name, online, lock, card, pir, net, version, battery,
     *  sd, free, total, ssid, pwd, tms, wifi ("ssid:rssi,..."), color ("r,g,b"), unlocked. */
    public final Map<String, String> s = new ConcurrentHashMap<>();
    /** SD card: "folder/file" */
    public final List<String> pics = new CopyOnWriteArrayList<>();
    volatile int watcher;

    static class Session {
        final Doorbell d;
        volatile boolean video, audio;
        volatile byte[] pic;
        Session(Doorbell d) { this.d = d; }
    }

    public static void load(String path, TmsServer t) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) { p.load(r); }
        tms = t;
        all.clear();
        sessions.clear();
        inited = false;
        t.latest = p.getProperty("firmware", "");
        setup = p.getProperty("setup");
        for (String id : p.getProperty("doorbells").split(",")) {
            Doorbell d = new Doorbell();
            d.s.put("id", id);
            for (String k : p.stringPropertyNames()) if (k.startsWith(id + ".")) d.s.put(k.substring(id.length() + 1), p.getProperty(k));
            for (String f : Objects.toString(d.s.remove("pics"), "").split(",")) if (!f.isEmpty()) d.pics.add(f);
            all.put(id, d);
            Map<String, String> r = new ConcurrentHashMap<>();
            for (String k : new String[] {"id", "check", "did", "key", "type", "name", "version", "online", "push", "cloud"}) r.put(k, d.s.get(k));
            r.put("answer", "0");
            t.devs.put(id, r);
        }
    }

    /** Starts the LAN-search and smart-config listeners on 127.0.0.1. */
    static void listen(int lanPort, int configPort, int replyPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        lan = new DatagramSocket(lanPort, lo);
        config = new DatagramSocket(configPort, lo);
        receive(lan, p -> {
            int port = Integer.parseInt(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim());
            for (Doorbell d : all.values()) if (d.on()) try (Socket c = new Socket(p.getAddress(), port)) {
                c.getOutputStream().write(d.ident().getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) { }
        });
        receive(config, p -> {
            Doorbell d = setup == null ? null : all.get(setup);
            String[] a = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n", 2);
            if (d == null || a.length < 2 || a[1].length() < 8) return;
            d.join(a[0], a[1].substring(8), ip(a[1].substring(0, 8)));
            try {
                byte[] h = {6, 100, 4, 24, 76, 75, 3, 1, 0}, id = d.ident().getBytes(StandardCharsets.US_ASCII);
                config.send(new DatagramPacket(h, h.length, p.getAddress(), replyPort));
                config.send(new DatagramPacket(id, id.length, p.getAddress(), replyPort));
            } catch (IOException e) { }
        });
    }

    static void receive(DatagramSocket so, Consumer<DatagramPacket> f) {
        Thread t = new Thread(() -> {
            while (!so.isClosed()) try {
                DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                so.receive(p);
                f.accept(p);
            } catch (Exception e) { }
        });
        listeners.add(t);
        t.start();
    }

    static String ip(String hex) {
        long n = Long.parseLong(hex, 16);
        return (n >> 24 & 255) + "." + (n >> 16 & 255) + "." + (n >> 8 & 255) + "." + (n & 255);
    }

    static void close() {
        if (lan != null) lan.close();
        if (config != null) config.close();
        // A socket closed while its listener waits in receive frees its port only when that wait ends.
        for (Thread t : listeners) try { t.join(5000); } catch (InterruptedException e) { }
        listeners.clear();
        sessions.clear();
    }

    public static Doorbell get(String id) { return all.get(id); }

    public boolean on() { return "1".equals(s.get("online")); }

    String ident() { return s.get("id") + s.get("check"); }

    /** Changes a setting; online and version are also what the TMS knows of this doorbell. */
    public void set(String k, String v) {
        s.put(k, v);
        if (k.equals("online") || k.equals("version")) tms.devs.get(s.get("id")).put(k, v);
    }

    void join(String ssid, String pwd, String tmsIp) {
        s.put("ssid", ssid);
        s.put("pwd", pwd);
        if (tmsIp != null) s.put("tms", tmsIp);
        set("online", "1");
    }

    public static void press(String id) { all.get(id).event(50, ""); }
    public static void motion(String id) { all.get(id).event(57, "IR"); }
    public static void lowBattery(String id) { all.get(id).event(56, null); }
    public static void antiTheft(String id) { all.get(id).event(58, "THEFT"); }

    /** Takes three pictures to the SD card (not for low battery), uploads those of calls and motion to S3
     *  when its cloud pictures are on and S3 runs, and tells the TMS. */
    void event(int code, String folder) {
        if (!on()) return;
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        if (folder != null) for (int i = 1; i <= 3; i++) pics.add(pic(folder, time, i));
        if (code != 58 && folder != null && S3.running != null && "1".equals(tms.devs.get(s.get("id")).get("cloud"))) try {
            upload(folder, time);
        } catch (IOException e) { }
        tms.event(s.get("id"), code, s.get("battery"), time);
    }

    /** Puts the three pictures of an event at time (yyyyMMddHHmmss) into S3 as <id>/<folder><yyyyMMdd>/<HHmmss>0N.jpg
     *  (folder "" for a call, "IR" for motion). */
    public void upload(String folder, String time) throws IOException {
        for (int i = 1; i <= 3; i++) S3.get().put(s.get("id") + "/" + pic(folder, time, i), jpeg((time + i).hashCode()));
    }

    /** The i-th picture of an event at time (yyyyMMddHHmmss): <folder><yyyyMMdd>/<HHmmss>0i.jpg */
    static String pic(String folder, String time, int i) {
        return folder + time.substring(0, 8) + "/" + time.substring(8) + "0" + i + ".jpg";
    }

    // ---- P2P, through JNI ----

    public static int init() {
        if (inited) return -2;
        inited = true;
        return 0;
    }

    public static int deinit() {
        for (Integer n : sessions.keySet()) disconnect(n);
        inited = false;
        return 0;
    }

    /** mode 7: a session (> 0) when online; other modes: 0 when online. -1 not initialised, -6 offline or unknown. */
    public static int connect(String did, int mode) {
        if (!inited) return -1;
        for (Doorbell d : all.values()) if (d.s.get("did").equals(did) && d.on()) {
            if (mode != 7) return 0;
            int n = next.getAndIncrement();
            sessions.put(n, new Session(d));
            return n;
        }
        return -6;
    }

    public static int check(int session) {
        Session x = sessions.get(session);
        return x == null ? -11 : x.d.on() ? 0 : -13;
    }

    public static void disconnect(int session) {
        Session x = sessions.remove(session);
        if (x != null && x.d.watcher == session) x.d.answered(0);
    }

    /** Drops this doorbell's P2P sessions (as a restart does); their checks then fail. */
    public void drop() { sessions.forEach((n, x) -> { if (x.d == this) disconnect(n); }); }

    /** Another phone's session is answering. */
    boolean busy(int session) { return watcher != 0 && watcher != session && sessions.containsKey(watcher); }

    void answered(int session) {
        watcher = session;
        tms.devs.get(s.get("id")).put("answer", session == 0 ? "0" : "1");
    }

    public static int recvPic(int session, ByteBuffer buf) {
        Session x = sessions.get(session);
        byte[] p = x == null ? null : x.pic;
        if (p == null || p.length > buf.capacity()) return -1;
        x.pic = null;
        buf.put(0, p);
        return p.length;
    }

    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    public static String cmd(int session, int cmd, String data) {
        Session x = sessions.get(session);
        if (x == null || !x.d.on()) return null;
        Doorbell d = x.d;
        Map<String, String> s = d.s;
        boolean xml = data.equals("2");
        switch (cmd) {
            case 0x35: return s.get("version");
            case 0x30:
                if (!x.video) { x.video = true; d.video(x, session); }
                return "1";
            case 0x31: x.audio = true; return "1";
            case 0x29: x.video = false; return "1";
            case 0x32: x.audio = false; return "1";
            case 0x49:
                return xml ? XML + "<RES><bat>" + s.get("battery") + "</bat><locknum>" + s.get("lock") + "</locknum><SD>" + s.get("sd")
                        + "</SD><ssid>" + s.get("ssid") + "</ssid></RES>"
                        : s.get("battery") + "#" + s.get("lock") + "#" + s.get("sd") + "#" + s.get("ssid");
            case 0x61:
                if (d.busy(session)) return "0";
                d.answered(session);
                return "1";
            case 0x68:
                return XML + "<RES><talk>" + (d.busy(session) ? 1 : 0) + "</talk></RES>";
            case 0x56:
                if ((Integer.parseInt(s.get("lock")) & (data.equals("1") ? 1 : 2)) == 0) return "0";
                s.put("unlocked", data);
                return "1";
            case 0x34:
                if (tms.latest.compareTo(s.get("version")) <= 0) return "0";
                d.set("version", tms.latest);
                return "1";
            case 0x63:
            case 0x50:
                String more = cmd == 0x50 ? "" : "#" + s.get("version") + "#" + s.get("free") + "#" + s.get("total");
                if (!xml) return s.get("lock") + "#" + s.get("card") + "#" + s.get("pir") + "#" + s.get("net") + more;
                return XML + "<RES><locknum>" + s.get("lock") + "</locknum><autodel>" + s.get("card") + "</autodel><pir>" + s.get("pir")
                        + "</pir><net>" + s.get("net") + "</net>" + (cmd == 0x50 ? "" : "<version>" + s.get("version") + "</version><free>"
                        + s.get("free") + "</free><total>" + s.get("total") + "</total>") + "</RES>";
            case 0x57: s.put("card", data); return "1";
            case 0x55: s.put("lock", data); return "1";
            case 0x51: s.put("pir", data); return "1";
            case 0x39:
                x.pic = d.jpeg((int) System.nanoTime());
                return "1";
            case 0x40:
                StringBuilder b = new StringBuilder(XML + "<RES>");
                d.pics.stream().filter(f -> f.startsWith(data + "/")).sorted().forEach(f -> b.append("<fn>").append(f.substring(data.length() + 1)).append("</fn>"));
                return b.append("</RES>").toString();
            case 0x41:
                boolean has = d.pics.contains(data);
                if (has) x.pic = d.jpeg(data.hashCode());
                return XML + "<RES><Result>" + (has ? 0 : 1) + "</Result></RES>";
            case 0x58:
                StringBuilder w = new StringBuilder("<LIST>");
                for (String n : s.get("wifi").split(",")) if (n.contains(":"))
                    w.append("<NET><SSID>").append(n, 0, n.lastIndexOf(':')).append("</SSID><RSSI>").append(n.substring(n.lastIndexOf(':') + 1)).append("</RSSI></NET>");
                return w.append("</LIST>").toString();
            case 0x64: // read as XML: a request that is not well-formed sets nothing
                Document req;
                try { req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(data))); }
                catch (Exception e) { return XML + "<RES><result>0</result></RES>"; }
                String ssid = req.getElementsByTagName("ssid").item(0).getTextContent();
                if (ssid.isEmpty()) return XML + "<RES><result>0</result></RES>";
                d.join(ssid, req.getElementsByTagName("pwd").item(0).getTextContent(), null);
                return XML + "<RES><result>1</result></RES>";
            case 0x59: s.put("newssid", data); return "1";
            case 0x60: d.join(s.getOrDefault("newssid", s.get("ssid")), data, null); return "1";
            default: return null;
        }
    }

    /** Access-point set-up (JNI.peizhi*): 0xF3 TMS address, 0xF5 SSID, 0xF4 password; 0xF4 answers the id. */
    public static String ap(int cmd, String v) {
        Doorbell d = setup == null ? null : all.get(setup);
        if (d == null) return null;
        switch (cmd) {
            case 0xF3: d.s.put("tms", v); return "1";
            case 0xF5: d.s.put("newssid", v); return "1";
            case 0xF4: d.join(d.s.getOrDefault("newssid", ""), v, null); return d.ident();
            default: return null;
        }
    }

    int[] rgb() {
        String[] c = s.get("color").split(",");
        return new int[] {Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim())};
    }

    /** A 320x240 JPEG in the doorbell's colour with a light square placed by seed. */
    byte[] jpeg(int seed) {
        int[] c = rgb();
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        int sx = Math.floorMod(seed, 280), sy = Math.floorMod(seed >> 8, 200);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++)
            img.setRGB(x, y, x >= sx && x < sx + 40 && y >= sy && y < sy + 40 ? 0xF0F0F0 : c[0] << 16 | c[1] << 8 | c[2]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "jpg", out); } catch (IOException e) { return null; }
        return out.toByteArray();
    }

    /** A YUV420 (I420) frame in the doorbell's colour with a light bar that moves with n. */
    byte[] yuv(int w, int h, int n) {
        int[] c = rgb();
        byte[] f = new byte[w * h * 3 / 2];
        int y = (66 * c[0] + 129 * c[1] + 25 * c[2] + 128 >> 8) + 16;
        int u = (-38 * c[0] - 74 * c[1] + 112 * c[2] + 128 >> 8) + 128, v = (112 * c[0] - 94 * c[1] - 18 * c[2] + 128 >> 8) + 128;
        int bar = n * 8 % w;
        for (int i = 0; i < w * h; i++) f[i] = (byte) (i % w >= bar && i % w < bar + 16 ? 235 : y);
        for (int i = w * h; i < f.length; i++) f[i] = (byte) (i < w * h * 5 / 4 ? u : v);
        return f;
    }

    /** Sends frames (5 a second) to JNI's callback context while video is on for this session. */
    void video(Session x, int session) {
        new Thread(() -> {
            for (int n = 0; x.video && sessions.get(session) == x && on(); n++) {
                JNI.frame(s.get("did"), yuv(320, 240, n), 320, 240, n);
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            }
        }).start();
    }
}
