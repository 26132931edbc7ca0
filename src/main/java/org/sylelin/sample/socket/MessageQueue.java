/*
 * Buffers parsed HTTP requests per key until callers poll them. As a Spring bean it starts a
 * ServerSocket on socketPort when the context is set. Each packet arrives through onReceivedPacket
 * on the socket's consumer thread and is filed under a key derived from the request URI. Readers
 * take from a key's list by head, tail or all at once, and close stops the socket and empties the
 * map.
 */
package org.sylelin.sample.socket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.sylelin.sample.socket.http.HttpPacket;
import org.sylelin.sample.util.TextUtil;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MessageQueue implements ServerSocketListener, ApplicationContextAware {

	public static final Logger log = Logger.getLogger(MessageQueue.class);

	private ServerSocket serverSocket;

	/**
	 * The LinkedLists are not thread-safe, so every access to them goes through this instance's
	 * synchronized methods.
	 */
	private ConcurrentMap<String, LinkedList<HttpPacket>> messageQueue =
			new ConcurrentHashMap<String, LinkedList<HttpPacket>>();

	private int socketPort;
	private boolean isInited = false;

	void init(int port) {

		if (isInited) {
			log.info("It already inited...");
			return;
		}

		log.info(new StringBuilder("Init Port: ").append(port).toString());

		try {
			this.serverSocket = new ServerSocket(this, port);
		} catch (IOException e) {
			log.error("MessageQueue#init: ", e);
		}
	}

	/**
	 * Appends at the end to keep arrival order; the first packet for a key creates its list, and
	 * lists stay until close.
	 */
	private synchronized void putMessage(final String key, final HttpPacket msg) {

		if (messageQueue.containsKey(key)) {

			LinkedList<HttpPacket> queue = messageQueue.get(key);
			queue.add(msg);

		} else {

			LinkedList<HttpPacket> queue = new LinkedList<HttpPacket>();
			queue.add(msg);

			messageQueue.put(key, queue);
		}
	}

	public synchronized int getMessageCount(final String key) {

		LinkedList<HttpPacket> queue = messageQueue.get(key);

		return queue != null ? queue.size() : 0;
	}

	public synchronized HttpPacket getHeadMessage(final String key) {

		LinkedList<HttpPacket> queue = messageQueue.get(key);

		if (queue != null) {
			return queue.pollFirst();
		}

		return null;
	}

	/**
	 * Drains the list oldest first; returns an empty array when the key has a list with nothing
	 * waiting, and null when no packet ever arrived for it.
	 */
	public synchronized HttpPacket[] getAllMessage(final String key) {

		LinkedList<HttpPacket> queue = messageQueue.get(key);

		if (queue != null) {

			ArrayList<HttpPacket> packetList = new ArrayList<HttpPacket>();

			while (!queue.isEmpty()) {
				HttpPacket msg = queue.removeFirst();
				packetList.add(msg);
			}

			return packetList.toArray(new HttpPacket[packetList.size()]);
		}

		return null;
	}

	public synchronized HttpPacket getTailMessage(final String key) {

		LinkedList<HttpPacket> queue = messageQueue.get(key);

		if (queue != null) {
			return queue.pollLast();
		}

		return null;
	}

	@Override
	public void onReceivedPacket(final HttpPacket httpPacket) {
		String key = TextUtil.getURLPrefix(httpPacket.getHeader().getUri());
		putMessage(key, httpPacket);
	}

	public void close() {

		if (this.serverSocket != null) {
			this.serverSocket.close();
		}

		messageQueue.clear();
		isInited = false;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		log.debug(context.getId());

		// Spring calls this after bean properties are set, so socketPort is already in place;
		// isInited becomes true even if init logged a bind failure, so no second attempt follows.
		if (!this.isInited) {
			init(this.socketPort);
			this.isInited = true;
		}
	}

	public int getSocketPort() {
		return socketPort;
	}

	public void setSocketPort(int socketPort) {
		this.socketPort = socketPort;
	}

}
