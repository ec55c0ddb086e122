/*
 * Tests HttpsURLConnection end to end against the JDK's HttpsServer, reached through Servers, and
 * against scripted TLS 1.0 servers built by raw. GET and ECHO build their answers from the
 * request, so the bodies the tests read show what the client put on the wire. raw stores each
 * request head in a shared Vector before handing the connection to the next script, so tests can
 * count requests and check their heads. silent checks that the client sends nothing for a while,
 * which the Expect: 100-continue test uses to prove a body is held back.
 */
package com.ixvetro.https;

import static org.junit.Assert.*;

import com.ixvetro.SSL.Peers;
import com.ixvetro.SSL.ProtocolVersion;
import com.ixvetro.SSL.SSLParams;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;
import org.junit.Test;

/**
 * Requests through HttpsURLConnection to the JDK's HttpsServer and to a raw TLS server.
 */
public class HttpsRequestTest extends Peers {
	/** GET /len answers "hello" with Content-Length, /chunk chunked, /none 204; HEAD headers only. */
	static final HttpHandler GET = x -> {
		String path = x.getRequestURI().getPath();
		boolean head = x.getRequestMethod().equals("HEAD"), none = path.equals("/none");
		x.getResponseHeaders().set("X-Test", "a");
		if (head) x.getResponseHeaders().set("Content-Length", "5");
		// In sendResponseHeaders a length of -1 means no body and 0 means chunked, so /len gets
		// Content-Length 5, /chunk is chunked, and HEAD and /none carry no body.
		x.sendResponseHeaders(none ? 204 : 200, head || none ? -1 : path.equals("/chunk") ? 0 : 5);
		if (!head && !none) x.getResponseBody().write("hello".getBytes());
		x.close();
	};

	/** Answers with the method, Content-Type, Content-Length and body of the request. */
	static final HttpHandler ECHO = x -> {
		byte[] b = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " "
			+ x.getRequestHeaders().getFirst("Content-Length") + " " + read(x.getRequestBody())).getBytes();
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	};

	static String read(InputStream in) throws IOException {
		// ISO-8859-1 maps every byte to one char, so any body reads back without decoding errors.
		return new String(in.readAllBytes(), "ISO-8859-1");
	}

	/** A raw TLS 1.0 server: per connection, reads the request head into heads, then runs a script. */
	static Peer raw(Vector<String> heads, Handler... scripts) throws Exception {
		return jsseServer(rsa(), TLSV1, null, after(s -> heads.add(head(s.getInputStream())), scripts));
	}

	static String head(InputStream in) throws Exception {
		String head = "";
		// trim removes the CR, so an empty line ends the head; each kept line is stored with a
		// single LF, which assertions such as the If-Modified-Since check depend on.
		for (String l; (l = readLine(in).trim()).length() > 0; ) head += l + "\n";
		return head;
	}

	static Handler answer(String response) {
		return s -> write(s, response);
	}

	static void write(Socket s, String text) throws IOException {
		s.getOutputStream().write(text.getBytes("ISO-8859-1"));
		s.getOutputStream().flush();
	}

	static HttpsURLConnection conn(String url) throws IOException {
		HttpsURLConnection c = new HttpsURLConnection(url);
		c.setSoTimeout(5000);
		return c;
	}

	@Test
	public void getAndHead() throws Exception {
		Servers srv = new Servers("/", GET);
		HttpsURLConnection c = conn(srv.url("/len"));
		assertEquals(200, c.getResponseCode());
		assertEquals("OK", c.getResponseMessage());
		assertEquals("HTTP/1.1", c.getResponseVersion());
		assertEquals("HTTP/1.1 200 OK", c.getHeaderField(0));
		assertEquals("a", c.getHeaderField("x-test"));
		int i = 1;
		while (c.getHeaderFieldKey(i) != null && !c.getHeaderFieldKey(i).equals("X-Test")) i++;
		assertEquals("a", c.getHeaderField(i));
		assertEquals("hello", read(c.getInputStream()));
		assertEquals("hello", read(conn(srv.url("/chunk")).getInputStream()));
		// a URL without a path asks for /
		assertEquals("hello", read(conn(srv.url("")).getInputStream()));
		c = conn(srv.url("/none"));
		assertEquals(204, c.getResponseCode());
		// A 204 carries no body, so the stream ends at once.
		assertEquals(-1, c.getInputStream().read());
		c = conn(srv.url("/len"));
		c.setRequestMethod("HEAD");
		assertEquals("5", c.getHeaderField("Content-Length"));
		assertEquals(-1, c.getInputStream().read());
		srv.stop();
	}

	@Test
	public void postAndPut() throws Exception {
		Servers srv = new Servers("/", ECHO);
		// GET with a body becomes a POST with the form Content-Type; the two content-type values
		// added for PUT reach the server as the single value "a, b", since getFirst would
		// otherwise show only "a"; Content-Length 3 is the "a=1" body.
		String[][] cases = { { "GET", "POST application/x-www-form-urlencoded 3 a=1" }, { "PUT", "PUT a, b 3 a=1" } };
		for (String[] k : cases) {
			HttpsURLConnection c = conn(srv.url("/"));
			c.setRequestMethod(k[0]);
			if (k[0].equals("PUT"))
				for (String v : new String[] { "a", "b" }) c.addRequestProperty("content-type", v);
			c.setDoOutput(true);
			c.getOutputStream().write("a=1".getBytes());
			assertEquals(200, c.getResponseCode());
			assertEquals(k[1], read(c.getInputStream()));
		}
		srv.stop();
	}

	/** Fails if a byte comes within 300 ms; the end of the stream (a collected client socket closes) passes. */
	static void silent(Socket s) throws Exception {
		// A silent client ends in SocketTimeoutException and a closed one gives -1; both pass, and
		// only a byte fails the assertion.
		s.setSoTimeout(300);
		try {
			assertEquals("unexpected byte", -1, s.getInputStream().read());
		} catch (SocketTimeoutException e) {
		}
		s.setSoTimeout(5000);
	}

	/** Checks no body comes at first, sends the interim 100 before or after the 3-byte body, echoes the body. */
	static Handler awaitBody(boolean early) {
		return s -> {
			silent(s);
			InputStream in = s.getInputStream();
			String c = "HTTP/1.1 100 Continue\r\n\r\n";
			if (early) write(s, c);
			// Reads exactly the three bytes of the "a=1" body the test writes, one char per byte.
			String body = "" + (char) in.read() + (char) in.read() + (char) in.read();
			write(s, (early ? "" : c) + "HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\n" + body);
		};
	}

	@Test
	public void continueWaits() throws Exception {
		Vector<String> heads = new Vector<>();
		// A final answer instead of 100: the body is never sent, not even with the next request.
		Peer p = raw(heads, awaitBody(true), awaitBody(false), s -> {
			// The 417 replaces the 100, so the client must drop its body; the script then reads
			// the next request head and uses silent to check the dropped body does not follow it.
			write(s, "HTTP/1.1 417 No\r\nContent-Length: 0\r\n\r\n");
			heads.add(head(s.getInputStream()));
			silent(s);
			write(s, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
		});
		SSLParams params = new SSLParams();
		// Connection 0 gets an early 100, cutting the 3000 ms wait short; connection 1 hears
		// nothing, so its body goes out after 600 ms and 100 and 200 come back together;
		// connection 2 gets 417, and the plain GET at index 3 reuses it.
		int[] timeouts = { 3000, 600, 3000 };
		for (int i = 0; i < 4; i++) {
			HttpsURLConnection c = conn("https://localhost:" + p.port() + "/");
			c.setSSLParams(params);
			if (i == 3) {
				assertEquals("ok", read(c.getInputStream()));
				break;
			}
			c.setRequestProperty("Expect", "100-Continue");
			c.setContinueTimeout(timeouts[i]);
			c.setDoOutput(true);
			c.getOutputStream().write("a=1".getBytes());
			c.connect();
			long t = System.currentTimeMillis();
			assertEquals(i < 2 ? 200 : 417, c.getResponseCode());
			t = System.currentTimeMillis() - t;
			// At least 600 ms only where the client must sit out its continue time-out, and under
			// 2500 ms so neither 3000 ms time-out ran out.
			assertTrue("" + t, t >= (i == 1 ? 600 : 0) && t < 2500);
			assertEquals(i < 2 ? "a=1" : "", read(c.getInputStream()));
			// Disconnecting the first two sends each of the first three requests to its own
			// connection and script.
			if (i < 2) c.disconnect();
		}
		assertNull(p.finish());
	}

	@Test
	public void parsing() throws Exception {
		// Plain http and an empty port after the colon must both be refused by the constructor.
		for (String u : new String[] { "http://localhost/", "https://localhost:/x" })
			try {
				new HttpsURLConnection(u);
				fail(u);
			} catch (MalformedURLException e) {
			}
		String chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n";
		Vector<String> heads = new Vector<>();
		Peer p = raw(heads, answer(chunked + "3;x=y\r\nhel\r\n2\r\nlo\r\n0\r\nX-Trailer: t\r\n\r\n"),
			answer("HTCPCP/1.0 418 Teapot\r\n\r\n"), answer("HTTP/1.1 2000 OK\r\n\r\n"),
			answer(chunked + "3\r\nhel\r\n"), answer(chunked + "3\r\nhel"),
			answer("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhel"));
		String url = "https://localhost:" + p.port() + "/";
		HttpsURLConnection c = conn(url);
		c.setIfModifiedSince(784111777000L);
		assertEquals("hello", read(c.getInputStream()));
		assertTrue(heads.get(0), heads.get(0).contains("If-Modified-Since: Sun, 06 Nov 1994 08:49:37 GMT\n"));
		// Trailer fields join the headers, Content-Length becomes the decoded size 3 + 2 = 5, and
		// Transfer-Encoding is dropped.
		assertEquals("t", c.getHeaderField("X-Trailer"));
		assertEquals("5", c.getHeaderField("Content-Length"));
		assertNull(c.getHeaderField("Transfer-Encoding"));
		// then a bad version, a bad code, two cut chunked bodies and a body shorter than its length
		for (int i = 0; i < 5; i++)
			try {
				conn(url).getInputStream();
				fail();
			} catch (IOException e) {
				// The HTCPCP version and the four-digit code 2000 must give ProtocolException; the
				// three cut bodies may fail with any IOException.
				assertTrue(i > 1 || e instanceof ProtocolException);
			}
		assertNull(p.finish());
		assertEquals(6, heads.size());
	}

	@Test
	public void retryOnce() throws Exception {
		Vector<String> heads = new Vector<>();
		Handler ok = answer("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"), none = s -> {};
		// Answers /a, then closes the kept connection when /b arrives on it: /b is sent again.
		Peer p = raw(heads, s -> {
			ok.handle(s);
			// The first script answers /a, reads the head of /b on the same connection and returns
			// without answering, so the client sends /b again on a new connection, answered by ok.
			heads.add(head(s.getInputStream()));
		}, ok, none, none, none);
		String url = "https://localhost:" + p.port();
		SSLParams params = new SSLParams();
		for (String path : new String[] { "/a", "/b" }) {
			HttpsURLConnection c = conn(url + path);
			c.setSSLParams(params);
			assertEquals("ok", read(c.getInputStream()));
		}
		// /c meets none on its first connection and again on the retry, so after one retry the
		// error comes up; the heads show GET /c twice.
		try {
			conn(url + "/c").getInputStream();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Exception retrying request"));
		}
		HttpsURLConnection c = conn(url + "/d");
		c.setDoOutput(true);
		// The heads show POST /d only once: the request with a body is not sent again.
		c.getOutputStream().write(1);
		try {
			c.getInputStream();
			fail();
		} catch (IOException e) {
		}
		assertNull(p.finish());
		// The regex strips each " HTTP/..." up to the next comma or bracket, leaving method and
		// path.
		assertEquals("[GET /a, GET /b, GET /b, GET /c, GET /c, POST /d]", heads.toString().replaceAll(" HTTP[^,\\]]*", ""));
	}

	@Test
	public void settingsAndDisconnect() throws Exception {
		Servers srv = new Servers("/", GET);
		HttpsURLConnection c = conn(srv.url("/len"));
		c.setSoTimeout(700);
		c.setTcpNoDelay(true);
		assertNull(c.getSessionParams());
		c.connect();
		assertEquals(700, c.getSoTimeout());
		assertTrue(c.getTcpNoDelay());
		c.setSoTimeout(900);
		c.setTcpNoDelay(false);
		assertEquals(900, c.getSoTimeout());
		assertFalse(c.getTcpNoDelay());
		// The certificate the client saw must be the one stored under "key" in the key store the
		// server uses.
		assertArrayEquals(rsa().getCertificate("key").getEncoded(), c.getServerCert().getBottomCert().getEncoded());
		assertEquals(ProtocolVersion.TLS1, c.getSessionParams().getProtocolVersion());
		assertEquals(200, c.getResponseCode());
		c.disconnect();
		assertNull(c.getServerCert());
		assertEquals("hello", read(c.getInputStream()));
		// Two clients means the read after disconnect went over a new connection.
		assertEquals(2, srv.clients.size());
		srv.stop();
		// a server that never answers: the time-out already ends the handshake
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			c = conn("https://localhost:" + silent.getLocalPort() + "/");
			c.setSoTimeout(600);
			long t = System.currentTimeMillis();
			try {
				c.getResponseCode();
				fail();
			} catch (IOException e) {
				assertTrue(System.currentTimeMillis() - t < 3000);
			}
		}
	}
}
