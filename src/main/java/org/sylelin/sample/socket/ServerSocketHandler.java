/*
 * Serves one accepted connection: execute reads whatever request bytes have arrived, writes a
 * fixed 200 response, closes the socket and returns the text read. The constructor only records
 * and logs socket settings.
 */
package org.sylelin.sample.socket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

import org.apache.log4j.Logger;

public class ServerSocketHandler {

	public static final Logger log = Logger.getLogger(ServerSocketHandler.class);

	private Socket socket;

	private boolean isKeepAlive = false;
	private int bufferSize = 0;
	private String remoteAddress;

	public ServerSocketHandler(final Socket socket) {
		this.socket = socket;

		try {

			this.isKeepAlive = socket.getKeepAlive();
			this.bufferSize = socket.getReceiveBufferSize();
			this.remoteAddress = socket.getRemoteSocketAddress().toString();

			log.info("-------------------------------------------------------------------------------------");
			log.info(new StringBuilder("Socket KeepAlive: ").append(this.isKeepAlive).toString());
			log.info(new StringBuilder("Socket BufferSize: ").append(this.bufferSize).toString());
			log.info(new StringBuilder("Socket RemoteAddress: ").append(this.remoteAddress).toString());

		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public String execute() throws Exception {

		BufferedInputStream bis = null;
		OutputStream os = null;

		try {
			bis = new BufferedInputStream(socket.getInputStream());
			os = new PrintStream(socket.getOutputStream(), true, "ASCII");

			// receive request
			byte[] buffer = new byte[8192];
			int length = 0;
			int totalByte = 0;
			String data = null;

			// Reading one byte blocks until data arrives and fills the buffer; reset puts that
			// byte back, so available() then counts what is already buffered. If the client closed
			// first, read returns -1, nothing is read and null is returned.
			bis.mark(1);
			if (bis.read() != -1) {
				bis.reset();
			}

			int available = bis.available();
			log.info(new StringBuilder("available: ").append(available).toString());

			// Stops once the bytes read reach the count seen at the start; for example, with
			// available at 1200, one read of 1200 bytes ends the loop. Bytes sent after that
			// moment are not read.
			while (available > 0 && (length = bis.read(buffer, 0, buffer.length)) > -1) {

				totalByte += length;

				// Each chunk is decoded on its own with the platform default charset.
				String chunk = new String(buffer, 0, length);
				data = (data == null) ? chunk : data + chunk;

				if (totalByte >= available) {
					break;
				}
			}

			// send response
			sendResponsePacket(os, 200);

			log.info(new StringBuilder("Read data over from [").append(remoteAddress).append("] Socket.").toString());

			return data;

		} catch (Exception e) {
			this.release();
			throw e;

		} finally {

			if (bis != null) {
				try {
					bis.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Runs on success and failure alike; the socket is closed and nulled, so a handler
			// serves only one execute call.
			if (socket != null) {
				try {
					socket.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}

			log.info(new StringBuilder("closed [").append(remoteAddress).append("] socket.").toString());

			log.info("-------------------------------------------------------------------------------------\r\n\r\n");
		}
	}

	private void release() {
	}

	static final String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Response>000000</Response>\r\n";

	/**
	 * Writes a status line, Date, Content-Type and Content-Length headers, a blank line, then the
	 * fixed body; the status code is inserted, but the reason phrase is always OK.
	 */
	private void sendResponsePacket(final OutputStream os, final int status) throws IOException {

		// HTTP Response
		StringBuffer sb = new StringBuffer()
				.append("HTTP/1.1").append(' ').append(status + " OK").append(' ').append("\r\n");

		// HTTP Response Header
		sb.append("Date: ").append(new Date()).append("\r\n");
		sb.append("Content-Type: ").append("text/plain").append("\r\n");
		// Counts characters; the body is ASCII, so this equals its byte count.
		sb.append("Content-Length: ").append(body.length()).append("\r\n");
		sb.append("\r\n");

		// HTTP Response Body
		sb.append(body);

		os.write(sb.toString().getBytes());
		os.flush();

		log.debug("--------------------------------------------------------------------------------");
		log.debug(new StringBuilder("Response: ").append(sb.toString()).toString());
		log.debug("--------------------------------------------------------------------------------\r\n");
	}
}
