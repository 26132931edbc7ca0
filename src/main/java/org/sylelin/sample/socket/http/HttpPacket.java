/*
 * Splits raw request text into header and body, parses the header, and always marks it as a
 * request.
 */
package org.sylelin.sample.socket.http;

public class HttpPacket extends HttpBase {

	private HttpHeader header;

	private HttpBody body;

	public HttpPacket(final String packet) {
		this.header = new HttpHeader(getHeader(packet));
		this.header.setHttpType(HttpHeader.HttpType.HTTP_REQUEST);
		this.body = new HttpBody(getBody(packet));
	}

	public HttpBody getBody() {
		return body;
	}

	public HttpHeader getHeader() {
		return header;
	}
}
