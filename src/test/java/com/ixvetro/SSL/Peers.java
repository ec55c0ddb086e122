package com.ixvetro.SSL;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;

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

/**
 * Shared test helper: key stores made by keytool, our own and JSSE peers on loopback.
 */
public class Peers {
	static {
		// JSSE speaks SSL 3.0, TLS 1.0 and the old suites only with these cleared before first use.
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
		Security.setProperty("jdk.certpath.disabledAlgorithms", "");
	}

	public static final char[] PASS = "changeit".toCharArray();
	static final File DIR = new File("target/test-keys");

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

	/** A key store holding one self-signed key pair under alias "key", made and loaded once. */
	public static synchronized KeyStore store(String name, String keyalg, int bits, String dname) throws Exception {
		if (stores.get(name) != null) return stores.get(name);
		if (!new File(DIR, name + ".p12").exists())
			keytool(name, "-genkeypair", "-alias", "key", "-keyalg", keyalg, "-keysize", "" + bits,
				"-sigalg", keyalg.equals("DSA") ? "SHA1withDSA" : "SHA256withRSA",
				"-dname", dname, "-validity", "3650", "-storetype", "PKCS12");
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

	/** Serves one connection on a thread; join() rethrows what the handler threw. */
	public static class Peer extends Thread {
		public final java.net.ServerSocket server;
		final Handler handler;
		volatile Throwable failure;

		public Peer(java.net.ServerSocket server, Handler handler) {
			this.server = server;
			this.handler = handler;
			setDaemon(true);
			start();
		}

		public int port() {
			return server.getLocalPort();
		}

		public void run() {
			try (java.net.ServerSocket ss = server; java.net.Socket s = ss.accept()) {
				handler.handle(s);
			} catch (Throwable t) {
				failure = t;
			}
		}

		public Throwable finish() throws Exception {
			join(20000);
			return failure;
		}
	}

	/** Our server: accepts, handshakes, runs the handler. */
	public static Peer ourServer(SSLParams p, Handler h) throws Exception {
		return new Peer(new SSLServerSocket(0, 5, InetAddress.getLoopbackAddress(), p), s -> {
			((SSLSocket) s).performAcceptHandshake();
			h.handle(s);
		});
	}

	/** A JSSE server with the given protocols and suites (null keeps JSSE's own). */
	public static Peer jsseServer(KeyStore ks, String[] protocols, String[] suites, Handler h) throws Exception {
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
}
