/*
 * Checks NetworkManager's handling of cookies and of refused answers against a scripted local
 * server. serve hands out one raw HTTP answer per connection, in order, and records each request
 * head in requests, so a test can look at what the client sent.
 */
package com.dorratia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratia.app.AppTestCase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class NetworkManagerTest extends AppTestCase {

	/**
	 * Written by the server thread and read by the test, hence the lock around add.
	 */
	final List<String> requests = new ArrayList<String>();

	/**
	 * A loopback server that gives each connection the next of these raw answers and keeps the
	 * request heads it read.
	 */
	String serve(String... answers) throws Exception {
		// Backlog 50 on the loopback address; port 0 lets the system choose the port.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			for (String answer : answers)
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					// Reads byte by byte until the blank line that ends the headers.
					while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
						head.write(in.read());
					String request = head.toString(StandardCharsets.ISO_8859_1);
					// The header name must match this case exactly. 16 is the length of
					// "Content-Length: ", so the digits up to the next CR give the body size,
					// which is read and dropped.
					int length = request.indexOf("Content-Length: ");
					if (length >= 0)
						in.readNBytes(Integer.parseInt(request.substring(length + 16, request.indexOf('\r', length))));
					synchronized (requests) {
						requests.add(request);
					}
					// Closing the socket at the end of the try, with Connection: close, ends the
					// answer.
					socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
					e.printStackTrace();
				}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	@Test
	public void theSessionFromSetCookieGoesBackAsCookie() throws Exception {
		// Clears any session left by an earlier test.
		NetworkManager.sessionKey = null;
		String ok = "HTTP/1.1 200 OK\r\nSet-Cookie: sid=abc; Path=/\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok";
		String url = serve(ok, ok);
		// The body comes back with a trailing newline.
		assertEquals("ok\n", NetworkManager.makeHTTPConnection(url).getResponse());
		NetworkManager.makeHTTPConnection(url);
		// Only sid=abc is sent back and the Path attribute is dropped; the whole head serves as
		// the failure message.
		assertTrue(requests.get(1), requests.get(1).contains("\r\nCookie: sid=abc\r\n"));
	}

	@Test
	public void anAuthStatusWithoutCommentOrLengthGivesItsCode() throws Exception {
		// A 401 with an AuthStatus header and an empty chunked body, sent once for the GET and
		// once for the POST.
		String refused = "HTTP/1.1 401 Error\r\nAuthStatus: 2\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n0\r\n\r\n";
		String url = serve(refused, refused);
		NetworkMessage get = NetworkManager.doHTTPGetWithHTTPCLIENT(url);
		NetworkMessage post = NetworkManager.doHTTPPost(url, List.of(new BasicNameValuePair("loanstring", "")));
		assertEquals(List.of(2, 2), List.of(get.getErrorCode(), post.getErrorCode()));
		assertNull(post.getResponse());
	}
}
