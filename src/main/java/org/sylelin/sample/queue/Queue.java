/*
 * A synchronized FIFO of objects whose get waits until an item arrives or the queue is closed.
 */
package org.sylelin.sample.queue;

import java.util.LinkedList;

public class Queue {

	private final LinkedList<Object> items = new LinkedList<Object>();

	private boolean isClosed = false;

	public synchronized void put(final Object item) {
		items.addLast(item);
		notifyAll();
	}

	public synchronized Object get() throws InterruptedException {

		while (items.isEmpty() && !isClosed) {
			wait();
		}

		// After close with nothing left, pollFirst returns null instead of waiting.
		return items.pollFirst();
	}

	public synchronized void close() {
		isClosed = true;
		notifyAll();
	}
}
