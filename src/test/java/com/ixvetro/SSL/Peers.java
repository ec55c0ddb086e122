package com.ixvetro.SSL;

import static org.junit.Assert.assertEquals;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Shared test helper: key stores made by keytool, our own and JSSE peers on loopback.
 */
public class Peers {
	static {
		// JSSE speaks SSL 3.0, TLS 1.0 and the old suites only with these cleared before first use.
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
		Security.setProperty("jdk.certpath.disabledAlgorithms", "");
		// JSSE reads these once, so whichever test class comes first: it resumes a session without
		// the extended master secret (RFC 7627) only with it off, and renegotiates with our peers,
		// which lack the renegotiation_info extension, only when unsafe renegotiation is allowed.
		System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");
	}

	public static final char[] PASS = "changeit".toCharArray();
	public static final String[] TLSV1 = { "TLSv1" };
	public static final short AES = 0x002F, RC4 = 0x0005;
	static final File DIR = new File("target/test-keys");

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/** Servers' ports come round again, so no test's client offers a session cached for another's. */
	@Before
	public void freshSessionCache() {
		SSLParams.setGlobalClientSessionCache(null);
	}

	/** Runs keytool with the store's path and password added. */
	public static void keytool(String store, String... args) throws Exception {
		DIR.mkdirs();
		Vector<String> cmd = new Vector<>();
		cmd.add(System.getProperty("java.home") + "/bin/keytool");
		for (String a : args) cmd.add(a);
		cmd.add("-keystore"); cmd.add(new File(DIR, store + ".p12").getPath());
		cmd.add("-storepass"); cmd.add("changeit");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new IllegalStateException(new String(out));
	}

	static final java.util.Hashtable<String, KeyStore> stores = new java.util.Hashtable<>();

	/** A key store holding one self-signed key pair under alias "key", made and loaded once; extra keytool options win. */
	public static synchronized KeyStore store(String name, String keyalg, int bits, String dname, String... extra) throws Exception {
		if (stores.get(name) != null) return stores.get(name);
		if (!new File(DIR, name + ".p12").exists()) {
			Vector<String> a = new Vector<>(java.util.List.of("-genkeypair", "-alias", "key", "-keyalg", keyalg,
				"-keysize", "" + bits, "-sigalg", keyalg.equals("DSA") ? "SHA1withDSA" : "SHA256withRSA",
				"-dname", dname, "-validity", "3650", "-storetype", "PKCS12"));
			java.util.Collections.addAll(a, extra);
			keytool(name, a.toArray(new String[0]));
		}
		stores.put(name, load(name));
		return stores.get(name);
	}

	public static KeyStore load(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(DIR, name + ".p12"))) {
			ks.load(in, PASS);
		}
		return ks;
	}

	public static KeyStore rsa() throws Exception {
		return store("rsa", "RSA", 1024, "CN=localhost");
	}

	/** The library's certificate (chain and private key) of a key store entry. */
	public static SSLCertificate cert(KeyStore ks) throws Exception {
		Vector chain = new Vector();
		for (Certificate c : ks.getCertificateChain("key")) chain.addElement(new X509((X509Certificate) c));
		return new SSLCertificate(chain, new PrivateKey((java.security.PrivateKey) ks.getKey("key", PASS)));
	}

	public static SSLParams serverParams() throws Exception {
		SSLParams p = new SSLParams();
		p.setServerCert(cert(rsa()));
		return p;
	}

	/** A JSSE context with the key store's key (may be null) that trusts every peer. */
	public static SSLContext jsse(KeyStore ks) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, PASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(ks == null ? null : kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		return ctx;
	}

	public interface Handler {
		void handle(java.net.Socket s) throws Exception;
	}

	/** Serves one connection per handler in turn on a thread, each with a 5 s read timeout; finish() returns what failed. */
	public static class Peer extends Thread {
		public final java.net.ServerSocket server;
		final Handler[] handlers;
		volatile Throwable failure;

		public Peer(java.net.ServerSocket server, Handler... handlers) {
			this.server = server;
			this.handlers = handlers;
			setDaemon(true);
			start();
		}

		public int port() {
			return server.getLocalPort();
		}

		public void run() {
			try (java.net.ServerSocket ss = server) {
				for (Handler h : handlers)
					try (java.net.Socket s = ss.accept()) {
						s.setSoTimeout(5000);
						h.handle(s);
					}
			} catch (Throwable t) {
				failure = t;
			}
		}

		public Throwable finish() throws Exception {
			join(20000);
			return isAlive() ? new AssertionError("peer still running") : failure;
		}
	}

	/** The handlers, each run after pre. */
	public static Handler[] after(Handler pre, Handler... hs) {
		Handler[] w = new Handler[hs.length];
		for (int i = 0; i < w.length; i++) {
			Handler h = hs[i];
			w[i] = s -> {
				pre.handle(s);
				h.handle(s);
			};
		}
		return w;
	}

	/** Our server: accepts, handshakes, runs the handlers. */
	public static Peer ourServer(SSLParams p, Handler... hs) throws Exception {
		return new Peer(new SSLServerSocket(0, 5, InetAddress.getLoopbackAddress(), p),
			after(s -> ((SSLSocket) s).performAcceptHandshake(), hs));
	}

	/** A JSSE server with the given protocols and suites (null keeps JSSE's own). */
	public static Peer jsseServer(KeyStore ks, String[] protocols, String[] suites, Handler... h) throws Exception {
		javax.net.ssl.SSLServerSocket ss = (javax.net.ssl.SSLServerSocket) jsse(ks).getServerSocketFactory()
			.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		if (protocols != null) ss.setEnabledProtocols(protocols);
		if (suites != null) ss.setEnabledCipherSuites(suites);
		return new Peer(ss, h);
	}

	/** Reads one line, writes it back with a prefix. */
	public static final Handler ECHO = s -> {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		out.write(("echo:" + readLine(in) + "\n").getBytes());
		out.flush();
		in.read();
	};

	public static String readLine(InputStream in) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n'; ) b.append((char) c);
		return b.toString();
	}

	/** A key store "name" whose RSA key (alias "key") is signed by the key of store "ca": chain [key, ca]; made once. */
	public static synchronized KeyStore signed(String name, String ca, String dname) throws Exception {
		if (!new File(DIR, name + ".p12").exists()) {
			String req = DIR + "/" + name + ".req", crt = DIR + "/" + name + ".crt", cac = DIR + "/" + ca + ".crt";
			keytool(name, "-genkeypair", "-alias", "key", "-keyalg", "RSA", "-keysize", "1024", "-dname", dname,
				"-validity", "3650", "-storetype", "PKCS12");
			keytool(name, "-certreq", "-alias", "key", "-file", req);
			keytool(ca, "-gencert", "-alias", "key", "-infile", req, "-outfile", crt, "-validity", "3650");
			keytool(ca, "-exportcert", "-alias", "key", "-file", cac);
			keytool(name, "-importcert", "-noprompt", "-alias", "ca", "-file", cac);
			keytool(name, "-importcert", "-alias", "key", "-file", crt);
		}
		return load(name);
	}

	/** Our client params offering these suites. */
	public static SSLParams suites(short... list) {
		SSLParams p = new SSLParams();
		p.setClientCipherSuites(list);
		return p;
	}

	/** Our client echoes a line through s (5 s timeout) and closes it; returns the session it saw. */
	public static SessionParams talk(SSLSocket s) throws Exception {
		try (s) {
			s.setSoTimeout(5000);
			s.getOutputStream().write("hello\n".getBytes());
			assertEquals("echo:hello", readLine(s.getInputStream()));
			return s.getSessionParams();
		}
	}

	public static SessionParams talk(int port, SSLParams p) throws Exception {
		return talk(new SSLSocket("localhost", port, p));
	}

	/** A JSSE client (key store ks, may be null) echoes a line and closes; returns its session. */
	public static javax.net.ssl.SSLSession jsseClient(KeyStore ks, int port, String[] protocols, String[] suites) throws Exception {
		try (javax.net.ssl.SSLSocket c = (javax.net.ssl.SSLSocket) jsse(ks).getSocketFactory().createSocket("localhost", port)) {
			c.setSoTimeout(5000);
			c.setEnabledProtocols(protocols);
			if (suites != null) c.setEnabledCipherSuites(suites);
			c.getOutputStream().write("hi\n".getBytes());
			c.getOutputStream().flush();
			assertEquals("echo:hi", readLine(c.getInputStream()));
			return c.getSession();
		}
	}

	/** Changes a record from the server: may alter its header; returns the fragment to send, or null to pass it on. */
	public interface Tamper {
		byte[] record(byte[] header, byte[] fragment);
	}

	/** Relays a client to the port; records from the server go through t until it changes one, the rest pass unread. */
	public static Peer relay(int port, Tamper t) throws Exception {
		return new Peer(new java.net.ServerSocket(0, 5, InetAddress.getLoopbackAddress()), c -> {
			try (java.net.Socket s = new java.net.Socket(InetAddress.getLoopbackAddress(), port)) {
				Thread up = new Thread(() -> {
					try {
						c.getInputStream().transferTo(s.getOutputStream());
						s.shutdownOutput();
					} catch (Exception e) {
						// a side went away
					}
				});
				up.setDaemon(true);
				up.start();
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = c.getOutputStream();
				byte[] h = new byte[5], f, g;
				do {
					in.readFully(h);
					in.readFully(f = new byte[(h[3] & 255) << 8 | h[4] & 255]);
					g = t.record(h, f);
					out.write(h);
					out.write(g == null ? f : g);
				} while (g == null);
				in.transferTo(out);
			}
		});
	}
}
