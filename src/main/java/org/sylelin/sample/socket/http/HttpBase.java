/*
 * Splits raw HTTP text at the first blank line, with the header before it and the body after;
 * without one, both parts are empty.
 */
package org.sylelin.sample.socket.http;

public abstract class HttpBase {

	protected final String getHeader(final String packet) {

		int p = packet.indexOf("\r\n\r\n");

		if (p > -1) {
			return packet.substring(0, p);
		}
		return "";
	}

	protected final String getBody(final String packet) {

		int p = packet.indexOf("\r\n\r\n");

		if (p > -1) {
			return packet.substring(p + 4);
		}

		return "";
	}

}
