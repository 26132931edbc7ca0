/*
 * Callback through which the socket layer hands over each parsed request.
 */
package org.sylelin.sample.socket;

import org.sylelin.sample.socket.http.HttpPacket;

public interface ServerSocketListener {

	public void onReceivedPacket(final HttpPacket httpPacket);

}
