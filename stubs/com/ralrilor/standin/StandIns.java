// Starts and stops the stand-ins on 127.0.0.1: the TMS server (TmsServer) and the simulated doorbells
// (Doorbell) with their LAN-search and smart-config listeners, and sets the system properties that JNI
// (ralrilor.tms.port), ConfigMulticast (ralrilor.multicast.host/port) and AddDeviceByLANActivity
// (ralrilor.lan.host) read; s3() adds the S3 stand-in.
package com.ralrilor.standin;

import java.io.IOException;

public class StandIns {
    public static TmsServer tms;

    /** Returns {TMS port, LAN-search port, smart-config port}. */
    public static synchronized int[] start() throws IOException {
        stop();
        System.setProperty("ralrilor.multicast.host", "127.0.0.1");
        System.setProperty("ralrilor.lan.host", "127.0.0.1");
        tms = new TmsServer();
        System.setProperty("ralrilor.tms.port", String.valueOf(tms.port()));
        Doorbell.load(System.getProperty("ralrilor.doorbells", "stubs/com/ralrilor/standin/doorbells.properties"), tms);
        Doorbell.listen(Integer.getInteger("ralrilor.lan.port", 16666), Integer.getInteger("ralrilor.multicast.port", 0),
                Integer.getInteger("ralrilor.config.reply.port", 6830));
        System.setProperty("ralrilor.multicast.port", String.valueOf(Doorbell.config.getLocalPort()));
        return new int[] {tms.port(), Doorbell.lan.getLocalPort(), Doorbell.config.getLocalPort()};
    }

    /** Starts S3 (once per JVM), empties its bucket and hands its settings out in the TMS's ';' reply. */
    public static synchronized S3 s3() throws IOException {
        S3 s = S3.get();
        s.clear();
        tms.s3.put("awsAccessKeyId", S3.ID);
        tms.s3.put("awsSecretAccessKey", S3.KEY);
        tms.s3.put("awsBucketName", S3.BUCKET);
        tms.s3.put("domainName", "127.0.0.1:" + s.port);
        tms.s3.put("region", "us-east-1");
        return s;
    }

    public static synchronized void stop() throws IOException {
        if (tms != null) tms.stop();
        tms = null;
        Doorbell.close();
    }
}
