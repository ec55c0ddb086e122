package com.ixvetro.https;

import static com.ixvetro.https.HttpsRequestTest.*;
import static org.junit.Assert.*;

import com.ixvetro.SSL.Peers;
import com.ixvetro.SSL.SSLParams;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Vector;
import org.junit.Test;

/**
 * The keep-alive pool, pipelining and redirects of HttpsURLConnection.
 */
public class PoolTest extends Peers {
	/** "/?CODE,LOCATION" answers CODE with that Location; else 200 with method, Host and URI; /close answers Connection: close. */
	static final HttpHandler H = x -> {
		String[] q = ("" + x.getRequestURI().getRawQuery()).split(",", 2);
		if (x.getRequestURI().getPath().equals("/close")) x.getResponseHeaders().set("Connection", "close");
		if (q.length == 2) {
			x.getResponseHeaders().set("Location", q[1]);
			x.sendResponseHeaders(Integer.parseInt(q[0]), -1);
		} else {
			byte[] b = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI()).getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
		}
		x.close();
	};

	static HttpsURLConnection get(String url, SSLParams params) throws IOException {
		HttpsURLConnection c = conn(url);
		c.setSSLParams(params);
		return c;
	}

	static String host(Servers s) {
		return "localhost:" + s.server.getAddress().getPort();
	}

	static String ok(String body) {
		return "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	@Test
	public void keepAlive() throws Exception {
		Servers srv = new Servers("/", H);
		SSLParams params = new SSLParams();
		for (int i = 0; i < 3; i++) {
			assertEquals("GET " + host(srv) + "/a", read(get(srv.url("/a"), i < 2 ? params : new SSLParams()).getInputStream()));
			assertEquals(i < 2 ? 1 : 2, srv.clients.size());
		}
		srv.stop();
	}

	/** Answers, then fails if another request comes on the connection. */
	static Handler last(String answer) {
		return s -> {
			write(s, answer);
			silent(s);
		};
	}

	@Test
	public void keepAliveEnds() throws Exception {
		Vector<String> heads = new Vector<>();
		// Kept: HTTP/1.0 with keep-alive, chunked. Not kept: Connection: close from either side,
		// HTTP/1.0 without keep-alive, an answer of unknown length.
		Peer p = raw(heads, s -> {
			write(s, "HTTP/1.0 200 OK\r\nConnection: Keep-Alive\r\nContent-Length: 1\r\n\r\na");
			heads.add(head(s.getInputStream()));
			write(s, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1\r\nb\r\n0\r\n\r\n");
			heads.add(head(s.getInputStream()));
			last(ok("c")).handle(s);
		}, last("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: 1\r\n\r\nd"),
			last("HTTP/1.0 200 OK\r\nContent-Length: 1\r\n\r\ne"), last("HTTP/1.1 200 OK\r\n\r\nf"), answer(ok("g")));
		SSLParams params = new SSLParams();
		for (String b : "abcdefg".split("")) {
			HttpsURLConnection c = get("https://localhost:" + p.port() + "/" + b, params);
			if (b.equals("c")) c.setRequestProperty("Connection", "close");
			assertEquals(b, new String(c.getInputStream().readNBytes(1)));
		}
		assertNull(p.finish());
		assertEquals(7, heads.size());
	}

	@Test
	public void pipelining() throws Exception {
		Vector<String> heads = new Vector<>();
		// Answers a plain GET, then waits for three requests before answering them.
		Peer p = raw(heads, s -> {
			write(s, ok("0"));
			for (int i = 0; i < 3; i++) heads.add(head(s.getInputStream()));
			write(s, ok("1") + ok("22") + ok("333"));
		});
		String url = "https://localhost:" + p.port() + "/";
		SSLParams params = new SSLParams();
		assertEquals("0", read(get(url + 0, params).getInputStream()));
		HttpsURLConnection[] c = new HttpsURLConnection[3];
		for (int i = 0; i < 3; i++) {
			c[i] = get(url + (i + 1), params);
			c[i].setPipelineRequests(true);
			c[i].sendRequest();
		}
		for (int i : new int[] { 1, 2, 0 })
			assertEquals(("" + (i + 1)).repeat(i + 1), read(c[i].getInputStream()));
		assertNull(p.finish());
		assertEquals("[GET /0, GET /1, GET /2, GET /3]", heads.toString().replaceAll(" HTTP[^,\\]]*", ""));
	}

	@Test
	public void redirect() throws Exception {
		Servers srv = new Servers("/", H);
		SSLParams params = new SSLParams();
		HttpsURLConnection c = get(srv.url("/?302," + srv.url("/b")), params);
		assertEquals("GET " + host(srv) + "/b", read(c.getInputStream()));
		assertEquals(200, c.getResponseCode());
		assertEquals(1, srv.clients.size());
		// The kept connection is pooled once: two requests sent together each get their own answer.
		HttpsURLConnection[] d = { get(srv.url("/c"), params), get(srv.url("/d"), params) };
		for (HttpsURLConnection x : d) x.sendRequest();
		assertEquals("GET " + host(srv) + "/d", read(d[1].getInputStream()));
		assertEquals("GET " + host(srv) + "/c", read(d[0].getInputStream()));
		assertEquals(2, srv.clients.size());
		srv.stop();
	}

	@Test
	public void redirectThenUnknownLength() throws Exception {
		// The answer after a same-connection redirect ends with the connection: it is not kept.
		Vector<String> heads = new Vector<>();
		Peer p = raw(heads, s -> {
			write(s, "HTTP/1.1 302 Found\r\nLocation: https://localhost:" + s.getLocalPort() + "/b\r\nContent-Length: 0\r\n\r\n");
			heads.add(head(s.getInputStream()));
			write(s, "HTTP/1.1 200 OK\r\n\r\nb");
		}, answer(ok("c")));
		SSLParams params = new SSLParams();
		String url = "https://localhost:" + p.port() + "/";
		HttpsURLConnection c = get(url + "a", params);
		assertEquals(200, c.getResponseCode());
		assertEquals("c", read(get(url + "c", params).getInputStream()));
		assertEquals("b", read(c.getInputStream()));
		assertNull(p.finish());
		assertEquals(3, heads.size());
	}

	@Test
	public void redirectRules() throws Exception {
		Servers a = new Servers("/", H), b = new Servers("/", H);
		// Another port: a new connection, with the Host of the new URL.
		assertEquals("GET " + host(b) + "/x", read(conn(a.url("/?301," + b.url("/x"))).getInputStream()));
		assertEquals(1, b.clients.size());
		// Connection: close on the same host: a new connection.
		assertEquals("GET " + host(a) + "/x", read(conn(a.url("/close?307," + a.url("/x"))).getInputStream()));
		assertEquals(3, a.clients.size());
		// Four hops are followed on one connection; the fifth 3xx is returned.
		String u = a.url("/end");
		for (int i = 1; i <= 5; i++) {
			u = a.url("/?302," + u);
			if (i == 4) assertEquals("GET " + host(a) + "/end", read(conn(u).getInputStream()));
		}
		HttpsURLConnection c = conn(u);
		assertEquals(302, c.getResponseCode());
		assertEquals(a.url("/end"), c.getHeaderField("Location"));
		assertEquals(5, a.clients.size());
		// Not https, 304 and POST: no redirect.
		String[] codes = { "302,http://" + host(a) + "/x", "304," + a.url("/x"), "302," + a.url("/x") };
		for (int i = 0; i < 3; i++) {
			c = conn(a.url("/?" + codes[i]));
			if (i == 2) {
				c.setDoOutput(true);
				c.getOutputStream().write(1);
			}
			assertEquals(codes[i], c.getResponseCode() + "," + c.getHeaderField("Location"));
		}
		a.stop();
		b.stop();
	}
}
