/*
 * Holds the text after the header's blank line; released drops it, after which getOrginBody
 * returns null.
 */
package org.sylelin.sample.socket.http;

import org.apache.log4j.Logger;

public class HttpBody {

	public static final Logger log = Logger.getLogger(HttpBody.class);

	private String orginBody;

	public HttpBody(String body) {
		this.orginBody = body;
	}

	public String getOrginBody() {
		return this.orginBody;
	}

	public void released() {
		this.orginBody = null;
	}
}
