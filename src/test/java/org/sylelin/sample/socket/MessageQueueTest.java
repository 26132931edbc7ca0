/*
 * Integration tests that boot the Spring context, fetch the MessageQueue bean and talk to a server
 * on localhost port 8888 over raw sockets. Each request is HTTP-like text. The tests check the
 * fixed 200 answer and that each packet is stored under its URI prefix up to the last slash.
 * Queuing happens on other threads, so awaitCount polls until the expected count appears. Each
 * test gets a fresh context in start and closes it in stop, so the port and the server threads
 * exist only for one test.
 */
package org.sylelin.sample.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.sylelin.sample.socket.http.HttpHeader;
import org.sylelin.sample.socket.http.HttpPacket;

public class MessageQueueTest {

	private ClassPathXmlApplicationContext context;
	private MessageQueue queue;

	@Before
	public void start() {
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		queue = context.getBean(MessageQueue.class);
	}

	@After
	public void stop() {
		context.close();
	}

	/**
	 * Writes the whole request, then reads the reply until the server closes its side.
	 */
	private static String send(final String request) throws IOException {
		Socket socket = new Socket("localhost", 8888);
		try {
			socket.getOutputStream().write(request.getBytes("ASCII"));
			// Half-closing the output lets the server see end of input while the reply can still
			// be read.
			socket.shutdownOutput();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				answer.write(buffer, 0, length);
			}
			return answer.toString("ASCII");
		} finally {
			socket.close();
		}
	}

	private static String post(final String uri) throws IOException {
		// The body names the URI, so tests can tell packets apart, and X-Token is a header the
		// tests later read back.
		return send("POST " + uri + " HTTP/1.1\r\nHost: h\r\nX-Token: abc\r\n\r\nbody of " + uri);
	}

	/**
	 * Polls up to 250 times at 20 ms, about five seconds, then asserts the exact count, so both a
	 * timeout and extra packets fail.
	 */
	private void awaitCount(final String key, final int count) throws InterruptedException {
		for (int i = 0; i < 250 && queue.getMessageCount(key) < count; i++) {
			Thread.sleep(20);
		}
		assertEquals(count, queue.getMessageCount(key));
	}

	@Test
	public void answersParsesAndQueuesUnderUrlPrefix() throws Exception {
		// The query repeats id and leaves note empty; the asserts below show that the first value
		// wins and that an empty value stays an empty string.
		String answer = post("/shop/order/notify?id=7&id=8&note=");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
		assertTrue(answer, answer.endsWith("<Response>000000</Response>\r\n"));
		post("/shop/order/refund");
		post("/bank/pay");

		awaitCount("/shop/order/", 2);
		awaitCount("/bank/", 1);
		HttpHeader header = queue.getHeadMessage("/shop/order/").getHeader();
		assertEquals("POST", header.getMethod());
		assertEquals("/shop/order/notify", header.getUri());
		assertEquals("HTTP/1.1", header.getProtocol());
		assertEquals("notify", header.getAction());
		assertEquals("7", header.getParameter("id"));
		assertEquals("", header.getParameter("note"));
		// Header fields are read through the same getParameter as query parameters.
		assertEquals("abc", header.getParameter("X-Token"));
		// getHeadMessage removes the head, so this second call yields the next packet in arrival
		// order.
		assertEquals("/shop/order/refund", queue.getHeadMessage("/shop/order/").getHeader().getUri());
		assertEquals("body of /bank/pay", queue.getHeadMessage("/bank/").getBody().getOrginBody());
	}

	@Test
	public void connectionThatSendsNothingIsAnsweredAndNotQueued() throws Exception {
		// An empty request still gets the answer; the later post proves the server keeps serving
		// and that nothing lands under the empty key.
		assertTrue(send("").startsWith("HTTP/1.1 200 OK"));
		post("/after/silence");
		awaitCount("/after/", 1);
		assertEquals(0, queue.getMessageCount(""));
	}

	@Test
	public void requestsWrittenRightAfterConnectingAreAllQueued() throws Exception {
		// Thirty back-to-back connections check that no request is dropped when its data arrives
		// right after the connect.
		for (int i = 0; i < 30; i++) {
			post("/load/x?i=" + i);
		}
		awaitCount("/load/", 30);
	}

	@Test
	public void requestLongerThanWhatHadArrivedIsAnsweredAndQueued() throws Exception {
		// Two million characters, so the request reaches the server over many reads.
		char[] body = new char[2000000];
		Arrays.fill(body, 'a');
		Socket socket = new Socket("localhost", 8888);
		try {
			// The server may answer and close before the whole body is written, which makes the
			// write fail; that is ignored because only the queuing is checked.
			try {
				socket.getOutputStream().write(("POST /big/upload HTTP/1.1\r\n\r\n" + new String(body)).getBytes("ASCII"));
			} catch (IOException closedBeforeTheRestWasRead) {
			}
			awaitCount("/big/", 1);
		} finally {
			socket.close();
		}
	}

	@Test
	public void readsHeadTailAndAllUntilTheKeyIsEmpty() throws Exception {
		for (String uri : new String[] { "/q/a", "/q/b", "/q/c", "/q/d" }) {
			post(uri);
		}
		awaitCount("/q/", 4);

		// Head takes "a" and tail takes "d", leaving "b" and "c" for getAllMessage, which returns
		// them oldest first and empties the key.
		assertEquals("a", queue.getHeadMessage("/q/").getHeader().getAction());
		assertEquals("d", queue.getTailMessage("/q/").getHeader().getAction());
		HttpPacket[] rest = queue.getAllMessage("/q/");
		assertEquals(2, rest.length);
		assertEquals("b", rest[0].getHeader().getAction());
		assertEquals("c", rest[1].getHeader().getAction());

		// A drained key still exists, so head and tail give null but getAllMessage gives an empty
		// array, while a key never seen gives null from all three.
		assertEquals(0, queue.getMessageCount("/q/"));
		assertNull(queue.getHeadMessage("/q/"));
		assertNull(queue.getTailMessage("/q/"));
		assertEquals(0, queue.getAllMessage("/q/").length);
		assertNull(queue.getHeadMessage("/unknown/"));
		assertNull(queue.getTailMessage("/unknown/"));
		assertNull(queue.getAllMessage("/unknown/"));
	}

	@Test
	public void packetsPutWhileTheCallerReadsAreNeitherLostNorRepeated() throws Exception {
		// One packet is offered 100000 times straight to onReceivedPacket, bypassing the socket,
		// while this thread keeps taking heads.
		final HttpPacket packet = new HttpPacket("POST /race/x HTTP/1.1\r\n\r\n");
		Thread consumer = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 100000; i++) {
					queue.onReceivedPacket(packet);
				}
			}
		});
		consumer.start();
		int read = 0;
		while (consumer.isAlive()) {
			read += queue.getHeadMessage("/race/") != null ? 1 : 0;
		}
		// Each offered packet must be counted exactly once, either taken during the race or left
		// at the end.
		assertEquals(100000, read + queue.getAllMessage("/race/").length);
	}

	@Test
	public void closingTheContextStopsBothThreadsFreesThePortAndClearsTheQueue() throws Exception {
		post("/shop/order/notify");
		awaitCount("/shop/order/", 1);
		List<Thread> threads = new ArrayList<Thread>();
		// The server threads are found by name, and two of them must exist while the context is
		// open.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("mConsumerThread") || thread.getName().equals("mProducterThread")) {
				threads.add(thread);
			}
		}
		assertEquals(2, threads.size());

		// Closing must end both threads within five seconds each, empty the queue and free the
		// port, so a new connect is refused.
		context.close();

		for (Thread thread : threads) {
			thread.join(5000);
			assertFalse(thread.getName(), thread.isAlive());
		}
		assertEquals(0, queue.getMessageCount("/shop/order/"));
		try {
			new Socket("localhost", 8888).close();
			fail("port 8888 still accepts");
		} catch (ConnectException expected) {
		}
	}
}
