/*
 * Parses the header block of an HTTP request. The first line gives method, URI and protocol. Query
 * parameters are cut from the URI into the same map as the header lines that follow, which are
 * read as name and value around the first colon. getParameter looks names up in that map, and
 * getAction returns the last URI path segment.
 */
package org.sylelin.sample.socket.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.sylelin.sample.util.TextUtil;

public class HttpHeader {

	public enum HttpType {
		HTTP_REQUEST,
		HTTP_RESPONSE,
	};

	public static final Logger log = Logger.getLogger(HttpHeader.class);

	private HttpType httpType = HttpType.HTTP_REQUEST;

	private HashMap<String, String> headerMap = new HashMap<String, String>();

	private String uri;

	private String status;

	private String method;

	private String protocol;

	/**
	 * The text is encoded with the platform default charset and decoded with it again.
	 */
	public HttpHeader(final String header) {

		parseHeader(header.getBytes());
	}

	/**
	 * Text after the last slash of the query-free URI, for example "send" for "/api/send"; empty
	 * when no request line was parsed.
	 */
	public String getAction() {

		if (this.httpType == HttpType.HTTP_RESPONSE) {
			throw new IllegalStateException("Http response invoked this method is invalid.");
		}

		return (this.uri == null) ? "" : this.uri.substring(this.uri.lastIndexOf("/") + 1);
	}

	private void parseHeader(byte[] data) {

		BufferedReader reader = null;

		try {

			log.info(new StringBuilder("Header: ").append(new String(data, 0, data.length)).append("\r\n").toString());
			reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));

			try {

				while (true) {

					// Request line first, then header lines
					String line = reader.readLine();
					if (line == null || line.equals(""))
						break;

					// uri is null until the request line is parsed, which tells the first line
					// apart from header lines; a request line without two spaces ends parsing with
					// uri still null, and no header line is read.
					if (this.uri != null) {

						int colon = line.indexOf(':');
						if (colon == -1)
							continue;

						int i = 0;
						// Skip white space before value
						for (i = colon + 1; i < line.length()
								&& line.charAt(i) == ' '; i++)
							;

						String name = line.substring(0, colon);
						String value = line.substring(i);
						putHeader(name, value);

					} else {

						int space = line.indexOf(' ');
						if (space == -1)
							break;
						this.method = line.substring(0, space);

						int start = space + 1;
						space = line.indexOf(' ', start);
						if (space == -1)
							break;
						this.uri = line.substring(start, space);
						setParameter();

						this.protocol = line.substring(space + 1);
					}
				}

			} catch (Exception e) {
				log.error(e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				reader = null;
			}
		}
	}

	/**
	 * For "/api/send?id=7&x=1" this stores id=7 and x=1 and leaves uri as "/api/send"; pairs
	 * without '=' are ignored.
	 */
	private void setParameter() {

		if (this.uri == null) {
			return;
		}

		int pos = this.uri.indexOf('?');
		if (pos == -1) {
			return;
		}

		String[] params = TextUtil.split(this.uri.substring(pos + 1), "&");
		if (params != null && params.length > 0) {

			for (int i = 0; i < params.length; i++) {

				String str = params[i];
				if (str != null && str.indexOf("=") != -1) {

					String[] result = TextUtil.split(str, "=");
					putHeader(result[0].trim(), result[1].trim());
				}
			}
		}

		this.uri = this.uri.substring(0, pos);
	}

	public String getParameter(final String name) {
		String value = this.headerMap.get(name);

		log.info(new StringBuilder("getParameter: ").append(name).append(" = ").append(value).toString());

		return value;
	}

	/**
	 * The first value for a name wins, and later duplicates are logged and dropped; query
	 * parameters are stored before header lines, so a header with a parameter's name is lost.
	 */
	private void putHeader(final String key, final String value) {

		if (key == null || value == null) {
			log.error("Http Header key is null or value is null");
			return;
		}

		if (this.headerMap.containsKey(key)) {
			log.error(new StringBuilder("Http Header Map exist this key: ").append(key).toString());
			return;
		}

		log.info(new StringBuilder("put in header, key: ").append(key).append(", value: ").append(value).toString());

		this.headerMap.put(key, value);
	}

	public void released() {

		if (this.headerMap != null) {
			this.headerMap.clear();
			this.headerMap = null;
		}
	}

	public HttpType getHttpType() {
		return httpType;
	}

	public void setHttpType(HttpType httpType) {
		this.httpType = httpType;
	}

	public String getMethod() {
		return method;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getStatus() {

		if (this.httpType == HttpType.HTTP_REQUEST) {
			throw new IllegalStateException("Http Request invoked this method is invalid.");
		}

		return status;
	}

	public String getUri() {
		return uri;
	}
}
