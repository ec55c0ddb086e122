/*
 * Loads the first key entry of a PKCS12 keystore named on the command line and puts its
 * certificate chain and private key into SSLParams as the server identity. It then runs a one-shot
 * echo server on a background thread and a client on the main thread. The server thread accepts
 * one connection, does the handshake, reads one line and writes it back. The client sends a line,
 * prints the echo and the negotiated cipher suite, then closes. Shutdown order matters: closing
 * the client lets the server's last read return, then the thread is joined, then the listening
 * socket is closed.
 */
import com.ixvetro.SSL.SSLCertificate;
import com.ixvetro.SSL.SSLParams;
import com.ixvetro.SSL.SSLServerSocket;
import com.ixvetro.SSL.SSLSocket;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Starts an SSLServerSocket on a loopback port, connects an SSLSocket to it, sends a line and
 * prints the echoed line and the negotiated cipher suite.
 * Usage: java Echo KEYSTORE.p12 PASSWORD
 */
public class Echo {
	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			ks.load(in, password);
		}
		// Only the first alias is used, so the key entry must be the keystore's first entry.
		String alias = ks.aliases().nextElement();
		Vector chain = new Vector();
		for (Certificate c : ks.getCertificateChain(alias))
			chain.addElement(new X509((X509Certificate) c));
		SSLParams params = new SSLParams();
		params.setServerCert(new SSLCertificate(chain,
			new PrivateKey((java.security.PrivateKey) ks.getKey(alias, password))));

		// Port 0 lets the system pick a free port, which the client reads back through
		// getLocalPort. A backlog of 1 is enough for the single client.
		SSLServerSocket server = new SSLServerSocket(0, 1, InetAddress.getLoopbackAddress(), params);
		Thread serverThread = new Thread(() -> {
			try (SSLSocket s = (SSLSocket) server.accept()) {
				s.performAcceptHandshake();
				String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				s.getOutputStream().write((line + "\n").getBytes());
				// This read blocks until the client closes, so the server does not close its
				// socket before the client has read the echo.
				s.getInputStream().read();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		serverThread.start();

		SSLSocket client = new SSLSocket("localhost", server.getLocalPort());
		client.getOutputStream().write("Hello over TLS\n".getBytes());
		String echoed = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
		System.out.println("echoed: " + echoed);
		// The cipher suite is read after the echoed line has arrived, so the handshake has
		// completed by then.
		System.out.println("cipher suite: 0x" + Integer.toHexString(client.getSessionParams().getCipherSuite()));
		client.close();
		serverThread.join();
		server.close();
	}
}
