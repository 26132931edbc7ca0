/*
 * Accepts TCP connections on a port and turns each one into an HttpPacket for a listener.
 * Construction binds the port and starts two threads. The producer blocks in accept and puts each
 * socket into a shared Queue. The consumer takes sockets from it one at a time, has a
 * ServerSocketHandler read and answer the request, parses the text and passes the packet to the
 * listener. close sets both stop flags, closes the queue and the listening socket, then interrupts
 * either thread still running.
 */
package org.sylelin.sample.socket;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.sylelin.sample.queue.Queue;
import org.sylelin.sample.socket.http.HttpPacket;

public class ServerSocket {

	public static final Logger log = Logger.getLogger(ServerSocket.class);

	private java.net.ServerSocket serverSocket;

	private final Queue socketQueue = new Queue();

	private boolean isProducterStop = false;
	private boolean isConsumerStop = false;

	private ServerSocketListener serverSocketListener;

	private Thread mConsumerThread;
	private Thread mProducterThread;

	public ServerSocket(final ServerSocketListener serverSocketListener, final int port) throws IOException {

		this.serverSocketListener = serverSocketListener;
		// Throws IOException if the port cannot be bound, before any thread starts.
		this.serverSocket = new java.net.ServerSocket(port);
		log.info(new StringBuilder("ServerSocket Local Address: ")
				.append(serverSocket.getInetAddress().getHostName()).toString());
		log.info(new StringBuilder("ServerSocket Listen: ").append(serverSocket.getLocalPort()).toString());
		log.info(new StringBuilder("ServerSocket Default Buffer: ")
				.append(serverSocket.getReceiveBufferSize()).toString());
		log.info(new StringBuilder("ServerSocket Default Timeout: ").append(serverSocket.getSoTimeout()).toString());

		this.mConsumerThread = new Thread(this.mConsumer);
		this.mConsumerThread.start();

		this.mProducterThread = new Thread(this.mProducter);
		this.mProducterThread.start();
	}

	private final Runnable mProducter = new Runnable() {

		@Override
		public void run() {
			Thread.currentThread().setName("mProducterThread");

			while (!isProducterStop) {

				try {

					final Socket socket = serverSocket.accept();
					log.info(new StringBuilder("mProducter Received Socket: ")
							.append(socket.getRemoteSocketAddress().toString()).toString());

					socketQueue.put(socket);

				} catch (Exception e) {
					log.error("mProducter", e);
				}
			}
		}
	};

	private final Runnable mConsumer = new Runnable() {

		@Override
		public void run() {
			Thread.currentThread().setName("mConsumerThread");

			while (!isConsumerStop) {
				try {
					final Socket socket = (Socket) socketQueue.get();
					// A null from the queue is skipped; connections are handled one at a time on
					// this thread, so a slow client holds up the rest.
					if (socket != null) {
						log.info(new StringBuilder("mConsumer Take Socket: ")
								.append(socket.getRemoteSocketAddress().toString()).toString());

						final ServerSocketHandler handler = new ServerSocketHandler(socket);

						final String packet = handler.execute();
						log.info(new StringBuilder(String.valueOf(packet)).append("\r\n\r\n").toString());

						final HttpPacket httpRequest = new HttpPacket(packet);
						if (serverSocketListener != null) {
							serverSocketListener.onReceivedPacket(httpRequest);
						}
					}
				} catch (Exception e) {
					log.error("mConsumer: ", e);
				}
			}
		}

	};

	public void close() {

		isProducterStop = true;
		isConsumerStop = true;
		socketQueue.close();

		try {
			serverSocket.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (this.mConsumerThread.isAlive()) {
			this.mConsumerThread.interrupt();
		}

		if (this.mProducterThread.isAlive()) {
			this.mProducterThread.interrupt();
		}
	}
}
