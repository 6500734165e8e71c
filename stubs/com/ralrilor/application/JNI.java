// Stand-in for the vendor's native library (a .so with native methods): the same static methods, doing the
// library's work in Java. getString and the push link talk TCP to the TMS stand-in at the given address
// (port: system property ralrilor.tms.port); the P2P, picture, video, recording, audio and access-point
// calls reach the doorbell stand-in (com.ralrilor.standin.Doorbell) in this process.
package com.ralrilor.application;

import com.ralrilor.standin.Doorbell;
import com.ralrilor.standin.TmsServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Does the vendor library's work in Java. getString opens a new TCP connection to the TMS server
 * for each request, while connectService keeps one shared socket in push that heartBeat, recvBuff
 * and closeSocket then use, so connectService must succeed first. The P2P, access-point and
 * picture calls pass straight to Doorbell. Doorbell pushes frames through frame; they reach the
 * callback context and are appended to the file that startRecord opened, until stopRecord writes
 * the sizes into its header.
 */
public class JNI {
    /** What the Audio* calls were last given. */
    public static volatile int audioSession = -1, audioMode, audioSend, audioMute;
    public static volatile boolean audioOn;
    static volatile Object ctx;
    static volatile Socket push;
    static RandomAccessFile rec;
    static int recW, recH, recFrames;

    static int port() { return Integer.getInteger("ralrilor.tms.port", 18800); }

    // ---- TMS ----

    public static String getString(String server, char cmd, String xml, int len) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(server, port()), 3000);
            s.setSoTimeout(10000);
            TmsServer.write(s.getOutputStream(), cmd, xml);
            return TmsServer.read(new DataInputStream(s.getInputStream()), null);
        } catch (Exception e) {
            return null;
        }
    }

    public static int initService() { return 0; }

    public static int connectService(String ip) {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(ip, port()), 3000);
            s.setSoTimeout(3000);
            push = s;
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int heartBeat(char cmd, String xml, int len) {
        try {
            TmsServer.write(push.getOutputStream(), cmd, xml);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** A message: its code goes into the passed Integer; "EAGAIN"/0 after 3 s of nothing; "ERROR"/-1 when the link is broken or closed. */
    public static String recvBuff(Integer code) {
        int[] c = {0};
        String text;
        try {
            text = TmsServer.read(new DataInputStream(push.getInputStream()), c);
        } catch (SocketTimeoutException e) {
            text = "EAGAIN";
        } catch (Exception e) {
            c[0] = -1;
            text = "ERROR";
        }
        try {
            Field f = Integer.class.getDeclaredField("value");
            f.setAccessible(true);
            f.setInt(code, c[0]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return text;
    }

    public static void closeSocket() {
        try { push.close(); } catch (Exception e) { }
    }

    // ---- P2P to the doorbell ----

    public static int P2Pinit(String initString) { return Doorbell.init(); }

    public static int P2PDeinit() { return Doorbell.deinit(); }

    public static int P2Pconnect(String did, int mode) { return Doorbell.connect(did, mode); }

    public static int P2PCheck(int session) { return Doorbell.check(session); }

    public static void P2PDisconnect(int session) { Doorbell.disconnect(session); }

    /** The doorbell stand-in answers each command at once, so no command is ever in flight to abort. */
    public static void pauseCmd() { }

    public static String cmdFromP2P(int session, int channel, int cmd, String data, int len) {
        return Doorbell.cmd(session, cmd, data);
    }

    public static byte[] cmdFromP2P0(int session, int channel, int cmd, String data, int len) {
        String r = Doorbell.cmd(session, cmd, data);
        return r == null ? null : r.getBytes(StandardCharsets.UTF_8);
    }

    public static int recvPicFromP2P(int session, int channel, ByteBuffer buf) { return Doorbell.recvPic(session, buf); }

    public static String peizhi0(char cmd, String data, int len) { return Doorbell.ap(cmd, data); }

    public static String peizhi(char cmd, byte[] data, int len) { return Doorbell.ap(cmd, new String(data, 0, len, StandardCharsets.UTF_8)); }

    public static int AudioStart(int session, int a, int b, int mode) {
        audioSession = session;
        audioMode = mode;
        audioOn = true;
        return 0;
    }

    public static int AudioSend(int session, int on) { audioSend = on; return 0; }

    public static int AudioMute(int session, int on) { audioMute = on; return 0; }

    public static int AudioStop() { audioOn = false; return 0; }

    // ---- video ----

    public static void PPPPSetCallbackContext(Object c) { ctx = c; }

    /** The doorbell stand-in hands over decoded YUV420 frames, so there is no decoder or encoder buffer to set up. */
    public static void DecodeInit() { }

    public static void DecodeRelease() { }

    public static void initVencBuf() { }

    /** Called by the doorbell stand-in for each frame: to ctx.VideoData(...) as the native decoder does, and into a recording. */
    public static void frame(String did, byte[] yuv, int w, int h, int n) {
        Object c = ctx;
        if (c != null) try {
            Method m = c.getClass().getDeclaredMethod("VideoData", String.class, byte[].class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
            m.setAccessible(true);
            m.invoke(c, did, yuv, 1, yuv.length, w, h, (int) (System.currentTimeMillis() / 1000), n, 0);
        } catch (ReflectiveOperationException e) { }
        synchronized (JNI.class) {
            if (rec != null && w == recW && h == recH) try {
                rec.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("00dc".getBytes()).putInt(yuv.length).array());
                rec.write(yuv);
                recFrames++;
            } catch (IOException e) { }
        }
    }

    public static void YUV4202RGB565(byte[] yuv, byte[] rgb, int w, int h) {
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
            int k = w * h + j / 2 * (w / 2) + i / 2;
            int y = 298 * ((yuv[j * w + i] & 255) - 16) + 128, u = (yuv[k] & 255) - 128, v = (yuv[k + w * h / 4] & 255) - 128;
            int p = clip(y + 409 * v >> 8) >> 3 << 11 | clip(y - 100 * u - 208 * v >> 8) >> 2 << 5 | clip(y + 516 * u >> 8) >> 3;
            rgb[2 * (j * w + i)] = (byte) p;
            rgb[2 * (j * w + i) + 1] = (byte) (p >> 8);
        }
    }

    static int clip(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

    // ---- recording: an AVI of raw I420 frames ----

    public static synchronized int startRecord(String path, int w, int h) {
        if (w <= 0 || h <= 0 || rec != null) return -1;
        int size = w * h * 3 / 2;
        ByteBuffer b = ByteBuffer.allocate(224).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(0).put("AVI LIST".getBytes()).putInt(192).put("hdrlavih".getBytes()).putInt(56)
         .putInt(200000).putInt(size * 5).putInt(0).putInt(0).putInt(0).putInt(0).putInt(1).putInt(size).putInt(w).putInt(h).putLong(0).putLong(0)
         .put("LIST".getBytes()).putInt(116).put("strlstrh".getBytes()).putInt(56).put("vidsI420".getBytes())
         .putInt(0).putInt(0).putInt(0).putInt(1).putInt(5).putInt(0).putInt(0).putInt(size).putInt(-1).putInt(0)
         .putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h)
         .put("strf".getBytes()).putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 12).put("I420".getBytes())
         .putInt(size).putLong(0).putLong(0).put("LIST".getBytes()).putInt(4).put("movi".getBytes());
        try {
            rec = new RandomAccessFile(path, "rw");
            rec.setLength(0);
            rec.write(b.array());
        } catch (IOException e) {
            rec = null;
            return -1;
        }
        recW = w;
        recH = h;
        recFrames = 0;
        return 0;
    }

    public static synchronized void stopRecord() {
        if (rec == null) return;
        try {
            long n = rec.length();
            int[][] patch = {{4, (int) n - 8}, {48, recFrames}, {140, recFrames}, {216, (int) n - 220}};
            for (int[] p : patch) {
                rec.seek(p[0]);
                rec.writeInt(Integer.reverseBytes(p[1]));
            }
            rec.close();
        } catch (IOException e) { }
        rec = null;
    }
}
