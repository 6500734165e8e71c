/*
 * The payload is built once in the constructor. Each startConfig call opens a new socket, sends
 * one datagram and closes it, so callers repeat the call to send again.
 */
package com.ralrilor.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

/**
 * 一键配网：每次startConfig()向组播地址发送一个UDP包，内容为 "ssid\npwd"（UTF-8）。
 * 组播地址和端口取系统属性 ralrilor.multicast.host（默认239.255.76.67）和
 * ralrilor.multicast.port（默认7681）。
 */
public class ConfigMulticast {

	private byte[] data;

	public ConfigMulticast(String ssid, String pwd, int two, int three, int four) {
		data = (ssid + "\n" + pwd).getBytes(StandardCharsets.UTF_8);
	}

	public void startConfig() {
		MulticastSocket socket = null;
		try {
			InetAddress group = InetAddress.getByName(System.getProperty("ralrilor.multicast.host", "239.255.76.67"));
			// Integer.getInteger falls back to the default when the property is missing or not a
			// number.
			int port = Integer.getInteger("ralrilor.multicast.port", 7681);
			socket = new MulticastSocket();
			// A time-to-live of 1 keeps the packet on the local network segment; routers do not
			// forward it.
			socket.setTimeToLive(1);
			socket.send(new DatagramPacket(data, data.length, group, port));
		} catch (IOException e) {
			// A failed lookup or send is only printed; the caller gets no error.
			e.printStackTrace();
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
