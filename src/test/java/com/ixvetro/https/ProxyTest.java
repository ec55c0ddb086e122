/*
 * Runs HttpsURLConnection against the JDK HttpsServer through tinyproxy processes started per
 * test, each set up for BasicAuth on loopback. proxy writes a config and a log under target,
 * starts the process and polls until its port accepts connections; stop, run after each test,
 * destroys every process started and clears the proxy system properties. The tests cover an
 * explicit proxy, one from system properties, the CONNECT reply fields, tunnel pooling by proxy
 * headers, and refused tunnels.
 */
package com.ixvetro.https;

import static com.ixvetro.https.HttpsRequestTest.*;
import static org.junit.Assert.*;

import com.ixvetro.SSL.Peers;
import com.ixvetro.SSL.SSLParams;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/**
 * HttpsURLConnection through a real HTTP proxy, Debian's tinyproxy, to the JDK's HttpsServer.
 */
public class ProxyTest extends Peers {
	/**
	 * Sent as Proxy-Authorization to meet the BasicAuth line of each config.
	 */
	static final String AUTH = "Basic dXNlcjpwYXNz"; // user:pass
	/**
	 * Every proxy process started in this test, for stop to destroy.
	 */
	final Vector<Process> procs = new Vector<>();

	/** Starts tinyproxy in the foreground on a free loopback port, with BasicAuth user pass and extra lines. */
	int proxy(String extra) throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a free port number to put in the config.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File conf = new File("target/proxy-" + port + ".conf");
		conf.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(conf)) {
			// Listen and Allow restrict tinyproxy to loopback clients; extra appends lines such as
			// ConnectPort.
			w.write("Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth user pass\nLogLevel Info\n" + extra);
		}
		// -d keeps tinyproxy in the foreground, so destroying the Process stops the proxy itself.
		procs.add(new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
			.redirectOutput(new File("target/proxy-" + port + ".log")).start());
		// Tries up to 51 times, 100 ms apart, until tinyproxy accepts a connection, then throws
		// the last failure.
		for (int i = 0; ; i++)
			try {
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (IOException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
	}

	@After
	public void stop() {
		for (Process p : procs) p.destroy();
		// Clearing the properties keeps one test's proxy from reaching later tests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static HttpsURLConnection proxied(String url, int proxyPort, String auth) throws IOException {
		HttpsURLConnection c = conn(url);
		// Port 0 sets no proxy here, leaving any choice to the system properties.
		if (proxyPort != 0) c.setProxy("127.0.0.1", proxyPort);
		c.setProxyRequestProperty("proxy-authorization", auth);
		return c;
	}

	@Test
	public void getThroughProxy() throws Exception {
		Servers srv = new Servers("/", GET);
		// Without the Proxy-Authorization header tinyproxy would answer 407.
		HttpsURLConnection c = proxied(srv.url("/"), proxy(""), AUTH);
		assertEquals("hello", read(c.getInputStream()));
		assertTrue(c.usingProxy());
		assertEquals(200, c.getProxyResponseCode());
		assertEquals("Connection established", c.getProxyResponseMessage());
		assertEquals("HTTP/1.0 200 Connection established", c.getProxyHeaderField(0));
		assertEquals("Proxy-Agent", c.getProxyHeaderFieldKey(1));
		assertTrue(c.getProxyHeaderField(1).startsWith("tinyproxy/"));
		assertEquals(c.getProxyHeaderField(1), c.getProxyHeaderField("proxy-agent"));
		assertNull(c.getProxyHeaderFieldKey(2));
		srv.stop();
	}

	@Test
	public void systemProperties() throws Exception {
		Servers srv = new Servers("/", GET);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "x");
		try {
			proxied(srv.url("/"), 0, AUTH).getInputStream();
			fail();
		} catch (IOException e) {
			// The bad http.proxyPort surfaces wrapped, with the ProtocolException text at the end
			// of the message.
			assertTrue(e.getMessage(), e.getMessage().endsWith("ProtocolException: Invalid proxy port x"));
		}
		System.setProperty("http.proxyPort", "" + proxy(""));
		HttpsURLConnection c = proxied(srv.url("/"), 0, AUTH);
		assertEquals("hello", read(c.getInputStream()));
		assertTrue(c.usingProxy());
		assertEquals(200, c.getProxyResponseCode());
		srv.stop();
	}

	@Test
	public void pooledByProxy() throws Exception {
		Servers srv = new Servers("/", GET);
		int port = proxy("");
		SSLParams params = new SSLParams();
		// A tunnel is reused only with the same proxy headers; a direct connection never through the proxy.
		String[][] cases = { { null, null, "1" }, { AUTH, "y", "2" }, { AUTH, "y", "2" }, { AUTH, "z", "3" } };
		for (String[] k : cases) {
			HttpsURLConnection c = proxied(srv.url("/"), k[0] == null ? 0 : port, k[0]);
			c.setProxyRequestProperty("X-Tag", k[1]);
			c.setSSLParams(params);
			assertEquals("hello", read(c.getInputStream()));
			assertEquals(k[0] != null, c.usingProxy());
			assertEquals(k[2], "" + srv.clients.size());
		}
		srv.stop();
	}

	@Test
	public void refused() throws Exception {
		Servers srv = new Servers("/", GET);
		// other allows CONNECT only to port 1, so it answers 403 even with credentials, while port
		// answers 407 without them.
		int port = proxy(""), other = proxy("ConnectPort 1\n");
		String[][] cases = { { "" + port, null, "407 Proxy Authentication Required" },
			{ "" + other, AUTH, "403 Access violation" } };
		for (String[] k : cases)
			try {
				proxied(srv.url("/"), Integer.parseInt(k[0]), k[1]).getInputStream();
				fail();
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(k[2]));
			}
		// Neither refused tunnel may reach the HTTPS server.
		assertEquals(0, srv.clients.size());
		srv.stop();
	}
}
